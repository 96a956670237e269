// Stand-in for the Bukkit API, not the real one.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class EntityDeathEvent extends Event {
	private final Player entity;
	private int droppedExp;

	/**
	 * Takes only a Player; Bukkit's takes any LivingEntity.
	 */
	public EntityDeathEvent(Player entity, int droppedExp) {
		this.entity = entity;
		this.droppedExp = droppedExp;
	}

	public Player getEntity() {
		return entity;
	}

	public int getDroppedExp() {
		return droppedExp;
	}

	public void setDroppedExp(int droppedExp) {
		this.droppedExp = droppedExp;
	}
}
