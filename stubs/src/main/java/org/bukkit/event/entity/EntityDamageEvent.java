// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, double damage) {
        super(damagee);
        this.damage = damage;
    }

    public double getDamage() { return damage; }

    public void setDamage(double damage) { this.damage = damage; }

    /**
     * Equals getDamage here, while Bukkit's adds armour and other modifiers to the base damage.
     */
    public double getFinalDamage() { return damage; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
