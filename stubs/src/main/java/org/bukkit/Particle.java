// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit;

public enum Particle {
    EXPLOSION_NORMAL, CRIT, VILLAGER_HAPPY, REDSTONE, END_ROD, DRAGON_BREATH, DAMAGE_INDICATOR, TOTEM
}
