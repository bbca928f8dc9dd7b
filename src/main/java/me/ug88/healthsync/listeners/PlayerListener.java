/*
 * Reacts to players joining and leaving. On join it waits 10 ticks, warns a grouped player who is
 * in a world where sync is off, and then asks the link manager to sync the player to their group.
 * On quit it removes the player only when the config asks for it.
 */
package me.ug88.healthsync.listeners;

import me.ug88.healthsync.HealthSync;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {
    private final HealthSync plugin;

    public PlayerListener(HealthSync plugin) {
        this.plugin = plugin;
    }

    /**
     * The delayed task reads the player from the captured event, so the online check covers a quit
     * within those 10 ticks. The sync call is made in any world, including a disabled one.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Delay slightly to ensure player is fully loaded
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Check if player is still online
            if (event.getPlayer().isOnline()) {
                // Notify if player is in a disabled world
                if (plugin.getLinkManager().getPlayerGroup(event.getPlayer()) != null && 
                    !plugin.getConfigManager().isWorldEnabled(event.getPlayer().getWorld())) {
                    event.getPlayer().sendMessage(plugin.getConfigManager().getMessage("errors.world-sync-paused"));
                }
                // Proceed with health sync
                plugin.getLinkManager().syncPlayerToGroup(event.getPlayer());
            }
        }, 10L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (plugin.getConfigManager().isRemoveOnDisconnect()) {
            plugin.getLinkManager().removePlayer(event.getPlayer());
        }
    }
}
