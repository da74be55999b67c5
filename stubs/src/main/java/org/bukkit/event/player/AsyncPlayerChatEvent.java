// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private String message;
    private String format = "<%1$s> %2$s";
    private final Set<Player> recipients;
    private boolean cancelled;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> recipients) {
        super(who, async);
        this.message = message;
        this.recipients = recipients;
    }

    public String getMessage() { return message; }

    public String getFormat() { return format; }

    /**
     * Stores any format unchecked; Bukkit test-formats it first and throws on a bad one.
     */
    public void setFormat(String format) { this.format = format; }

    public Set<Player> getRecipients() { return recipients; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
