// Stand-in for the Bukkit API, not the real one.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs its tasks on the server's ticks, in the server's own thread. */
public class BukkitScheduler {
	private final List<BukkitTask> tasks = new ArrayList<>();
	private long tick;

	public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
		BukkitTask scheduled = new BukkitTask(plugin, task, tick + delay, period);
		tasks.add(scheduled);
		return scheduled;
	}

	public void cancelTasks(JavaPlugin plugin) {
		for (BukkitTask task : tasks) {
			if (task.plugin == plugin) {
				task.cancel();
			}
		}
	}

	/** One server tick: each task that is due runs, and is due again a period later. */
	public void tick() {
		tick++;
		tasks.removeIf(task -> task.cancelled);
		for (BukkitTask task : new ArrayList<>(tasks)) {
			if (!task.cancelled && task.due <= tick) {
				task.due += task.period;
				try {
					task.task.run();
				} catch (RuntimeException e) {
					Bukkit.getServer().print("Task of " + task.plugin.getName() + " threw " + e);
					e.printStackTrace();
				}
			}
		}
	}
}
