// Stand-in for the Paper server API (not the real one): a task that the scheduler runs once or every period ticks until cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final Plugin owner;
    final Runnable task;
    final long period;
    long due;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long due, long period) {
        this.owner = owner; this.task = task; this.due = due; this.period = period;
    }

    public Plugin getOwner() { return owner; }
    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
