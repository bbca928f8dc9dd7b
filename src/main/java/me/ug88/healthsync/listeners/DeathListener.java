package me.ug88.healthsync.listeners;

import me.ug88.healthsync.HealthSync;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class DeathListener implements Listener {

    private final HealthSync plugin;

    public DeathListener(HealthSync plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after every priority except MONITOR, so this message replaces those set by
     * other plugins.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();

        // Check if this player died through a linked player's death
        if (player.hasMetadata("healthsync_death")) {
            try {
                String killerName = player.getMetadata("healthsync_death").get(0).asString();

                // Get custom message from config
                String deathMessage = plugin.getConfigManager().getMessagesConfig().getString("death.linked-fate");

                if (deathMessage != null && !deathMessage.isEmpty()) {
                    // Apply color codes and replacements
                    deathMessage = ChatColor.translateAlternateColorCodes('&', deathMessage);
                    deathMessage = deathMessage
                            .replace("{player}", player.getName())
                            .replace("{killer}", killerName);

                    event.setDeathMessage(deathMessage);
                } else {
                    // If message is empty, don't broadcast anything
                    event.setDeathMessage(null);
                }
            } catch (Exception e) {
                // Always cancel the default when we detect a linked death
                event.setDeathMessage(null);
                plugin.getLogger().warning("Error handling linked death message: " + e.getMessage());
            } finally {
                // Always clean up metadata, even if an error occurs
                player.removeMetadata("healthsync_death", plugin);
            }
        }
    }
}
