// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class ChestedHorse extends Tameable {
    private boolean chest;

    public ChestedHorse(Location at, EntityType type) { super(at, type); }

    public boolean isCarryingChest() { return chest; }
}
