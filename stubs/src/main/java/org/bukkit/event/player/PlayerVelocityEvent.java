// Stand-in for the Bukkit API, not the real one.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerVelocityEvent extends PlayerEvent {
	public PlayerVelocityEvent(Player player) {
		super(player);
	}
}
