package me.ug88.healthsync.managers;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.ug88.healthsync.HealthSync;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

/**
 * Two UUID sets guard against re-entry and repeated scheduling while effects are copied between
 * linked players.
 */
public class EffectManager {
    private final HealthSync plugin;

    public EffectManager(HealthSync plugin) {
        this.plugin = plugin;
    }

    // Keep track of players currently being synced to prevent loops
    private final Set<UUID> syncingEffects = new HashSet<>();
    // Keep track of pending updates to prevent spam
    private final Set<UUID> pendingUpdates = new HashSet<>();

    /**
     * Syncs potion effects from one player to another.
     * The target's active effects are replaced by the source's active effects.
     */
    public void syncPotionEffects(Player source, Player target) {
        if (source == null || target == null) return;
        if (!plugin.getConfigManager().isEffectSyncEnabled()) return;
        if (!plugin.getConfigManager().isWorldEnabled(source.getWorld()) || 
            !plugin.getConfigManager().isWorldEnabled(target.getWorld())) return;

        // If an outer call is already writing to this target, the sync stops here rather than
        // re-entering.
        if (syncingEffects.contains(target.getUniqueId())) return;

        try {
            syncingEffects.add(target.getUniqueId());

            // Clear existing effects on target
            for (PotionEffect effect : target.getActivePotionEffects()) {
                target.removePotionEffect(effect.getType());
            }

            // Add effects from source
            for (PotionEffect effect : source.getActivePotionEffects()) {
                target.addPotionEffect(effect);
            }

            // Sync Absorption Hearts
            syncAbsorption(source, target);

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to sync potion effects: " + e.getMessage());
            if (plugin.getConfigManager().isDebug()) {
                e.printStackTrace();
            }
        } finally {
            // The removal is in finally so a failed sync cannot leave the target blocked for good.
            syncingEffects.remove(target.getUniqueId());
        }
    }

    public void syncAbsorption(Player source, Player target) {
        if (!plugin.getConfigManager().isEffectSyncEnabled()) return;
        
        try {
            // Absorption is copied only where the version supports it. Its errors are ignored, so
            // the potion sync result stands.
            if (plugin.getVersionSupport().supportsAbsorption()) {
                double absorption = plugin.getVersionSupport().getAbsorption(source);
                plugin.getVersionSupport().setAbsorption(target, absorption);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Handle a potion effect condition change from a player.
     * This will update all linked players with the new effect state.
     */
    public void handlePotionEffectChange(Player player) {
        if (syncingEffects.contains(player.getUniqueId())) return;
        // Only one sync is pending per player. Further changes before it runs fold into that task,
        // which reads the effects when it executes.
        if (pendingUpdates.contains(player.getUniqueId())) return;

        pendingUpdates.add(player.getUniqueId());

        // Schedule the sync for the next tick to batch changes
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player is cleared before the online check so an offline player does not stay
            // pending.
            pendingUpdates.remove(player.getUniqueId());
            if (!player.isOnline()) return;

            for (Player linkedPlayer : plugin.getLinkManager().getLinkedPlayers(player)) {
                if (!linkedPlayer.getUniqueId().equals(player.getUniqueId())) {
                    if (plugin.getConfigManager().isWorldEnabled(player.getWorld()) && 
                        plugin.getConfigManager().isWorldEnabled(linkedPlayer.getWorld())) {
                        syncPotionEffects(player, linkedPlayer);
                    }
                }
            }
        }, 1L);
    }
}
