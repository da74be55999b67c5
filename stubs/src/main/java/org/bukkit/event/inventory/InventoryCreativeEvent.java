// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryCreativeEvent extends InventoryClickEvent {
    public InventoryCreativeEvent(InventoryView view, int rawSlot, ItemStack newItem) {
        super(view, rawSlot, false, false, -1, newItem);
    }
}
