// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.block;

import org.bukkit.World;

/**
 * Reads stored lines when built; setLine changes reach the world only through update.
 */
public class Sign extends BlockState {
    private final String[] lines = new String[] {"", "", "", ""};

    public Sign(Block block) {
        super(block);
        World.Cell c = block.getWorld().cell(block.getX(), block.getY(), block.getZ(), false);
        if (c != null && c.lines != null) System.arraycopy(c.lines, 0, lines, 0, 4);
    }

    public void setLine(int i, String line) { lines[i] = line == null ? "" : line; }
    @Override
    public boolean update(boolean force, boolean physics) {
        if (!super.update(force, physics)) return false;
        block.getWorld().cell(block.getX(), block.getY(), block.getZ(), true).lines = lines.clone();
        return true;
    }
}
