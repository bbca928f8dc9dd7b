// Stand-in for the Bukkit server API: an event about an entity; in the stand-in every entity is a
// player.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
    private final Player entity;

    protected EntityEvent(Player entity) {
        this.entity = entity;
    }

    public Player getEntity() {
        return entity;
    }
}
