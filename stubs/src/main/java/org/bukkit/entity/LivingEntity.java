// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity implements ProjectileSource {
    private double health = 20D, maxHealth = 20D;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<PotionEffectType, PotionEffect>();
    private boolean gliding;
    private Player killer;

    public LivingEntity(Location at, EntityType type) { super(at, type); }

    public double getHealth() { return health; }
    public double getMaxHealth() { return maxHealth; }

    /** Health must lie between 0 and the maximum; reaching 0 kills. */
    public void setHealth(double h) {
        if (h < 0 || h > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", was " + h);
        health = h;
        if (h <= 0 && !isDead()) die();
    }

    public void damage(double amount) {
        // No EntityDamageEvent is fired for plain damage in this stub, unlike Bukkit, where
        // listeners can change or cancel it.
        if (isDead()) return;
        health = Math.max(0D, health - amount);
        if (health <= 0) die();
    }

    /** Damage from another entity fires EntityDamageByEntityEvent first; the event's final damage is what is dealt. */
    public void damage(double amount, Entity source) {
        EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(source, this, amount);
        getServer().getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        Player by = source instanceof Player ? (Player) source : null;
        if (source instanceof Projectile && ((Projectile) source).getShooter() instanceof Player) by = (Player) ((Projectile) source).getShooter();
        if (by != null) killer = by;
        damage(ev.getFinalDamage());
    }

    public Player getKiller() { return killer; }
    protected void setKiller(Player p) { killer = p; }

    /** Dying fires EntityDeathEvent and drops what stays listed. */
    protected void die() {
        setDead(true);
        // The drop list starts empty here, unlike Bukkit, which fills it with the entity's normal
        // loot before firing the event.
        EntityDeathEvent ev = new EntityDeathEvent(this, new ArrayList<ItemStack>());
        getServer().getPluginManager().callEvent(ev);
        for (ItemStack i : ev.getDrops()) getWorld().dropItemNaturally(getLocation(), i);
    }

    public Location getEyeLocation() { Location l = getLocation(); l.setY(l.getY() + 1.62); return l; }

    /** The first block that is not air along the line of sight, or the last one in range. */
    public Block getTargetBlock(HashSet<Byte> transparent, int range) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        Block last = eye.getBlock();
        for (int i = 0; i < range * 20; i++) {
            eye.add(step);
            last = eye.getBlock();
            if (last.getType() != Material.AIR) return last;
        }
        return last;
    }

    public boolean addPotionEffect(PotionEffect e, boolean force) {
        PotionEffect old = effects.get(e.getType());
        // A weaker or equal new effect replaces the old one here without force, unlike Bukkit,
        // which refuses any effect of a type already active unless force is true.
        if (old != null && !force && old.getAmplifier() > e.getAmplifier()) return false;
        effects.put(e.getType(), e);
        return true;
    }
    public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    public void removePotionEffect(PotionEffectType t) { effects.remove(t); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<PotionEffect>(effects.values()); }

    /** One server tick: effects run down. */
    public void tick() {
        List<PotionEffectType> gone = new ArrayList<PotionEffectType>();
        for (Map.Entry<PotionEffectType, PotionEffect> en : effects.entrySet()) {
            PotionEffect e = en.getValue();
            if (e.getDuration() <= 1) gone.add(en.getKey());
            else en.setValue(new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier()));
        }
        for (PotionEffectType t : gone) effects.remove(t);
    }

    public boolean isGliding() { return gliding; }
    public void setGliding(boolean g) { gliding = g; }
}
