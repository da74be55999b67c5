// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** A position in a world; its type and data live in the world. */
public class Block {
    /**
     * Imitates a Bukkit block as a coordinate handle whose type, data, inventory and sign lines
     * live in World cells. Breaking one drops items and leaves air.
     */
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) {
        World.Cell c = world.cell(x, y, z, true);
        c.type = type; c.data = 0; c.inventory = null; c.lines = null;
    }
    public byte getData() { World.Cell c = world.cell(x, y, z, false); return c == null ? 0 : c.data; }
    public void setData(byte data) { world.cell(x, y, z, true).data = data; }
    public boolean isLiquid() {
        Material t = getType();
        return t == Material.WATER || t == Material.STATIONARY_WATER || t == Material.LAVA || t == Material.STATIONARY_LAVA;
    }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace f) { return getRelative(f.getModX(), f.getModY(), f.getModZ()); }

    public BlockState getState() {
        Material t = getType();
        if (t == Material.CHEST) return new Chest(this);
        if (t == Material.SIGN_POST || t == Material.WALL_SIGN) return new Sign(this);
        return new BlockState(this);
    }

    /** What breaking this block drops: the block itself as an item (crops give wheat, ores their gem), plus a container's contents. */
    public Collection<ItemStack> getDrops() {
        List<ItemStack> out = new ArrayList<ItemStack>();
        ItemStack drop = dropOf(getType(), getData());
        if (drop != null) out.add(drop);
        World.Cell c = world.cell(x, y, z, false);
        if (c != null && c.inventory != null) for (ItemStack i : c.inventory.getContents()) if (i != null) out.add(i);
        return out;
    }
    /** What a block of this type drops as the game gives it: ores their gem, crops their harvest, stone cobble; air and liquids nothing. */
    private static ItemStack dropOf(Material t, byte data) {
        // Counts are fixed where the game rolls them: lapis, redstone and melons always drop the
        // set number given here.
        switch (t) {
            case AIR: case WATER: case STATIONARY_WATER: case LAVA: case STATIONARY_LAVA: case FIRE: case PORTAL: case BEDROCK: return null;
            case STONE: return new ItemStack(Material.COBBLESTONE, 1);
            case GRASS: case SOIL: case MYCEL: return new ItemStack(Material.DIRT, 1);
            case COAL_ORE: return new ItemStack(Material.COAL, 1);
            case DIAMOND_ORE: return new ItemStack(Material.DIAMOND, 1);
            case EMERALD_ORE: return new ItemStack(Material.EMERALD, 1);
            case QUARTZ_ORE: return new ItemStack(Material.QUARTZ, 1);
            case REDSTONE_ORE: case GLOWING_REDSTONE_ORE: return new ItemStack(Material.REDSTONE, 4);
            case LAPIS_ORE: return new ItemStack(Material.INK_SACK, 4, (short) 4);
            case CROPS: return data >= 7 ? new ItemStack(Material.WHEAT, 1) : new ItemStack(Material.SEEDS, 1);
            case CARROT: return new ItemStack(Material.CARROT_ITEM, 1);
            case POTATO: return new ItemStack(Material.POTATO_ITEM, 1);
            case NETHER_WARTS: return new ItemStack(Material.NETHER_STALK, 1);
            case MELON_BLOCK: return new ItemStack(Material.MELON, 3);
            case SUGAR_CANE_BLOCK: return new ItemStack(Material.SUGAR_CANE, 1);
            case WOODEN_DOOR: return (data & 0x8) != 0 ? null : new ItemStack(Material.WOOD_DOOR, 1);
            case SIGN_POST: case WALL_SIGN: return new ItemStack(Material.SIGN, 1);
            case LOG: case LOG_2: case WOOL: case WOOD: return new ItemStack(t, 1, (short) (data & 3));
            default: return t.isBlock() ? new ItemStack(t, 1) : null;
        }
    }

    public boolean breakNaturally() {
        if (getType() == Material.AIR) return false;
        Location at = getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack i : getDrops()) world.dropItemNaturally(at, i);
        setType(Material.AIR);
        return true;
    }
    /**
     * The tool is ignored, so drops never depend on it, unlike Bukkit.
     */
    public boolean breakNaturally(ItemStack tool) { return breakNaturally(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block && ((Block) o).world == world && ((Block) o).x == x && ((Block) o).y == y && ((Block) o).z == z;
    }
    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
