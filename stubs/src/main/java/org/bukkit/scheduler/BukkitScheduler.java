// Stand-in for the Bukkit server API: counts ticks and runs each task when its tick comes. Time
// stands still until tick() is called; asynchronous tasks run at once on their own thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;
    private long currentTick;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    // A delay below one tick still waits for the next tick.
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task, plugin.getName() + " async task");
        thread.setDaemon(true);
        thread.start();
        return new BukkitTask(nextId++, plugin, task, currentTick, 0);
    }

    public void cancelTask(int taskId) {
        tasks.removeIf(task -> task.getTaskId() == taskId);
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            // A task cancelled by one that ran earlier in this tick is skipped.
            if (task.nextRun > currentTick || !tasks.contains(task)) continue;
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.task.run();
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " for " + task.owner.getName() + " generated an exception", e);
            }
        }
    }
}
