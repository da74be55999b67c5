// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
