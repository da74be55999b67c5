// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;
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

    public MaterialData getData() { return data; }
    public void setData(MaterialData data) { this.data = data; }
    public boolean update() { return update(false, true); }
    public boolean update(boolean force, boolean physics) {
        if (block.getType() != type) {
            if (!force) return false;
            block.setType(type);
        }
        block.setData(data.getData());
        return true;
    }
}
