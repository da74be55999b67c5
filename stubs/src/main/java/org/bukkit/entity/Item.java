// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;

    public Item(Location at, ItemStack stack) { super(at, EntityType.DROPPED_ITEM); this.stack = stack; }

    public ItemStack getItemStack() { return stack; }
}
