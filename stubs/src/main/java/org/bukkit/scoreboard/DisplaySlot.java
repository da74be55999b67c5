// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    BELOW_NAME, PLAYER_LIST, SIDEBAR
}
