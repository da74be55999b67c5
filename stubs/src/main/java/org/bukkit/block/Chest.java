// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
    public Chest(Block block) { super(block); }

    public Inventory getBlockInventory() {
        World.Cell c = block.getWorld().cell(block.getX(), block.getY(), block.getZ(), true);
        if (c.inventory == null) c.inventory = new Inventory(this, 27, "Chest");
        return c.inventory;
    }
    @Override
    public Inventory getInventory() { return getBlockInventory(); }
}
