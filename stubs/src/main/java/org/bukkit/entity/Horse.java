// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.HorseInventory;

public class Horse extends Tameable {
    private final HorseInventory inventory = new HorseInventory(this);

    public Horse(Location at) { super(at, EntityType.HORSE); }

    public HorseInventory getInventory() { return inventory; }
}
