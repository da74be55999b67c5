// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
