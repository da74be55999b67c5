// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory;

public class HorseInventory extends Inventory {
    public HorseInventory(Object horse) { super(null, org.bukkit.event.inventory.InventoryType.CHEST, 2, "Horse"); }

    public void setSaddle(ItemStack i) { setItem(0, i); }
}
