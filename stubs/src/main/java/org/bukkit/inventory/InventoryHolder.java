// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
