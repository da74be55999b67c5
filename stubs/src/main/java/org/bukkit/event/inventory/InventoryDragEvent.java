// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack cursor;
    private final ItemStack oldCursor;

    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor) {
        super(view);
        this.cursor = newCursor;
        this.oldCursor = oldCursor;
    }

    public ItemStack getCursor() { return cursor; }

    public ItemStack getOldCursor() { return oldCursor; }
}
