// Stand-in for the Bukkit API, not the real one.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
	private final Set<Player> recipients;
	private String message;

	/**
	 * Unlike Bukkit's, no format and no async flag.
	 */
	public AsyncPlayerChatEvent(Player player, String message, Set<Player> recipients) {
		super(player);
		this.message = message;
		this.recipients = recipients;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Set<Player> getRecipients() {
		return recipients;
	}
}
