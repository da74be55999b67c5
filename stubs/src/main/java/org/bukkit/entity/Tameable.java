// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** Wolves and horses: tamed, with an owner. */
public class Tameable extends LivingEntity {
    private boolean tamed;
    private HumanEntity owner;

    public Tameable(Location at, EntityType type) { super(at, type); }

    public void setTamed(boolean t) { tamed = t; }
    public HumanEntity getOwner() { return owner; }
    public void setOwner(HumanEntity owner) { this.owner = owner; }
}
