// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/** Display name, lore, enchantments and flags; the subclasses add what their item kinds hold. */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<Enchantment, Integer>();
    private Set<ItemFlag> flags = new HashSet<ItemFlag>();

    /** The meta kind an item type carries. */
    public static ItemMeta forType(Material type) {
        switch (type) {
            case SKULL_ITEM: return new SkullMeta();
            case WRITTEN_BOOK: case BOOK_AND_QUILL: return new BookMeta();
            case ENCHANTED_BOOK: return new EnchantmentStorageMeta();
            case FIREWORK: return new FireworkMeta();
            default: return new ItemMeta();
        }
    }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<String>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<String>(lore); }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<Enchantment, Integer>(enchants); }
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLimit) {
        // Checks only the maximum and returns true on any store; Bukkit also rejects levels below
        // the start level and returns false when the level was already set.
        if (!ignoreLimit && level > e.getMaxLevel()) return false;
        enchants.put(e, level);
        return true;
    }
    public void addItemFlags(ItemFlag... f) { for (ItemFlag x : f) flags.add(x); }
    public Set<ItemFlag> getItemFlags() { return new HashSet<ItemFlag>(flags); }

    public boolean isEmpty() { return displayName == null && !hasLore() && enchants.isEmpty() && flags.isEmpty(); }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<String>(lore);
            c.enchants = new LinkedHashMap<Enchantment, Integer>(enchants);
            c.flags = new HashSet<ItemFlag>(flags);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
    @Override
    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && toString().equals(o.toString()); }
    @Override
    public int hashCode() { return toString().hashCode(); }
    @Override
    public String toString() { return "name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + ", flags=" + flags; }
}
