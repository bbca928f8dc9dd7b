// Stand-in for the Bukkit server API: whoever types a command, a player or the console.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String node);
}
