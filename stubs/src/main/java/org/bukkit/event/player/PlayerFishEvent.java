// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    /**
     * Unlike Bukkit, the hook is a plain Projectile and no caught entity is kept.
     */
    private final Projectile hook;
    private final State state;
    private boolean cancelled;

    public PlayerFishEvent(Player who, Projectile hook, State state) {
        super(who);
        this.hook = hook;
        this.state = state;
    }

    public Projectile getHook() { return hook; }

    public State getState() { return state; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public enum State {
        FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT
    }
}
