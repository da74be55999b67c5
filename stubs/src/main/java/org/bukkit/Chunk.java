// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

/**
 * Scans all of the world's entities and players, keeping those whose block x and z, shifted right
 * by four, match.
 */
public class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    public int getX() { return x; }
    public int getZ() { return z; }
    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<Entity>();
        for (Entity e : world.getEntitiesAndPlayers()) {
            if (e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z) out.add(e);
        }
        return out.toArray(new Entity[0]);
    }
    @Override
    public boolean equals(Object o) { return o instanceof Chunk && ((Chunk) o).world == world && ((Chunk) o).x == x && ((Chunk) o).z == z; }
    @Override
    public int hashCode() { return x * 31 + z; }
}
