// Stand-in for the Paper server API (not the real one): runs tasks on the main thread at their tick, or
// off it. tick() is the server's heartbeat: the console calls it 20 times a second, tests by hand.
// A task due at the current tick when it is scheduled runs at the next tick, as runTask does.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, 0); }

    /** Runs after delay ticks, then every period ticks when period is above 0. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(0, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = new BukkitTask(plugin, task, currentTick, 0);
        Thread thread = new Thread(() -> { if (!t.isCancelled()) task.run(); }, plugin.getName() + " async");
        thread.setDaemon(true);
        thread.start();
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> { if (t.getOwner() == plugin) t.cancel(); });
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public void tick() {
        currentTick++;
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.isCancelled() || t.due > currentTick) continue;
            try {
                t.task.run();
            } catch (RuntimeException e) {
                Bukkit.getServer().report("Task of " + t.getOwner().getName() + " generated an exception", e);
            }
            if (t.period > 0) t.due += t.period; else t.cancel();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
