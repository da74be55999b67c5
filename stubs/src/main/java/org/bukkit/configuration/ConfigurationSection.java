// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/** Values by dotted path; a nested section is itself a ConfigurationSection. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<String, Object>();

    private ConfigurationSection parentOf(String path, boolean create) {
        ConfigurationSection s = this;
        // Paths are always split on '.', unlike Bukkit, where the separator can be changed through
        // the configuration's options.
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = s.map.get(parts[i]);
            if (!(o instanceof ConfigurationSection)) {
                if (!create) return null;
                o = new ConfigurationSection();
                s.map.put(parts[i], o);
            }
            s = (ConfigurationSection) o;
        }
        return s;
    }
    private static String last(String path) { int i = path.lastIndexOf('.'); return i < 0 ? path : path.substring(i + 1); }

    public Object get(String path) { return get(path, null); }
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection s = parentOf(path, false);
        Object o = s == null ? null : s.map.get(last(path));
        return o == null ? def : o;
    }
    /** A Map value becomes a section; null removes the path. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        if (value == null) {
            ConfigurationSection s = parentOf(path, false);
            if (s != null) s.map.remove(last(path));
            return;
        }
        // A Map value is turned into a nested section here, unlike Bukkit's set, which stores the
        // Map as it is, so isConfigurationSection on that path is true here but false in Bukkit.
        if (value instanceof Map) {
            ConfigurationSection sec = createSection(path);
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) sec.set(String.valueOf(e.getKey()), e.getValue());
            return;
        }
        parentOf(path, true).map.put(last(path), value);
    }
    public ConfigurationSection createSection(String path) {
        ConfigurationSection sec = new ConfigurationSection();
        parentOf(path, true).map.put(last(path), sec);
        return sec;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public ConfigurationSection getConfigurationSection(String path) { Object o = get(path); return o instanceof ConfigurationSection ? (ConfigurationSection) o : null; }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<String>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String k : ((ConfigurationSection) e.getValue()).getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object o = get(path); return o == null || o instanceof ConfigurationSection ? def : o.toString(); }
    /**
     * There are no defaults in this stub, so a missing path gives 0, false or null at once; Bukkit
     * first looks in the defaults that were added to the configuration.
     */
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { Object o = get(path); return o instanceof Number ? ((Number) o).intValue() : def; }
    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long def) { Object o = get(path); return o instanceof Number ? ((Number) o).longValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0D); }
    public double getDouble(String path, double def) { Object o = get(path); return o instanceof Number ? ((Number) o).doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { Object o = get(path); return o instanceof Boolean ? (Boolean) o : def; }
    public List<?> getList(String path) { Object o = get(path); return o instanceof List ? (List<?>) o : null; }
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<String>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        return out;
    }
    public ItemStack getItemStack(String path) { return getItemStack(path, null); }
    public ItemStack getItemStack(String path, ItemStack def) { Object o = get(path); return o instanceof ItemStack ? (ItemStack) o : def; }
}
