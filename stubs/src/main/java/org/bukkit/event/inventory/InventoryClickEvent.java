// Stand-in for the Bukkit server API: a player clicks a slot of the inventory view they have open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int slot;

    public InventoryClickEvent(InventoryView view, int slot) {
        this.view = view;
        this.slot = slot;
    }

    public InventoryView getView() {
        return view;
    }

    public Player getWhoClicked() {
        return view.getPlayer();
    }

    // A slot outside the top inventory holds nothing in the stand-in.
    public ItemStack getCurrentItem() {
        return slot >= 0 && slot < view.getTopInventory().getSize() ? view.getTopInventory().getItem(slot) : null;
    }
}
