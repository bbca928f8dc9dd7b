// Stand-in for the Bukkit server API: the one attribute the plugin reads by reflection.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH
}
