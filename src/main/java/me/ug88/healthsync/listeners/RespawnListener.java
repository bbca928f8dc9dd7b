package me.ug88.healthsync.listeners;

import java.util.Collection;

import me.ug88.healthsync.HealthSync;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Handles player respawn events to maintain health synchronization.
 */
public class RespawnListener implements Listener {
    private final HealthSync plugin;

    public RespawnListener(HealthSync plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority runs after lower-priority listeners, so the respawn location checked here
     * already includes their changes.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        
        // The respawn location's world is checked because it is where the player will appear.
        if (!plugin.getConfigManager().isWorldEnabled(event.getRespawnLocation().getWorld())) {
            return;
        }
        
        Collection<Player> linkedPlayers = plugin.getLinkManager().getLinkedPlayers(player);
        if (linkedPlayers.isEmpty() || linkedPlayers.size() <= 1) {
            return;
        }

        // Use the first available linked player as the reference for health
        Player partner = null;
        // The reference is the first other member who is online, alive and in an enabled world.
        // The collection's iteration order decides which member that is.
        for (Player p : linkedPlayers) {
            if (!p.getUniqueId().equals(player.getUniqueId()) && p.isOnline() && !p.isDead() && 
                plugin.getConfigManager().isWorldEnabled(p.getWorld())) {
                partner = p;
                break;
            }
        }

        if (partner == null) {
            // No available partner to sync from
            return;
        }

        final double partnerHealth = partner.getHealth();
        double maxHealth = plugin.getVersionSupport().getMaxHealth(player);

        // Pre-update trackers to prevent trigger loops
        if (plugin.getHealingListener() != null) {
            // Trackers are preset to the respawn values (max health, food 20, saturation 5). This
            // keeps the listeners from treating the respawn reset as a change to spread to the
            // group.
            plugin.getHealingListener().updateLastHealth(player, maxHealth);
        }
        if (plugin.getHungerListener() != null && plugin.getConfigManager().isLinkHunger()) {
            plugin.getHungerListener().updateLastFood(player, 20);
            plugin.getHungerListener().updateLastSaturation(player, 5.0f); // Standard respawn saturation
        }

        // Schedule the sync for 2 ticks later
        Player finalPartner = partner;
        // This runs 2 ticks later so the respawn reset is applied first. partnerHealth was captured
        // at respawn time. Example: partner 14.0 with max 20.0 gives 14.0, and partner 30.0 gives
        // 20.0.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            
            // Set health to match partner
            double finalHealth = Math.min(partnerHealth, maxHealth);
            // A captured health of zero or less leaves the player at respawn health.
            if (partnerHealth <= 0) return;
            plugin.getVersionSupport().setHealth(player, finalHealth);
            
            // Update tracker again after health change
            if (plugin.getHealingListener() != null) {
                plugin.getHealingListener().updateLastHealth(player, finalHealth);
            }

            // Sync hunger if enabled
            if (plugin.getConfigManager().isLinkHunger()) {
                // Food and saturation are read from the partner when the task runs, not at
                // respawn.
                plugin.getVersionSupport().setFoodLevel(player, finalPartner.getFoodLevel());
                plugin.getVersionSupport().setSaturation(player, finalPartner.getSaturation());
                
                if (plugin.getHungerListener() != null) {
                    plugin.getHungerListener().updateLastFood(player, finalPartner.getFoodLevel());
                    plugin.getHungerListener().updateLastSaturation(player, finalPartner.getSaturation());
                }
            }
        }, 2L);
    }
}
