package me.ug88.healthsync.listeners;

import me.ug88.healthsync.HealthSync;
import me.ug88.healthsync.objects.Group;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public class WorldListener implements Listener {

    private final HealthSync plugin;

    public WorldListener(HealthSync plugin) {
        this.plugin = plugin;
    }

    /**
     * Only a crossing between an enabled and a disabled world acts. A move from enabled to
     * enabled, or from disabled to disabled, falls through.
     */
    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        
        // Check if player is in a group
        Group group = plugin.getLinkManager().getPlayerGroup(player);
        if (group == null) {
            return; // Not in a group, no need to sync
        }
        
        boolean wasEnabled = plugin.getConfigManager().isWorldEnabled(event.getFrom());
        boolean isEnabled = plugin.getConfigManager().isWorldEnabled(player.getWorld());
        
        // Handle different world state transitions
        if (wasEnabled && !isEnabled) {
            // Player is entering a disabled world
            String mode = plugin.getConfigManager().getRestrictionMode();
            // The mode is uppercased when loaded, so every value except KICK behaves as PAUSE.
            if (mode.equalsIgnoreCase("KICK")) {
                plugin.getLinkManager().kickPlayer(group, player);
                player.sendMessage(plugin.getConfigManager().getMessage("errors.world-kicked"));
            } else {
                // In PAUSE mode, players stay in the group but sync is paused
                player.sendMessage(plugin.getConfigManager().getMessage("errors.world-sync-paused"));
            }
        } 
        else if (!wasEnabled && isEnabled) {
            // Player is returning to an enabled world - resume sync
            player.sendMessage(plugin.getConfigManager().getMessage("errors.world-sync-resumed"));
            
            // Sync player state with group after a short delay
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The world is checked again because the player may have left within the 5-tick
                // delay.
                if (player.isOnline() && plugin.getConfigManager().isWorldEnabled(player.getWorld())) {
                    plugin.getLinkManager().syncPlayerToGroup(player);
                }
            }, 5L); // 0.25 second delay
        }
        // Player moving between enabled worlds or disabled worlds - no special handling needed
    }


}
