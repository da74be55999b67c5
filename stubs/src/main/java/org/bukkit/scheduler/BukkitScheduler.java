// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Tasks run only when the server ticks, in the order they were scheduled; delays and periods are in ticks. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<BukkitTask>();
    private long tick;
    private int ids;

    private synchronized BukkitTask add(Plugin p, Runnable r, long delay, long period) {
        BukkitTask t = new BukkitTask(++ids, p, r, tick + Math.max(1L, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, 0L, -1L); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, delay, -1L); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, Math.max(1L, period)); }
    /** Runs on the next tick, on the server's thread. */
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, 0L, -1L); }
    public synchronized List<BukkitTask> getPendingTasks() {
        List<BukkitTask> out = new ArrayList<BukkitTask>();
        for (BukkitTask t : tasks) if (!t.cancelled) out.add(t);
        return out;
    }

    /** One tick: every task that is due runs once, in scheduling order. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<BukkitTask>();
        synchronized (this) {
            tick++;
            for (BukkitTask t : tasks) if (!t.cancelled && t.next <= tick) due.add(t);
        }
        for (BukkitTask t : due) {
            if (t.cancelled || !t.owner.isEnabled()) continue;
            if (t.period > 0) t.next = tick + t.period; else t.cancelled = true;
            t.task.run();
        }
        synchronized (this) {
            for (int i = tasks.size() - 1; i >= 0; i--) if (tasks.get(i).cancelled) tasks.remove(i);
        }
    }
}
