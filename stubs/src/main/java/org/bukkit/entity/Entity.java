// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final EntityType type;
    protected Location location;
    private Vector velocity = new Vector();
    private String customName;
    private boolean customNameVisible, dead, gravity = true;
    private int fireTicks;
    private float fallDistance;
    private final Set<String> tags = new HashSet<String>();

    public Entity(Location location, EntityType type) { this.location = location; this.type = type; }

    /** The entity a world spawns for a type. */
    public static Entity create(Location at, EntityType type) {
        switch (type) {
            case ARMOR_STAND: return new ArmorStand(at);
            case HORSE: return new Horse(at);
            case WOLF: return new Wolf(at);
            case DROPPED_ITEM: return new Item(at, null);
            case EXPERIENCE_ORB: return new ExperienceOrb(at);
            case ARROW: case ENDER_PEARL: case FISHING_HOOK: return new Projectile(at, type);
            default:
                if (type.hostile) return new Monster(at, type);
                return type.isAlive() ? new LivingEntity(at, type) : new Entity(at, type);
        }
    }

    protected void setUniqueId(UUID id) { uuid = id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Server getServer() { return getWorld().getServer(); }
    /**
     * Without a custom name this gives the enum constant, such as ZOMBIE, where Bukkit gives the
     * entity's display name, such as Zombie.
     */
    public String getName() { return customName != null ? customName : type.name(); }

    /**
     * This succeeds even for a dead entity in this stub; Bukkit refuses and returns false for a
     * dead entity or one carrying passengers.
     */
    public boolean teleport(Location to) { location = to.clone(); return true; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public boolean isOnGround() {
        return location.getWorld().typeAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01), location.getBlockZ()).isSolid();
    }
    /**
     * Always false in this stub, unlike Bukkit, which gives true while the entity rides another.
     */
    public boolean isInsideVehicle() { return false; }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean v) { customNameVisible = v; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean g) { gravity = g; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int t) { fireTicks = t; }
    public void setFallDistance(float d) { fallDistance = d; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }

    public void remove() { dead = true; }
    public boolean isDead() { return dead; }
    protected void setDead(boolean d) { dead = d; }
    public boolean isValid() { return !dead; }
}
