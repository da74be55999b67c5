// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

}
