// Stand-in for the Bukkit API, not the real one.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
	final JavaPlugin plugin;
	final Runnable task;
	final long period;
	long due;
	boolean cancelled;

	BukkitTask(JavaPlugin plugin, Runnable task, long due, long period) {
		this.plugin = plugin;
		this.task = task;
		this.due = due;
		this.period = period;
	}

	public void cancel() {
		cancelled = true;
	}
}
