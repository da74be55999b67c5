// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.material;

import org.bukkit.Material;

public class Ladder extends Directional {
    public Ladder() { super(Material.LADDER); }
}
