/*
 * Builds and reads player-head items on both old and new servers. A single material check at class
 * load decides between SKULL_ITEM with durability 3 and PLAYER_HEAD, and every method branches on
 * that flag.
 */
package me.ug88.healthsync.utils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class SkullUtils {
    /**
     * Set once when the class loads; every method relies on it.
     */
    private static final boolean IS_LEGACY = isLegacyVersion();

    /**
     * Material.valueOf throws IllegalArgumentException for an unknown constant, so a server
     * without PLAYER_HEAD is treated as legacy.
     */
    private static boolean isLegacyVersion() {
        try {
            // Try to access material that only exists in 1.13+
            Material.valueOf("PLAYER_HEAD");
            return false;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    public static ItemStack getPlayerSkull(OfflinePlayer player) {
        ItemStack skull = new ItemStack(
            IS_LEGACY ? Material.valueOf("SKULL_ITEM") : Material.valueOf("PLAYER_HEAD"),
            1
        );
        
        if (IS_LEGACY) {
            skull.setDurability((short) 3); // 3 is the player head data value in 1.12 and below
        }

        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        // With no meta, the head is returned without an owner.
        if (meta != null) {
            setSkullOwner(meta, player);
            skull.setItemMeta(meta);
        }

        return skull;
    }

    @SuppressWarnings("deprecation")
    public static void setSkullOwner(SkullMeta meta, OfflinePlayer player) {
        if (IS_LEGACY) {
            if (player.getName() != null) {
                meta.setOwner(player.getName());
            }
        } else {
            try {
                meta.setOwningPlayer(player);
            } catch (Exception e) {
                // Fallback to deprecated method if something goes wrong
                if (player.getName() != null) {
                    meta.setOwner(player.getName());
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static OfflinePlayer getSkullOwner(SkullMeta meta) {
        try {
            if (!IS_LEGACY) {
                try {
                    OfflinePlayer offlinePlayer = meta.getOwningPlayer();
                    if (offlinePlayer != null) {
                        return offlinePlayer;
                    }
                } catch (Exception e) {
                    // Fall through to legacy method if something goes wrong
                }
            }
            
            String owner = meta.getOwner();
            return owner != null ? Bukkit.getOfflinePlayer(owner) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isPlayerHead(ItemStack item) {
        if (item == null) return false;
        
        if (IS_LEGACY) {
            // SKULL_ITEM with any other durability does not count as a player head.
            return item.getType() == Material.valueOf("SKULL_ITEM") 
                && item.getDurability() == 3;
        } else {
            return item.getType() == Material.valueOf("PLAYER_HEAD");
        }
    }
}
