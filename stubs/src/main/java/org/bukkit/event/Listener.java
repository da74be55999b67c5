// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event;

public interface Listener {
}
