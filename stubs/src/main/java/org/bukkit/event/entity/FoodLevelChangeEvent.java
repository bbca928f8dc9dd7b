// Stand-in for the Bukkit server API: a player's food level changes. The plugin's handler for it
// is empty, and the console sets food directly.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    public FoodLevelChangeEvent(Player entity) {
        super(entity);
    }
}
