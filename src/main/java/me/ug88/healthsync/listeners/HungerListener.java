/*
 * Keeps the living members of each group of two or more, in enabled worlds, on one shared food
 * level and saturation, recomputed every tick while hunger linking is enabled. Each tick compares
 * each member's current values with what they were left at on the previous tick and adds all those
 * changes to the group's stored values. The result is clamped to 0 to 20 and written back to the
 * members. Any outside change to a member's food or saturation must be followed by the update
 * methods, or the next tick counts it as that player's own eating or hunger.
 */
package me.ug88.healthsync.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.ug88.healthsync.HealthSync;
import me.ug88.healthsync.objects.Group;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class HungerListener implements Listener {

    private final HealthSync plugin;
    // Track last known values to calculate deltas
    private final Map<UUID, Integer> lastFoodLevels = new HashMap<>();
    /**
     * Holds per-player saturation under player UUIDs and each group's shared saturation under the
     * group id.
     */
    private final Map<UUID, Float> lastSaturations = new HashMap<>();
    // Authoritative state for groups
    private final Map<UUID, Double> foodBuffers = new HashMap<>();

    public HungerListener(HealthSync plugin) {
        this.plugin = plugin;
        // Run every tick for maximum reactivity
        Bukkit.getScheduler().runTaskTimer(plugin, this::processGroupHunger, 1L, 1L);
    }

    private void processGroupHunger() {
        if (!plugin.getConfigManager().isLinkHunger())
            return;

        for (Group group : plugin.getLinkManager().getAllGroups()) {
            // A lone member has no one to share with, so single-player groups are left alone.
            if (group.getSize() <= 1)
                continue;

            UUID groupId = group.getId();

            // Initialize Group State if new
            if (!foodBuffers.containsKey(groupId)) {
                // The first time a group is seen, its state starts as the average of its online
                // members: food of 20 and 17 gives 18.5, which members later receive as 18. With
                // nobody online the group waits.
                Player[] members = group.getOnlineMembers().toArray(new Player[0]);
                if (members.length == 0)
                    continue;

                double sumFood = 0;
                double sumSat = 0;
                for (Player p : members) {
                    sumFood += p.getFoodLevel();
                    sumSat += p.getSaturation();
                }
                double avgFood = sumFood / members.length;
                double avgSat = sumSat / members.length;

                foodBuffers.put(groupId, avgFood);
                lastSaturations.put(groupId, (float) avgSat);
            }

            if (!lastSaturations.containsKey(groupId)) {
                lastSaturations.put(groupId, 5.0f);
            }

            double currentGroupFood = foodBuffers.getOrDefault(groupId, 20.0);
            float currentGroupSat = lastSaturations.getOrDefault(groupId, 5.0f);

            // Detect Changes & Apply to Group State
            double totalFoodDelta = 0;
            float totalSatDelta = 0;
            boolean hasMembers = false;

            for (Player player : group.getOnlineMembers()) {
                if (player.isDead())
                    continue;

                // Skip if player in disabled world
                if (!plugin.getConfigManager().isWorldEnabled(player.getWorld())) {
                    // Still track their values so they don't get out of sync
                    lastFoodLevels.put(player.getUniqueId(), player.getFoodLevel());
                    // A member in a disabled world is tracked at their own values, so on returning
                    // only the changes made after that count toward the group.
                    lastSaturations.put(player.getUniqueId(), player.getSaturation());
                    continue;
                }
                hasMembers = true;

                // Expected values (what the player inherited at end of last tick)
                int expectedFood = lastFoodLevels.getOrDefault(player.getUniqueId(), (int) currentGroupFood);
                float expectedSat = lastSaturations.getOrDefault(player.getUniqueId(), currentGroupSat);

                // Actual values (current tick)
                int realFood = player.getFoodLevel();
                float realSat = player.getSaturation();

                // Calculate Deltas (Total, can be negative or positive)
                totalFoodDelta += (realFood - expectedFood);
                totalSatDelta += (realSat - expectedSat);
            }

            // If every member is dead or in a disabled world, the stored group values stay
            // unchanged.
            if (!hasMembers)
                continue; // Skip if no active members

            // Apply accumulated deltas to group state
            currentGroupFood += totalFoodDelta;
            currentGroupSat += totalSatDelta;

            // Clamp group state
            currentGroupFood = Math.min(20.0, Math.max(0.0, currentGroupFood));
            currentGroupSat = Math.min(20.0f, Math.max(0.0f, currentGroupSat));

            // Save Group State
            foodBuffers.put(groupId, currentGroupFood);
            lastSaturations.put(groupId, currentGroupSat);

            // Apply to all members (Sync)
            int finalFoodInt = (int) currentGroupFood;

            for (Player player : group.getOnlineMembers()) {
                if (player.isDead())
                    continue;
                if (!plugin.getConfigManager().isWorldEnabled(player.getWorld()))
                    continue;

                // Apply if different (prevent loop)
                if (player.getFoodLevel() != finalFoodInt) {
                    // Use VersionSupport to set hunger
                    plugin.getVersionSupport().setFoodLevel(player, finalFoodInt);
                }
                if (Math.abs(player.getSaturation() - currentGroupSat) > 0.01f) {
                    plugin.getVersionSupport().setSaturation(player, currentGroupSat);
                }

                // Update trackers for next tick comparison
                lastFoodLevels.put(player.getUniqueId(), finalFoodInt);
                // Trackers are set to the synced values so that this tick's own writes are not
                // read back as deltas on the next tick.
                lastSaturations.put(player.getUniqueId(), currentGroupSat);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the quitting player's trackers, so after rejoining they are measured against the
        // group value again.
        lastFoodLevels.remove(event.getPlayer().getUniqueId());
        lastSaturations.remove(event.getPlayer().getUniqueId());
        foodBuffers.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Resets a player's trackers to their current values, so whatever just changed them is not
     * counted as a delta on the next tick.
     */
    public void updatePlayerCache(Player player) {
        lastFoodLevels.put(player.getUniqueId(), player.getFoodLevel());
        lastSaturations.put(player.getUniqueId(), player.getSaturation());
    }

    /**
     * Sets only the food tracker; updateLastSaturation does the same for saturation.
     */
    public void updateLastFood(Player player, int food) {
        lastFoodLevels.put(player.getUniqueId(), food);
    }

    public void updateLastSaturation(Player player, float saturation) {
        lastSaturations.put(player.getUniqueId(), saturation);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHealthRegain(EntityRegainHealthEvent event) {
    }
}
