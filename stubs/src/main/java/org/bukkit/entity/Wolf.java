// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Wolf extends Tameable {
    public Wolf(Location at) { super(at, EntityType.WOLF); }
}
