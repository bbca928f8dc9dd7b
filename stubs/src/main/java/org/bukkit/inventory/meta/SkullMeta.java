// Stand-in for the Bukkit server API: a player head's owner, set by player or by name.
package org.bukkit.inventory.meta;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player;
        return true;
    }

    public String getOwner() {
        return owner == null ? null : owner.getName();
    }

    public boolean setOwner(String name) {
        owner = name == null ? null : Bukkit.getOfflinePlayer(name);
        return true;
    }
}
