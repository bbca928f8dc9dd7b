// Stand-in for the Bukkit server API: a world is only its name; there is no terrain.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // Particles are drawn by game clients, which the stand-in has none of.
    public void spawnParticle(Particle particle, Location location, int count) {
    }
}
