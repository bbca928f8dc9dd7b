// Stand-in for the Bukkit server API: a scheduled task and the tick it runs next.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
    private final int taskId;
    final JavaPlugin owner;
    final Runnable task;
    // A period of 0 or less runs the task once.
    final long period;
    long nextRun;

    BukkitTask(int taskId, JavaPlugin owner, Runnable task, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }
}
