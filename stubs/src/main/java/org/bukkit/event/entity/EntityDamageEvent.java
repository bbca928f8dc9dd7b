// Stand-in for the Bukkit server API: a player takes damage. There is no armour, so the final
// damage is the damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final double damage;

    public EntityDamageEvent(Player entity, double damage) {
        super(entity);
        this.damage = damage;
    }

    public double getFinalDamage() {
        return damage;
    }
}
