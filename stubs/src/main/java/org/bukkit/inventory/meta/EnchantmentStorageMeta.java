// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public class EnchantmentStorageMeta extends ItemMeta {
    private Map<Enchantment, Integer> stored = new LinkedHashMap<Enchantment, Integer>();

    /**
     * ignoreLimit is ignored; Bukkit refuses levels above the maximum unless it is true.
     */
    public boolean addStoredEnchant(Enchantment e, int level, boolean ignoreLimit) { stored.put(e, level); return true; }
    public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<Enchantment, Integer>(stored); }
    @Override
    public boolean isEmpty() { return super.isEmpty() && stored.isEmpty(); }
    @Override
    public EnchantmentStorageMeta clone() { EnchantmentStorageMeta c = (EnchantmentStorageMeta) super.clone(); c.stored = new LinkedHashMap<Enchantment, Integer>(stored); return c; }
    @Override
    public String toString() { return super.toString() + ", stored=" + stored; }
}
