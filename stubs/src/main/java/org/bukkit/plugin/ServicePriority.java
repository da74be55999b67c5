// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
