// Stand-in for the Bukkit server API: the item types the plugin uses (a modern, flattened server).
package org.bukkit;

public enum Material {
    BARRIER, BOOK, PAPER, STONE, PLAYER_HEAD, BLACK_STAINED_GLASS_PANE
}
