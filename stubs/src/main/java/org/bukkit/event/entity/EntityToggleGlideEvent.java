// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {
    private final boolean gliding;
    private boolean cancelled;

    public EntityToggleGlideEvent(LivingEntity who, boolean gliding) {
        super(who);
        this.gliding = gliding;
    }

    public boolean isGliding() { return gliding; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
