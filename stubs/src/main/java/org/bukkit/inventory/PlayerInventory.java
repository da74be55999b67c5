// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Slots 0-8 hotbar, 9-35 storage, 36-39 boots, leggings, chestplate, helmet, 40 off hand. */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(HumanEntity owner) { super(owner, InventoryType.PLAYER, 41, "container.inventory"); }

    @Override
    public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    @Override
    protected int storageSize() { return 36; }
    public void setHeldItemSlot(int i) { held = i; }

    /** An empty hand reads as a stack of air, as the game gives it. */
    public ItemStack getItemInMainHand() { ItemStack i = getItem(held); return i == null ? new ItemStack(org.bukkit.Material.AIR, 0) : i; }
    public void setItemInMainHand(ItemStack i) { setItem(held, i); }
    public void setItemInOffHand(ItemStack i) { setItem(40, i); }
    public ItemStack getBoots() { return getItem(36); }
    public ItemStack getChestplate() { return getItem(38); }
    public void setBoots(ItemStack i) { setItem(36, i); }
    public ItemStack[] getArmorContents() { return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)}; }
    public void setArmorContents(ItemStack[] a) { for (int i = 0; i < 4; i++) setItem(36 + i, a != null && i < a.length ? a[i] : null); }
}
