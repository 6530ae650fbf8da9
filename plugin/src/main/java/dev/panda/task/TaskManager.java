/*
 * Schedules runnables on the Bukkit scheduler with one plugin as their owner. Delays and periods
 * are in server ticks. When the scheduler throws IllegalStateException, the async helpers fall
 * back to scheduling the same task on the main thread. On IllegalArgumentException they print the
 * stack trace and schedule nothing.
 */
package dev.panda.task;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class TaskManager {

    private final JavaPlugin plugin;

    public TaskManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void run(Runnable runnable) {
        this.plugin.getServer().getScheduler().runTask(this.plugin, runnable);
    }

    public void runTimer(Runnable runnable, long delay, long period) {
        this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, runnable, delay, period);
    }

    public void runTimer(BukkitRunnable runnable, long delay, long period) {
        // A BukkitRunnable is scheduled through itself, so it can later call cancel() on its own
        // task.
        runnable.runTaskTimer(this.plugin, delay, period);
    }

    public void runTimerAsync(Runnable runnable, long delay, long period) {
        this.plugin.getServer().getScheduler().runTaskTimerAsynchronously(this.plugin, runnable, delay, period);
    }

    public void runTimerAsync(BukkitRunnable runnable, long delay, long period) {
        runnable.runTaskTimerAsynchronously(this.plugin, delay, period);
    }

    public void runLater(Runnable runnable, long delay) {
        this.plugin.getServer().getScheduler().runTaskLater(this.plugin, runnable, delay);
    }

    public void runLaterAsync(Runnable runnable, long delay) {
        try {
            this.plugin.getServer().getScheduler().runTaskLaterAsynchronously(this.plugin, runnable, delay);
        } catch (IllegalStateException ignored) {
            // The delay is kept, so the task still runs after the same wait, only on the main
            // thread.
            this.plugin.getServer().getScheduler().runTaskLater(this.plugin, runnable, delay);
        } catch (IllegalArgumentException argumentException) {
            argumentException.printStackTrace();
        }
    }

    /**
     * time is in seconds at 20 ticks per second, so a time of 3 gives a 60-tick first delay and a
     * 60-tick period.
     */
    public void runTaskTimerAsynchronously(Runnable runnable, int time) {
        try {
            // The 20L literal makes the product a long, so a large int time does not overflow
            // before widening.
            this.plugin.getServer().getScheduler().runTaskTimerAsynchronously(this.plugin, runnable, 20L * time, 20L * time);
        } catch (IllegalStateException ignored) {
            this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, runnable, 20L * time, 20L * time);
        } catch (IllegalArgumentException argumentException) {
            argumentException.printStackTrace();
        }
    }

    public void runAsync(Runnable runnable) {
        try {
            this.plugin.getServer().getScheduler().runTaskAsynchronously(this.plugin, runnable);
        } catch (IllegalStateException ignored) {
            this.plugin.getServer().getScheduler().runTask(this.plugin, runnable);
        } catch (IllegalArgumentException argumentException) {
            argumentException.printStackTrace();
        }
    }
}
