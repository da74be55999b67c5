// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

/** Shared by the placed blocks that face a way (wall signs, ladders, furnaces): data 2 north, 3 south, 4 west, 5 east. */
abstract class Directional extends MaterialData {
    Directional(Material type) { super(type); }

    public void setFacingDirection(BlockFace face) {
        switch (face) {
            case NORTH: setData((byte) 2); break;
            case SOUTH: setData((byte) 3); break;
            case WEST: setData((byte) 4); break;
            default: setData((byte) 5); break;
        }
    }
}
