// Stand-in for the Bukkit server API: a value a plugin attaches to a player.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public interface MetadataValue {
    String asString();

    JavaPlugin getOwningPlugin();
}
