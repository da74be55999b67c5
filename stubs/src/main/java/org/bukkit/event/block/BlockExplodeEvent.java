// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private float yield;
    private boolean cancelled;

    public BlockExplodeEvent(Block block, List<Block> blocks, float yield) {
        super(block);
        // A null block list becomes an empty list here, while Bukkit stores the argument as given.
        this.blocks = blocks == null ? new ArrayList<Block>() : blocks;
        this.yield = yield;
    }

    public List<Block> blockList() { return blocks; }

    public float getYield() { return yield; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
