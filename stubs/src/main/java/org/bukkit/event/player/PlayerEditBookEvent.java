// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private final BookMeta newBookMeta;
    private boolean cancelled;

    public PlayerEditBookEvent(Player who, BookMeta newBookMeta) {
        super(who);
        this.newBookMeta = newBookMeta;
    }

    /**
     * Returns the stored meta itself; Bukkit returns a clone.
     */
    public BookMeta getNewBookMeta() { return newBookMeta; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
