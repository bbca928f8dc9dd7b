// Stand-in for the Bukkit server API: a command declared in a plugin's plugin.yml.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, JavaPlugin owner) {
        super(name);
        this.owner = owner;
    }

    public JavaPlugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws when the plugin is disabled, and uses the plugin itself as the default
        // executor; here both cases only send this message.
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage("Cannot execute command '" + label + "': " + owner.getName() + " is not enabled.");
            return;
        }
        executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return owner.isEnabled() && completer != null ? completer.onTabComplete(sender, this, alias, args) : Collections.emptyList();
    }
}
