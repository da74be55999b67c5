// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(Location at) { super(at, EntityType.EXPERIENCE_ORB); }
}
