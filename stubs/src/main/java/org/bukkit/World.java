// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A flat world: bedrock at y 0, stone up to GROUND - 1, grass at GROUND, air above, where nothing was set. */
public class World {
    /**
     * Imitates a Bukkit world as a sparse map of changed cells over fixed flat ground, with its
     * own entity list (players come from the server), time and game rules. Blocks, explosions and
     * drops all read and write these cells.
     */
    public static final int GROUND = 64;

    /** What a set block holds: its type, data byte, and a chest's inventory or a sign's lines. */
    public static final class Cell {
        public Material type;
        public byte data;
        public Inventory inventory;
        public String[] lines;

        Cell(Material type, byte data) { this.type = type; this.data = data; }
    }

    private final Server server;
    private final String name;
    private final Map<Long, Cell> cells = new HashMap<Long, Cell>();
    private final List<Entity> entities = new ArrayList<Entity>();
    private final Map<String, String> rules = new HashMap<String, String>();
    private Location spawn;
    private long time = 1000L;
    private boolean storm, thundering;
    private int weatherDuration;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
        this.spawn = new Location(this, 0.5, GROUND + 1, 0.5);
        rules.put("keepInventory", "false");
    }

    public String getName() { return name; }
    public Server getServer() { return server; }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** The cell at a position, made from the flat ground when create is set and nothing was set there. */
    public Cell cell(int x, int y, int z, boolean create) {
        Cell c = cells.get(key(x, y, z));
        if (c == null && create) {
            c = new Cell(ground(y), (byte) 0);
            cells.put(key(x, y, z), c);
        }
        return c;
    }

    private static Material ground(int y) {
        if (y == 0) return Material.BEDROCK;
        if (y > 0 && y < GROUND) return Material.STONE;
        return y == GROUND ? Material.GRASS : Material.AIR;
    }

    public Material typeAt(int x, int y, int z) { Cell c = cell(x, y, z, false); return c == null ? ground(y) : c.type; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = 255; y > 0; y--) if (typeAt(x, y, z) != Material.AIR) return y;
        return 0;
    }
    public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }

    public Chunk getChunkAt(int cx, int cz) { return new Chunk(this, cx, cz); }
    /**
     * Reports every chunk as loaded.
     */
    public boolean isChunkLoaded(int cx, int cz) { return true; }

    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean setSpawnLocation(int x, int y, int z) { spawn = new Location(this, x, y, z); return true; }

    public long getTime() { return time; }
    public void setTime(long t) { time = ((t % 24000L) + 24000L) % 24000L; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean s) { storm = s; }
    public void setThundering(boolean t) { thundering = t; }
    public void setWeatherDuration(int d) { weatherDuration = d; }
    public boolean setGameRuleValue(String rule, String value) { rules.put(rule, value); return true; }
    public String getGameRuleValue(String rule) { return rules.get(rule); }

    public List<Entity> getEntities() { prune(); return new ArrayList<Entity>(entities); }
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<Player>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }
    @SuppressWarnings("unchecked")
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<T>();
        for (Entity e : getEntities()) if (cls.isInstance(e)) out.add((T) e);
        return out;
    }
    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<Entity>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy && Math.abs(l.getZ() - at.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    private void prune() {
        for (int i = entities.size() - 1; i >= 0; i--) if (entities.get(i).isDead()) entities.remove(i);
    }

    /** Adds an entity the server made (players are listed by the server, not here). */
    public <T extends Entity> T add(T e) { if (!(e instanceof Player)) entities.add(e); return e; }

    public <T extends Entity> T spawn(Location at, Class<T> cls) {
        try {
            return add(cls.getConstructor(Location.class).newInstance(at.clone()));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot spawn " + cls.getSimpleName(), ex);
        }
    }
    public Entity spawnEntity(Location at, EntityType type) { return add(Entity.create(at.clone(), type)); }
    public Item dropItem(Location at, ItemStack item) { return add(new Item(at.clone(), item.clone())); }
    /**
     * Drops at the exact point given, without the random scatter Bukkit adds.
     */
    public Item dropItemNaturally(Location at, ItemStack item) { return dropItem(at, item); }

    /**
     * Particles and lightning effects do nothing here.
     */
    public void spawnParticle(Particle p, Location at, int count, double ox, double oy, double oz, double extra) { }
    public void strikeLightningEffect(Location at) { }

    public boolean createExplosion(Location at, float power, boolean fire) {
        return createExplosion(at.getX(), at.getY(), at.getZ(), power, fire, true);
    }

    /** Blocks within the power's radius are listed in the explode event; what stays listed breaks and drops, living entities nearby are hurt. */
    public boolean createExplosion(double x, double y, double z, float power, boolean fire, boolean breakBlocks) {
        Location at = new Location(this, x, y, z);
        List<Block> list = new ArrayList<Block>();
        // Every non-air, non-bedrock block in the sphere is taken regardless of blast resistance,
        // and the fire argument is never used. Entity damage follows this fixed formula rather
        // than the game's.
        int r = (int) Math.ceil(power);
        if (breakBlocks && power > 0) {
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                Block b = getBlockAt((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz);
                Material t = b.getType();
                if (t == Material.AIR || t == Material.BEDROCK || dx * dx + dy * dy + dz * dz > power * power) continue;
                list.add(b);
            }
        }
        EntityExplodeEvent ev = new EntityExplodeEvent(null, at, list, 1F);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        for (Block b : new ArrayList<Block>(ev.blockList())) b.breakNaturally();
        if (power > 0) {
            for (Entity e : getEntitiesAndPlayers()) {
                if (!(e instanceof LivingEntity) || e.isDead()) continue;
                double d = e.getLocation().distance(at);
                if (d <= power * 2) ((LivingEntity) e).damage((power * 2 - d) * 2 + 1);
            }
        }
        return true;
    }

    public List<Entity> getEntitiesAndPlayers() {
        List<Entity> out = getEntities();
        out.addAll(getPlayers());
        return out;
    }

}
