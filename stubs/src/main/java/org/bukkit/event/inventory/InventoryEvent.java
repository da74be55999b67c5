// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected InventoryView view;

    public InventoryEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }

    public Inventory getInventory() { return view == null ? null : view.getTopInventory(); }
}
