package me.ug88.healthsync.utils;

import org.bukkit.entity.Player;

/**
 * The implementation is chosen by VersionSupportFactory, which gives legacy support to versions up
 * to 1.12. LinkManager copies health, food and saturation between linked players through these
 * setters.
 */
public interface VersionSupport {
    /**
     * Sets a player's health in a version-specific way
     * @param player The player to set health for
     * @param health The health value to set
     */
    void setHealth(Player player, double health);

    /**
     * Sets a player's food level in a version-specific way
     * @param player The player to set food level for
     * @param level The food level to set
     */
    void setFoodLevel(Player player, int level);

    /**
     * Sets a player's saturation level in a version-specific way
     * @param player The player to set saturation for
     * @param level The saturation level to set
     */
    void setSaturation(Player player, float level);

    /**
     * Gets a player's max health in a version-specific way
     * @param player The player to get max health for
     * @return The player's max health value
     */
    double getMaxHealth(Player player);

    /**
     * Sets a player's max health in a version-specific way
     * @param player The player to set max health for
     * @param health The max health value to set
     */
    void setMaxHealth(Player player, double health);

    /**
     * Returns the version string this implementation supports
     * @return The version string
     */
    String getVersion();

    /**
     * Checks if this is a legacy version (1.12 and below)
     * @return true if this is a legacy version, false otherwise
     */
    boolean isLegacyVersion();

    /**
     * Checks if the server supports absorption hearts
     * @return true if absorption is supported, false otherwise
     */
    default boolean supportsAbsorption() {
        // Implementations that report true should also override setAbsorption and getAbsorption,
        // because the defaults below do nothing and return 0.
        return true; // Override in implementations that don't support it
    }

    /**
     * Sets a player's absorption hearts
     * @param player The player to set absorption for
     * @param amount The amount of absorption health to set
     */
    default void setAbsorption(Player player, double amount) {
        // No-op by default, override in implementations that support it
    }

    /**
     * Gets a player's absorption hearts
     * @param player The player to get absorption for
     * @return The amount of absorption health
     */
    default double getAbsorption(Player player) {
        // Without an override, callers always read no absorption.
        return 0.0;
    }
}
