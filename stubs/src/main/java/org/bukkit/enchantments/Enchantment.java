// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new HashMap<String, Enchantment>();

    public static final Enchantment PROTECTION_ENVIRONMENTAL = new Enchantment("PROTECTION_ENVIRONMENTAL", 4);
    public static final Enchantment OXYGEN = new Enchantment("OXYGEN", 3);
    public static final Enchantment THORNS = new Enchantment("THORNS", 3);
    public static final Enchantment DAMAGE_ALL = new Enchantment("DAMAGE_ALL", 5);
    public static final Enchantment KNOCKBACK = new Enchantment("KNOCKBACK", 2);
    public static final Enchantment FIRE_ASPECT = new Enchantment("FIRE_ASPECT", 2);
    public static final Enchantment DIG_SPEED = new Enchantment("DIG_SPEED", 5);
    public static final Enchantment SILK_TOUCH = new Enchantment("SILK_TOUCH", 1);
    public static final Enchantment DURABILITY = new Enchantment("DURABILITY", 3);
    public static final Enchantment LOOT_BONUS_BLOCKS = new Enchantment("LOOT_BONUS_BLOCKS", 3);
    public static final Enchantment ARROW_DAMAGE = new Enchantment("ARROW_DAMAGE", 5);
    public static final Enchantment ARROW_KNOCKBACK = new Enchantment("ARROW_KNOCKBACK", 2);
    public static final Enchantment ARROW_INFINITE = new Enchantment("ARROW_INFINITE", 1);

    private final String name;
    private final int maxLevel;

    private Enchantment(String name, int maxLevel) {
        this.name = name;
        this.maxLevel = maxLevel;
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }
    public int getMaxLevel() { return maxLevel; }

    /**
     * Only the thirteen constants declared here are registered, so a name such as LUCK or
     * WATER_WORKER gives null in this stub, where Bukkit returns that enchantment.
     */
    public static Enchantment getByName(String name) { return name == null ? null : BY_NAME.get(name); }

    @Override
    public boolean equals(Object o) { return o instanceof Enchantment && ((Enchantment) o).name.equals(name); }

    @Override
    public int hashCode() { return name.hashCode(); }
}
