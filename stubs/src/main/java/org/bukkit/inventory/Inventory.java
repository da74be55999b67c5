// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** A fixed number of slots; addItem tops up matching stacks to the material's max stack size, then fills empty slots. */
public class Inventory implements Iterable<ItemStack> {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    protected final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, String title) { this(holder, InventoryType.CHEST, size, title); }
    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder; this.type = type; this.title = title; this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public String getTitle() { return title; }
    public int getSize() { return slots.length; }
    /** The slots addItem and contains look at (a player's storage and hotbar, not armor). */
    protected int storageSize() { return slots.length; }

    public ItemStack getItem(int i) { return slots[i]; }
    /**
     * Stores the caller's stack itself, so later edits to it show in the slot; CraftBukkit stores
     * a copy.
     */
    public void setItem(int i, ItemStack item) { slots[i] = item == null || item.getType() == Material.AIR ? null : item; }
    public ItemStack[] getContents() { return slots.clone(); }
    public void clear() { for (int i = 0; i < slots.length; i++) slots[i] = null; }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            // Skips a null item, where CraftBukkit rejects null items with an exception.
            if (item == null) continue;
            int amount = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack s = slots[i];
                if (s == null || !s.isSimilar(item) || s.getAmount() >= max) continue;
                int put = Math.min(amount, max - s.getAmount());
                s.setAmount(s.getAmount() + put);
                amount -= put;
            }
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (slots[i] != null) continue;
                ItemStack s = item.clone();
                s.setAmount(Math.min(amount, max));
                slots[i] = s;
                amount -= s.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(n, rest);
            }
        }
        return left;
    }

    public boolean contains(Material m) { return contains(m, 1); }
    public boolean contains(Material m, int amount) {
        int have = 0;
        for (ItemStack s : slots) if (s != null && s.getType() == m) have += s.getAmount();
        return have >= amount;
    }
    public boolean containsAtLeast(ItemStack item, int amount) {
        int have = 0;
        for (ItemStack s : slots) if (s != null && s.isSimilar(item)) have += s.getAmount();
        return have >= amount;
    }

    @Override
    public java.util.Iterator<ItemStack> iterator() {
        // A snapshot of the slots; Bukkit's iterator is a live ListIterator that can set slots.
        List<ItemStack> l = new ArrayList<ItemStack>();
        for (ItemStack s : slots) l.add(s);
        return l.iterator();
    }
}
