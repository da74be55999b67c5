// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.material.MaterialData;

/** A copy of a block's type and data; update() writes it back. */
public class BlockState {
    protected final Block block;
    private Material type;
    private MaterialData data;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
        this.data = MaterialData.of(type, block.getData());
    }

    public Block getBlock() { return block; }
    public World getWorld() { return block.getWorld(); }
    public Location getLocation() { return block.getLocation(); }
    public int getX() { return block.getX(); }
    public int getY() { return block.getY(); }
    public int getZ() { return block.getZ(); }
    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; this.data = MaterialData.of(type, (byte) 0); }
    public MaterialData getData() { return data; }
    public void setData(MaterialData data) { this.data = data; }
    public boolean update() { return update(false, true); }
    public boolean update(boolean force) { return update(force, true); }
    public boolean update(boolean force, boolean physics) {
        if (block.getType() != type) {
            if (!force) return false;
            block.setType(type);
        }
        block.setData(data.getData());
        return true;
    }
}
