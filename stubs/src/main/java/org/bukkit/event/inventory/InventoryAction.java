// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.inventory;

// UNKNOWN stands for every click the stand-in does not name.
public enum InventoryAction {
    UNKNOWN, COLLECT_TO_CURSOR
}
