// Stand-in for the Bukkit API, not the real one.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
	private Server server;
	private String name;
	private File dataFolder;
	private URLClassLoader loader;
	private FileConfiguration config;
	private boolean enabled;

	/** Called by the server that loaded the plug-in from its jar. */
	public final void init(Server server, String name, File dataFolder, URLClassLoader loader) {
		this.server = server;
		this.name = name;
		this.dataFolder = dataFolder;
		this.loader = loader;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	/** Enabling reads config.yml anew when it is next asked for. */
	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				config = null;
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	public Server getServer() {
		return server;
	}

	public String getName() {
		return name;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	/** The data folder's config.yml, with the jar's config.yml as its defaults. */
	public FileConfiguration getConfig() {
		if (config == null) {
			try (InputStream defaults = loader.findResource("config.yml").openStream()) {
				config = new FileConfiguration(new File(dataFolder, "config.yml"), defaults);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return config;
	}

	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (!file.exists()) {
			try (InputStream defaults = loader.findResource("config.yml").openStream()) {
				dataFolder.mkdirs();
				Files.copy(defaults, file.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
