// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through SnakeYAML; an ItemStack is written as a map tagged "==: org.bukkit.inventory.ItemStack". */
public class YamlConfiguration extends FileConfiguration {
    private static final String TAG = "==";
    private static final String ITEM = "org.bukkit.inventory.ItemStack";

    /** An empty configuration when the file is missing or unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        if (!file.exists()) return y;
        try {
            y.load(file);
        } catch (Exception e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return y;
    }

    @Override
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setAllowUnicode(true);
        String out = new Yaml(o).dump(toPlain(this));
        return out.equals("{}\n") ? "" : out;
    }

    @Override
    public void loadFromString(String text) {
        map.clear();
        // A root that is not a map, such as a bare list or scalar, leaves the configuration
        // silently empty here, unlike Bukkit, which throws InvalidConfigurationException with "Top
        // level is not a Map".
        Object root = new Yaml().load(text);
        if (root instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) set(String.valueOf(e.getKey()), fromPlain(e.getValue()));
    }

    private static Object toPlain(Object o) {
        if (o instanceof ConfigurationSection) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            ConfigurationSection s = (ConfigurationSection) o;
            for (String k : s.getKeys(false)) m.put(k, toPlain(s.get(k)));
            return m;
        }
        // Only ItemStack gets the "==" type tag in this stub; Bukkit writes every
        // ConfigurationSerializable value, such as a Location or Vector, that way.
        if (o instanceof ItemStack) return item((ItemStack) o);
        if (o instanceof List) {
            List<Object> l = new ArrayList<Object>();
            for (Object x : (List<?>) o) l.add(toPlain(x));
            return l;
        }
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            return m;
        }
        return o;
    }

    private static Object fromPlain(Object o) {
        if (o instanceof Map && ITEM.equals(((Map<?, ?>) o).get(TAG))) return item((Map<?, ?>) o);
        if (o instanceof List) {
            List<Object> l = new ArrayList<Object>();
            for (Object x : (List<?>) o) l.add(fromPlain(x));
            return l;
        }
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put(String.valueOf(e.getKey()), fromPlain(e.getValue()));
            return m;
        }
        return o;
    }

    private static Map<String, Object> enchants(Map<Enchantment, Integer> e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (Map.Entry<Enchantment, Integer> x : e.entrySet()) m.put(x.getKey().getName(), x.getValue());
        return m;
    }

    private static Map<String, Object> item(ItemStack i) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(TAG, ITEM);
        m.put("type", i.getType().name());
        if (i.getAmount() != 1) m.put("amount", i.getAmount());
        if (i.getDurability() != 0) m.put("damage", (int) i.getDurability());
        if (!i.hasItemMeta()) return m;
        ItemMeta im = i.getItemMeta();
        // The meta is written as a plain map with no "==" tag or meta-type key, unlike Bukkit,
        // which serializes ItemMeta as its own tagged object, so files from either side may not
        // read back the same in the other.
        Map<String, Object> meta = new LinkedHashMap<String, Object>();
        if (im.getDisplayName() != null) meta.put("display-name", im.getDisplayName());
        if (im.getLore() != null) meta.put("lore", im.getLore());
        if (im.hasEnchants()) meta.put("enchants", enchants(im.getEnchants()));
        List<String> flags = new ArrayList<String>();
        for (ItemFlag f : im.getItemFlags()) flags.add(f.name());
        if (!flags.isEmpty()) meta.put("ItemFlags", flags);
        if (im instanceof SkullMeta && ((SkullMeta) im).getOwner() != null) meta.put("skull-owner", ((SkullMeta) im).getOwner());
        if (im instanceof BookMeta) {
            BookMeta b = (BookMeta) im;
            if (b.getTitle() != null) meta.put("title", b.getTitle());
            if (b.getAuthor() != null) meta.put("author", b.getAuthor());
            meta.put("pages", b.getPages());
        }
        if (im instanceof EnchantmentStorageMeta) meta.put("stored-enchants", enchants(((EnchantmentStorageMeta) im).getStoredEnchants()));
        if (im instanceof FireworkMeta) meta.put("power", ((FireworkMeta) im).getPower());
        m.put("meta", meta);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static ItemStack item(Map<?, ?> m) {
        Material type = Material.matchMaterial(String.valueOf(m.get("type")));
        int amount = m.get("amount") instanceof Number ? ((Number) m.get("amount")).intValue() : 1;
        short damage = m.get("damage") instanceof Number ? ((Number) m.get("damage")).shortValue() : 0;
        ItemStack i = new ItemStack(type == null ? Material.AIR : type, amount, damage);
        Map<String, Object> meta = (Map<String, Object>) m.get("meta");
        if (meta == null || type == null) return i;
        ItemMeta im = i.getItemMeta();
        im.setDisplayName((String) meta.get("display-name"));
        if (meta.get("lore") != null) im.setLore((List<String>) meta.get("lore"));
        if (meta.get("enchants") != null) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) meta.get("enchants")).entrySet()) {
                Enchantment en = Enchantment.getByName(e.getKey());
                if (en != null) im.addEnchant(en, ((Number) e.getValue()).intValue(), true);
            }
        }
        if (meta.get("ItemFlags") != null) for (String f : (List<String>) meta.get("ItemFlags")) im.addItemFlags(ItemFlag.valueOf(f));
        if (im instanceof SkullMeta && meta.get("skull-owner") != null) ((SkullMeta) im).setOwner((String) meta.get("skull-owner"));
        if (im instanceof BookMeta) {
            BookMeta b = (BookMeta) im;
            b.setTitle((String) meta.get("title"));
            b.setAuthor((String) meta.get("author"));
            if (meta.get("pages") != null) b.setPages((List<String>) meta.get("pages"));
        }
        if (im instanceof EnchantmentStorageMeta && meta.get("stored-enchants") != null) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) meta.get("stored-enchants")).entrySet()) {
                Enchantment en = Enchantment.getByName(e.getKey());
                if (en != null) ((EnchantmentStorageMeta) im).addStoredEnchant(en, ((Number) e.getValue()).intValue(), true);
            }
        }
        if (im instanceof FireworkMeta && meta.get("power") != null) ((FireworkMeta) im).setPower(((Number) meta.get("power")).intValue());
        i.setItemMeta(im);
        return i;
    }
}
