// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES
}
