// Stand-in for the Bukkit API, not the real one.
package org.bukkit.event;

/** Handlers are called in this order. */
public enum EventPriority {
	NORMAL, MONITOR
}
