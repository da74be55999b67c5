// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    long next;
    boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long next, long period) { this.id = id; this.owner = owner; this.task = task; this.next = next; this.period = period; }

    /** What the task runs (the stand-in's own accessor). */
    public Runnable runnable() { return task; }
    public void cancel() { cancelled = true; }
}
