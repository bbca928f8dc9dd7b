// Stand-in for the Bukkit server API: a place is only its world; there are no coordinates.
package org.bukkit;

public class Location {
    private final World world;

    public Location(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
