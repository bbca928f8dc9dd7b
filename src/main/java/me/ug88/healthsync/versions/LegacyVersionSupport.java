package me.ug88.healthsync.versions;

import me.ug88.healthsync.utils.VersionSupport;

import org.bukkit.entity.Player;

/**
 * Version support implementation for legacy versions
 * Uses traditional Bukkit API methods
 */
public class LegacyVersionSupport implements VersionSupport {
    
    @Override
    public void setHealth(Player player, double health) {
        // Caps at the current maximum, which is 20.0 when that lookup fails; values below zero are
        // passed on unchanged.
        player.setHealth(Math.min(health, getMaxHealth(player)));
    }

    @Override
    public void setFoodLevel(Player player, int foodLevel) {
        player.setFoodLevel(foodLevel);
    }

    @Override
    public void setSaturation(Player player, float saturation) {
        player.setSaturation(saturation);
    }

    @Override
    public double getMaxHealth(Player player) {
        // Looked up on the runtime class on every call; any failure, including a non-Double
        // result, prints the trace and yields 20.0.
        try {
            // Use traditional getMaxHealth method via reflection for compatibility
            return (Double) player.getClass().getMethod("getMaxHealth").invoke(player);
        } catch (Exception e) {
            e.printStackTrace();
            return 20.0; // Default health
        }
    }
    
    @Override
    public void setMaxHealth(Player player, double amount) {
        // Use traditional setMaxHealth method via reflection
        try {
            player.getClass().getMethod("setMaxHealth", double.class).invoke(player, amount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getVersion() {
        return "1.8";
    }

    @Override
    public boolean supportsAbsorption() {
        // Reports true regardless; whether absorption works is settled per call inside
        // setAbsorption and getAbsorption.
        return true;
    }

    @Override
    public void setAbsorption(Player player, double amount) {
        try {
            // Use reflection to set absorption amount if available
            if (player.getClass().getMethod("setAbsorptionAmount", double.class) != null) {
                player.getClass().getMethod("setAbsorptionAmount", double.class).invoke(player, amount);
            }
        } catch (Exception e) {
            // Method not available in this Bukkit version
        }
    }

    @Override
    public double getAbsorption(Player player) {
        try {
            // Use reflection to get absorption amount if available
            if (player.getClass().getMethod("getAbsorptionAmount") != null) {
                return (Double) player.getClass().getMethod("getAbsorptionAmount").invoke(player);
            }
            return 0.0;
        } catch (Exception e) {
            // Method not available in this Bukkit version
            return 0.0;
        }
    }
    
    @Override
    public boolean isLegacyVersion() {
        return true;
    }
}
