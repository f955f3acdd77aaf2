// Stand-in for Bukkit's InventoryClickEvent; no item moves here, so cancelling does nothing.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/**
 * Unlike Bukkit's, this extends no Event class and has no isCancelled.
 */
public class InventoryClickEvent {

    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, int rawSlot) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return whoClicked; }
    public int getRawSlot() { return rawSlot; }
    public void setCancelled(boolean cancel) { }
}
