// Stand-in for the Bukkit API, not the real one.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

public class PlayerChatEvent extends PlayerEvent {
	private final Set<Player> recipients;
	/**
	 * Message is final here; Bukkit's event has setMessage.
	 */
	private final String message;

	public PlayerChatEvent(Player player, String message, Set<Player> recipients) {
		super(player);
		this.message = message;
		this.recipients = recipients;
	}

	public String getMessage() {
		return message;
	}

	public Set<Player> getRecipients() {
		return recipients;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}
}
