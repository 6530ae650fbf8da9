// Stand-in for the server's scheduler. Tasks wait a number of ticks and run in tick(), one server tick; the
// "asynchronous" ones run there too, on the calling thread. A periodic task repeats until cancelled.
package org.bukkit.craftbukkit.scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler {

    private final Logger logger;
    private final List<CraftTask> tasks = new ArrayList<CraftTask>();
    private int currentTick;
    private int nextId = 1;

    public CraftScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1L);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    @Override
    public void cancelTask(int taskId) {
        for (CraftTask task : new ArrayList<CraftTask>(this.tasks)) {
            if (task.id == taskId) {
                task.cancel();
            }
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (CraftTask task : new ArrayList<CraftTask>(this.tasks)) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    public List<BukkitTask> getPendingTasks() {
        return new ArrayList<BukkitTask>(this.tasks);
    }

    public int getCurrentTick() {
        return this.currentTick;
    }

    // A task added while this tick runs waits at least for the next tick.
    public void tick() {
        this.currentTick++;
        List<CraftTask> due = new ArrayList<CraftTask>();
        for (CraftTask task : this.tasks) {
            if (task.nextRun <= this.currentTick) {
                due.add(task);
            }
        }
        Collections.sort(due, new Comparator<CraftTask>() {
            @Override
            public int compare(CraftTask first, CraftTask second) {
                return first.nextRun != second.nextRun
                        ? Long.compare(first.nextRun, second.nextRun) : Integer.compare(first.id, second.id);
            }
        });
        for (CraftTask task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable throwable) {
                this.logger.log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getDescription().getFullName()
                        + " generated an exception", throwable);
            }
            if (task.period > 0L && !task.cancelled) {
                task.nextRun = this.currentTick + task.period;
            } else {
                this.tasks.remove(task);
            }
        }
    }

    /**
     * Accepts a null plug-in, a null task or a disabled plug-in, which the server's scheduler
     * rejects with an exception when the task is scheduled.
     */
    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (delay < 0L) {
            delay = 0L;
        }
        if (period == 0L) {
            period = 1L;
        } else if (period < -1L) {
            period = -1L;
        }
        CraftTask task = new CraftTask(plugin, runnable, this.nextId++, sync, this.currentTick + delay, period);
        this.tasks.add(task);
        return task;
    }

    private final class CraftTask implements BukkitTask {

        private final Plugin owner;
        private final Runnable runnable;
        private final int id;
        private final boolean sync;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private CraftTask(Plugin owner, Runnable runnable, int id, boolean sync, long nextRun, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.id = id;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return this.id;
        }

        @Override
        public Plugin getOwner() {
            return this.owner;
        }

        @Override
        public boolean isSync() {
            return this.sync;
        }

        @Override
        public void cancel() {
            this.cancelled = true;
            CraftScheduler.this.tasks.remove(this);
        }
    }
}
