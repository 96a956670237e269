// Stand-in for the Bukkit API and a Minecraft server, not the real ones.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads one plug-in through the plugin.yml of its jar, and lets typed console lines act as players (see
 * the README). Every message a player receives is printed as "[NAME] text".
 */
public class Server {
	private static final Location SPAWN = new Location(0, 64, 0);

	private final File pluginsFolder;
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Set<String> commands = new HashSet<>();
	private final Map<String, String> permissionDefaults = new HashMap<>();
	private final StringBuilder output = new StringBuilder();
	private JavaPlugin plugin;

	/** Plug-ins get their data folders in pluginsFolder. */
	public Server(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
		// Each new Server overwrites the static one, so a test can build several in turn; Bukkit's
		// own setServer throws once a server is already set.
		Bukkit.server = this;
	}

	/** Loads the plug-in jar given, then runs the lines of standard input until "stop" or its end. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("plugins"));
		System.out.print(server.load(new File(args[0])));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		do {
			line = Objects.requireNonNullElse(in.readLine(), "stop");
			System.out.print(server.line(line));
		} while (!line.equals("stop"));
	}

	/** Loads a plug-in jar (or classes folder) through its plugin.yml and enables it; returns what it printed. */
	@SuppressWarnings("unchecked")
	public String load(File jar) throws IOException, ReflectiveOperationException {
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		((Map<String, Map<String, Object>>) description.get("commands")).forEach((name, command) -> {
			commands.add(name);
			commands.addAll((List<String>) command.getOrDefault("aliases", List.of()));
		});
		((Map<String, Map<String, Object>>) description.get("permissions")).forEach((name, permission) ->
				permissionDefaults.put(name, String.valueOf(permission.get("default"))));
		String name = (String) description.get("name");
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
		plugin.init(this, name, new File(pluginsFolder, name), loader);
		pluginManager.enablePlugin(plugin);
		print("Enabled " + name + " " + description.get("version"));
		return flush();
	}

	/** Runs one console line; returns what it printed. */
	public String line(String line) {
		String[] words = line.trim().split(" +");
		Player player = players.get(words[0]);
		try {
			if (words[0].equals("join")) {
				List<String> granted = new ArrayList<>(List.of(words).subList(2, words.length));
				boolean op = granted.remove("op");
				// Joining only stores a new Player at spawn, replacing any player of the same
				// name, and fires no PlayerJoinEvent, unlike a Bukkit server, which fires one for
				// each join.
				players.put(words[1], new Player(words[1], op, granted, SPAWN));
				print(words[1] + " joined");
			} else if (words[0].equals("tick")) {
				for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
					scheduler.tick();
				}
			} else if (words[0].equals("stop")) {
				pluginManager.disablePlugin(plugin);
				print("Server stopped");
			} else if (player == null) {
				print(words[0] + " is not online");
			} else if (words[1].startsWith("/")) {
				String message = line.trim().substring(words[0].length()).trim();
				PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
				if (fire(event) && !commands.contains(words[1].substring(1))) {
					event.getPlayer().sendMessage("Unknown command");
				}
			} else {
				act(player, words);
			}
		} catch (RuntimeException e) {
			print("Could not run \"" + line + "\": " + e);
		}
		return flush();
	}

	private void act(Player player, String[] words) {
		String name = player.getName();
		PlayerInventory inventory = player.getInventory();
		switch (words[1]) {
			case "say" -> {
				String message = String.join(" ", List.of(words).subList(2, words.length));
				AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, message,
						new LinkedHashSet<>(players.values()));
				if (fire(chat)) {
					PlayerChatEvent event = new PlayerChatEvent(player, chat.getMessage(), chat.getRecipients());
					if (fire(event)) {
						for (Player recipient : event.getRecipients()) {
							recipient.sendMessage("<" + event.getPlayer().getName() + "> " + event.getMessage());
						}
					}
				}
			}
			case "move" -> {
				Location from = player.getLocation();
				player.teleport(new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
						Double.parseDouble(words[4])));
				if (!fire(new PlayerMoveEvent(player))) {
					player.teleport(from);
				}
			}
			case "pickup" -> {
				if (!player.getCanPickupItems()) {
					print(name + " can not pick up items");
					return;
				}
				int slot = inventory.firstEmpty();
				inventory.setItem(slot, new ItemStack(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1));
				if (!fire(new PlayerPickupItemEvent(player))) {
					inventory.setItem(slot, null);
				}
			}
			case "drop" -> {
				int slot = Integer.parseInt(words[2]);
				ItemStack item = inventory.getItem(slot);
				inventory.setItem(slot, null);
				if (!fire(new PlayerDropItemEvent(player))) {
					inventory.setItem(slot, item);
				}
			}
			case "hold" -> {
				int slot = Integer.parseInt(words[2]);
				if (fire(new PlayerItemHeldEvent(player, slot))) {
					inventory.setHeldItemSlot(slot);
				}
			}
			case "sneak", "unsneak" -> {
				boolean sneaking = words[1].equals("sneak");
				if (fire(new PlayerToggleSneakEvent(player, sneaking))) {
					player.setSneaking(sneaking);
				}
			}
			case "open" -> {
				Inventory chest = new Inventory("CHEST", 27);
				if (fire(new InventoryOpenEvent(player, chest))) {
					player.openInventory(chest);
				}
			}
			case "close" -> {
				fire(new InventoryCloseEvent(player, player.getOpenInventory()));
				player.closeInventory();
			}
			case "interact" -> {
				if (fire(new PlayerInteractEvent(player))) {
					print(name + " used a block");
				}
			}
			case "push" -> {
				if (fire(new PlayerVelocityEvent(player))) {
					print(name + " was knocked back");
				}
			}
			case "stats" -> {
				player.setHealth(Double.parseDouble(words[2]));
				player.setFoodLevel(Integer.parseInt(words[3]));
				player.setExp(Float.parseFloat(words[4]));
			}
			case "die" -> {
				player.setDead(true);
				EntityDeathEvent death = new EntityDeathEvent(player, Math.round(player.getExp() * 7));
				fire(death);
				print(name + " died and dropped " + death.getDroppedExp() + " exp");
			}
			case "respawn" -> {
				player.setDead(false);
				player.teleport(SPAWN);
				player.setHealth(20);
				player.setFoodLevel(20);
			}
			case "quit" -> {
				fire(new PlayerQuitEvent(player));
				players.remove(name);
				print(name + " left");
			}
			case "show" -> print(player.toString());
			default -> print("Unknown action " + words[1]);
		}
	}

	/** Calls the event's handlers; false, and printed, where one cancelled it. */
	private boolean fire(Event event) {
		pluginManager.callEvent(event);
		if (event.isCancelled()) {
			print(event.getEventName() + " cancelled");
		}
		return !event.isCancelled();
	}

	/** Prints a line to the console, without colour codes. */
	public void print(String text) {
		output.append(text.replaceAll("\u00a7.", "")).append('\n');
	}

	private String flush() {
		String printed = output.toString();
		output.setLength(0);
		return printed;
	}

	public Player getPlayer(String name) {
		return players.get(name);
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/** The default that the plug-in's plugin.yml gives a permission, "op" where it gives none. */
	public String getPermissionDefault(String permission) {
		return permissionDefaults.getOrDefault(permission, "op");
	}
}
