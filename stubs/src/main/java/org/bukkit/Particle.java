// Stand-in for the Bukkit server API: the particle the plugin names. Nothing is rendered.
package org.bukkit;

public enum Particle {
    DAMAGE_INDICATOR
}
