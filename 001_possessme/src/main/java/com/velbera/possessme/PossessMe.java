/*
 * Loads three feature flags from config.yml into static fields that the listener checks during
 * events, registers that listener, and on shutdown releases every recorded possession and stops
 * the shared sync task.
 */
package com.velbera.possessme;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PossessMe extends JavaPlugin {
	public static Boolean shownotice = true;
	public static Boolean pCommands = true;
	public static Boolean pChat = true;

	@Override
	public void onEnable() {
		getServer().getPluginManager().registerEvents(new PossessMeListener(this), this);
		
		// The default config is written only when the file is absent, so an edited file is kept
		// across restarts and reloads.
		File conf = new File(getDataFolder(), "config.yml");

		if (!conf.exists()) {
			saveDefaultConfig();
		}

		shownotice = getConfig().getBoolean("show-possession-notice");
		pCommands = getConfig().getBoolean("possess-commands");
		pChat = getConfig().getBoolean("possess-chat");
	}
	@Override
	public void onDisable() {
		// The task stays null until a first possession starts, so with no task there is nothing to
		// release.
		if (PossessMeListener.task != null) {
			//Iterate over a copy, unpossess removes entries from possessList
			for (Map.Entry<String, String> entry : new HashMap<String, String>(PossessMeListener.possessList).entrySet()) {
				Player Controller = Bukkit.getServer().getPlayer(entry.getKey());
				Player Slave = Bukkit.getServer().getPlayer(entry.getValue());
				
				PossessMeListener.unpossess(Slave, Controller);
				
				
			}
			PossessMeListener.task.cancel();
		}
		
	}

}
