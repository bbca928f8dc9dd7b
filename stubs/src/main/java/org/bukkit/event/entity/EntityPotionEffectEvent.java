// Stand-in for the Bukkit server API: a potion effect is added to or removed from a player.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    public EntityPotionEffectEvent(Player entity) {
        super(entity);
    }
}
