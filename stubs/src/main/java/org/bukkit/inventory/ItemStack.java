// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** Type, amount, durability (damage) and an optional meta, which is copied in and out as Bukkit does. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this(type, amount, (short) 0); }
    public ItemStack(Material type, int amount, short durability) { this.type = type; this.amount = amount; this.durability = durability; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public short getDurability() { return durability; }
    public void setDurability(short d) { durability = d; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    /** A copy of the meta, made fresh for the item's type when it has none. */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : type == Material.AIR ? null : ItemMeta.forType(type); }
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }

    public void addUnsafeEnchantment(Enchantment e, int level) {
        ItemMeta m = getItemMeta();
        m.addEnchant(e, level, true);
        meta = m;
    }

    /** Same type, durability and meta; the amount may differ. */
    public boolean isSimilar(ItemStack o) {
        if (o == null || o.type != type || o.durability != durability) return false;
        return hasItemMeta() ? o.hasItemMeta() && meta.equals(o.meta) : !o.hasItemMeta();
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount, durability);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }
    @Override
    public boolean equals(Object o) { return o instanceof ItemStack && ((ItemStack) o).amount == amount && isSimilar((ItemStack) o); }
    @Override
    public int hashCode() { return type.hashCode() * 31 + amount; }
    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (durability != 0 ? " dmg " + durability : "") + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
