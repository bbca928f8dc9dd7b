package me.ug88.healthsync.listeners;

import me.ug88.healthsync.HealthSync;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.FixedMetadataValue;

public class DamageListener implements Listener {

    private final HealthSync plugin;

    public DamageListener(HealthSync plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH priority with ignoreCancelled: cancelled damage is never mirrored.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player))
            return;

        Player damaged = (Player) event.getEntity();

        // Check if world is enabled
        if (!plugin.getConfigManager().isWorldEnabled(damaged.getWorld()))
            return;

        // Recursion guard
        if (damaged.hasMetadata("healthsync_damage"))
            return;

        // Final Damage (after armor/resistance reduction)
        double finalDamage = event.getFinalDamage();
        double currentHealth = damaged.getHealth();
        double newHealth = Math.max(0, currentHealth - finalDamage);

        // Get all linked players
        for (Player linked : plugin.getLinkManager().getLinkedPlayers(damaged)) {
            if (linked.getUniqueId().equals(damaged.getUniqueId())) continue;

            // Don't sync to dead players
            if (linked.isDead()) continue;

            // Skip if linked player is in a disabled world
            if (!linked.isOnline()) continue; // Cannot check world if offline
            if (!plugin.getConfigManager().isWorldEnabled(linked.getWorld())) continue;

            // Only a hit that drops the health to 0 or below triggers a group kill.
            if (newHealth <= 0 && plugin.getConfigManager().isGroupDeathSync()) {
                // DeathListener reads this value as the name for {killer} in the death message.
                linked.setMetadata("healthsync_death", new FixedMetadataValue(plugin, damaged.getName()));

                // Set damage metadata to bypass recursion event handling
                linked.setMetadata("healthsync_damage", new FixedMetadataValue(plugin, true));
                try {
                    // The amount is 100 more than the linked player's current health. The finally
                    // block clears the guard even if damage throws.
                    linked.damage(linked.getHealth() + 100.0);
                } finally {
                    linked.removeMetadata("healthsync_damage", plugin);
                }

                // Schedule cleanup of death metadata
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (linked.hasMetadata("healthsync_death")) {
                        linked.removeMetadata("healthsync_death", plugin);
                    }
                }, 1L);

            } else if (newHealth > 0) {
                // Normal Damage Sync. Without group-death-sync a lethal hit is not passed on, so
                // the other members live.
                plugin.getVersionSupport().setHealth(linked, newHealth);
            }

            // Inherit No Damage Ticks for consistency
            linked.setNoDamageTicks(damaged.getNoDamageTicks());
        }
    }
}
