package me.ug88.healthsync.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.ug88.healthsync.HealthSync;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class HealingListener implements Listener {

    private final HealthSync plugin;
    /**
     * Last health seen per player, updated by the poll, the heal handler and syncHealth. A change
     * is measured against this value.
     */
    private final Map<UUID, Double> lastHealths = new HashMap<>();

    public HealingListener(HealthSync plugin) {
        this.plugin = plugin;
        // Start reactive polling task (Every Tick)
        Bukkit.getScheduler().runTaskTimer(plugin, this::checkHealthChanges, 1L, 1L);
    }

    private void checkHealthChanges() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only process players in a group
            if (plugin.getLinkManager().getPlayerGroup(player) == null)
                continue;

            // Skip if sync disabled in this world (but track health for restore)
            if (!plugin.getConfigManager().isWorldEnabled(player.getWorld())) {
                // Players in disabled worlds are still tracked, so coming back to an enabled world
                // is not seen as a change.
                lastHealths.put(player.getUniqueId(), player.getHealth());
                continue;
            }

            double current = player.getHealth();
            // A player seen for the first time defaults to their current health, so the first poll
            // never counts as a change.
            Double last = lastHealths.getOrDefault(player.getUniqueId(), current);

            // Always update tracker
            lastHealths.put(player.getUniqueId(), current);

            // The 0.01 tolerance keeps tiny floating-point differences from triggering a sync.
            // Without group-death-sync a drop to 0 is not passed on, so the other members live.
            if (Math.abs(current - last) > 0.01 && (current > 0 || plugin.getConfigManager().isGroupDeathSync())) {
                // Health Changed
                syncHealth(player, current);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastHealths.remove(event.getPlayer().getUniqueId());
    }

    /**
     * MONITOR runs last, so the amount has already been changed by other plugins. Cancelled heals
     * are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeal(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player))
            return;
        Player healed = (Player) event.getEntity();

        // Skip if sync disabled in this world
        if (!plugin.getConfigManager().isWorldEnabled(healed.getWorld())) {
            lastHealths.put(healed.getUniqueId(), healed.getHealth()); // Ensure tracking
            return;
        }

        // Apply healing immediately to group members
        // We calculate the new health based on the event amount, then sync it directly.
        // This prevents the "1-tick lag" and visual desync.

        double amount = event.getAmount();
        double currentHealth = healed.getHealth(); // Current is old
        double maxHealth = plugin.getVersionSupport().getMaxHealth(healed);

        // Predict new health
        double newHealth = Math.min(maxHealth, currentHealth + amount);

        // Update our tracker so the polling loop doesn't see a "change"
        lastHealths.put(healed.getUniqueId(), newHealth);

        // Sync immediately
        syncHealth(healed, newHealth);
    }

    private void syncHealth(Player source, double health) {
        for (Player linked : plugin.getLinkManager().getLinkedPlayers(source)) {
            if (linked.getUniqueId().equals(source.getUniqueId()))
                continue;
            if (linked.isDead() || !linked.isOnline())
                continue;

            // Skip if linked player is in a disabled world
            if (!plugin.getConfigManager().isWorldEnabled(linked.getWorld()))
                continue;

            double linkedMax = plugin.getVersionSupport().getMaxHealth(linked);
            // Capped at each linked player's own maximum. A source at 30 sets a linked player with
            // max 20 to 20.
            double targetHealth = Math.min(linkedMax, health);

            if (Math.abs(linked.getHealth() - targetHealth) < 0.01)
                continue;

            plugin.getVersionSupport().setHealth(linked, targetHealth);

            // Update linked tracker
            lastHealths.put(linked.getUniqueId(), targetHealth);
        }
    }

    /**
     * Lets other code set the baseline after changing health itself, so the next poll does not
     * treat that change as new.
     */
    public void updateLastHealth(Player player, double health) {
        lastHealths.put(player.getUniqueId(), health);
    }

    public double getLastHealth(Player player) {
        return lastHealths.getOrDefault(player.getUniqueId(), player.getHealth());
    }
}
