// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Sign extends Directional {
    public Sign(Material type) { super(type); }

    /** A standing sign takes one of 16 turns (0 south, 4 west, 8 north, 12 east); a wall sign the wall's face. */
    @Override
    public void setFacingDirection(BlockFace face) {
        if (getItemType() == Material.WALL_SIGN) { super.setFacingDirection(face); return; }
        switch (face) {
            case SOUTH: setData((byte) 0); break;
            case WEST: setData((byte) 4); break;
            case NORTH: setData((byte) 8); break;
            default: setData((byte) 12); break;
        }
    }
}
