// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Bukkit's version extends EntityTeleportEvent; this one extends EntityEvent directly.
 */
public class EntityPortalEvent extends EntityEvent implements Cancellable {
    private final Location from;
    private Location to;
    private boolean cancelled;

    public EntityPortalEvent(Entity entity, Location from, Location to) {
        super(entity);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() { return from; }

    public Location getTo() { return to; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
