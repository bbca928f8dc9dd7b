// Stand-in for the Bukkit server API: a player regains health.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class EntityRegainHealthEvent extends EntityEvent implements Cancellable {
    private final double amount;

    public EntityRegainHealthEvent(Player entity, double amount) {
        super(entity);
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }
}
