// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open window: the top inventory over the player's own; raw slots count the top first. */
public class InventoryView {
    private final HumanEntity player;
    private final Inventory top, bottom;
    private ItemStack cursor;

    public InventoryView(HumanEntity player, Inventory top, Inventory bottom) { this.player = player; this.top = top; this.bottom = bottom; }

    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public String getTitle() { return top.getTitle(); }
    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack i) { cursor = i; }
}
