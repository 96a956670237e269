package com.velbera.possessme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class PossessMeListener implements Listener {
	private PossessMe plugin;
	public PossessMeListener(PossessMe p) {
		this.plugin = p;
	}
	
	//Lists
	public static ConcurrentHashMap<String, String> possessList = new ConcurrentHashMap<String, String>(); //Controller name mapped to the name of the possessed slave
	public HashMap<String, Boolean> slaveDied = new HashMap<String, Boolean>(); //List of slaves that died while being controlled
	public static ConcurrentHashMap<String, String> possessListOp = new ConcurrentHashMap<String, String>(); //opposite of possessList
	public static HashMap<String, ItemStack[]> possessInv = new HashMap<String, ItemStack[]>(); //List of possessors and their respective inventories
	public static HashMap<String, Location> possessLoc = new HashMap<String, Location>(); //List of possessors and their locations
	public static BukkitTask task = null; //Task to sync exp, health, food and inventory from controller to slave

	
	@EventHandler
	 public void onPlayerDisconnect(PlayerQuitEvent event) {
		if(possessList.containsKey(event.getPlayer().getName())) { //Controller disconnect check
			Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
			unpossess(Slave, event.getPlayer());
		}
		else if(possessList.containsValue(event.getPlayer().getName())) { //Slave disconnect check
			Player Controller = Bukkit.getServer().getPlayer(possessListOp.get(event.getPlayer().getName()));
			unpossess(event.getPlayer(), Controller);
		}
	} 
	@EventHandler(priority = EventPriority.MONITOR)
	public void InventoryOpen(InventoryOpenEvent event) {
		if(possessList.containsKey(event.getPlayer().getName())) { //Check if the person opening the inventory is the controller
			Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
			Slave.openInventory(event.getInventory());
		}
	}
	@EventHandler(priority = EventPriority.MONITOR)
	public void InventoryClose(InventoryCloseEvent event) {
		if(possessList.containsKey(event.getPlayer().getName())) { //Check if the person who is closing is the Controller
			Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
			Player Controller = (Player) event.getPlayer();
			Slave.getInventory().setContents(Controller.getInventory().getContents());
			Slave.closeInventory();
		}
	}
	@EventHandler
	public void PlayerMove(PlayerMoveEvent event) {

		//Have the slave follow the controller when the controller moves, and keep the slave in place otherwise
		Player p = event.getPlayer();

		if(possessList.containsKey(p.getName())) {
			Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
			Slave.teleport(event.getPlayer().getLocation());
		}
		else if(possessList.containsValue(p.getName()) && !slaveDied.containsKey(p.getName())) {
			Player Controller = Bukkit.getServer().getPlayer(possessListOp.get(event.getPlayer().getName()));
			event.getPlayer().teleport(Controller.getLocation());
		}
	}
	
	@EventHandler
	public void PlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
		String cmd = event.getMessage();
		Player player = event.getPlayer();

		if(cmd.startsWith("/")) {
			cmd = cmd.substring(1);
		}
		List<String> arguments = new ArrayList<String>(Arrays.asList(cmd.split(" ")));

		if(arguments.size() > 0) {		
			if(arguments.get(0).matches("unpossess|unpossessme|possess|possessme|possessreload|possessmereload")){
				if(cmd.equals("possessreload") || cmd.equals("possessmereload")) {
					if(player.hasPermission("possessme.commands")){
						plugin.getServer().getPluginManager().disablePlugin(plugin);
						plugin.getServer().getPluginManager().enablePlugin(plugin);
						player.sendMessage(ChatColor.RED + "[PossessMe] " + ChatColor.GREEN + "Reloaded!");
					}
				}
				else if(cmd.equals("unpossess") || cmd.equals("unpossessme")){
					if(player.hasPermission("possessme.commands") && possessList.containsKey(player.getName())){
						Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
						unpossess(Slave,player);
					}
				}
				else if(arguments.get(0).matches("possess|possessme")) {
					if(player.hasPermission("possessme.commands")) { 
						//Check if the player can possess others
						if(arguments.size() == 1) {
							player.sendMessage(ChatColor.RED + "/possess PlayerName"); //All the user needs to possess is the slave's name
						}
						else if(arguments.size() == 2) {
							Player target = Bukkit.getServer().getPlayer(arguments.get(1)); //Get the slave via it's name

							if(target != null) { //Check if the slave is online
								if(target.hasPermission("possessme.cantbepossessed")) { //Can the slave be possessed?
									player.sendMessage(ChatColor.RED + "That Player can not be possessed!");
								} else { //Possess slave if possible
									Possession(target,event.getPlayer()); //Possession method to be called if all conditions are met
								}
							} else {
								player.sendMessage(ChatColor.RED + "That Player is not online!");
							}
						}
					}	
				}
			}
			else if(possessList.containsKey(event.getPlayer().getName()) && PossessMe.pCommands) {
				Player Slave = Bukkit.getServer().getPlayer(possessList.get(player.getName()));
				event.setPlayer(Slave);
			}			
		} else if(possessList.containsKey(event.getPlayer().getName()) && PossessMe.pCommands) { //If no command used
			Player Slave = Bukkit.getServer().getPlayer(possessList.get(player.getName()));
			event.setPlayer(Slave);
		}
	}
	@SuppressWarnings("deprecation")
	@EventHandler
	public void AsyncPlayerChat(AsyncPlayerChatEvent event) {
		if(PossessMe.pChat) {
			if(possessList.containsValue(event.getPlayer().getName())) {
				Player Controller = Bukkit.getServer().getPlayer(possessListOp.get(event.getPlayer().getName()));
				Player Slave = event.getPlayer();
				event.setMessage(ChatColor.YELLOW + "[WHISPER] " + ChatColor.RESET + event.getMessage());
				event.getRecipients().clear();
				event.getRecipients().add(Controller);
				event.getRecipients().add(Slave);
			}
		}
	}
	@EventHandler
	public void PlayerChat(PlayerChatEvent event) {
		if(possessList.containsKey(event.getPlayer().getName())) { //If controller chat, write as if you are the slave.
			Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
			event.setPlayer(Slave);
		}
	}
	@EventHandler(priority = EventPriority.MONITOR)
	public void PlayerItemHeld(PlayerItemHeldEvent event) {
		if(possessList.containsKey(event.getPlayer().getName())) { //Transfer the controller's held slot over to the slave
			Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
			Slave.getInventory().setHeldItemSlot(event.getNewSlot());
		}
	}
	@EventHandler
	public void PlayerDropItem(PlayerDropItemEvent event) {
		if(possessList.containsKey(event.getPlayer().getName())) { //Item being dropped by the controller
			Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
			Player Controller = event.getPlayer();
			Slave.getInventory().clear();
			Slave.getInventory().setContents(Controller.getInventory().getContents());
		}
		else if(possessList.containsValue(event.getPlayer().getName())) { //If it's the slave, he/she shouldn't be able to drop items
			event.setCancelled(true); //Cancel the event
		}
	}
	@EventHandler
	public void PlayerPickUp(PlayerPickupItemEvent event) {
		if(possessList.containsKey(event.getPlayer().getName())) { //Item picked up by the controller
			Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
			Player Controller = event.getPlayer();
			Slave.getInventory().setContents(Controller.getInventory().getContents());
		} else if(possessList.containsValue(event.getPlayer().getName())) { //If the slave picks up
			event.setCancelled(true);
		}
	}
	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event) { //If the slave interacts with the world
		if(possessList.containsValue(event.getPlayer().getName())) {
			event.setCancelled(true);
		}
	}
	@EventHandler
	public void PlayerToggleSneak(PlayerToggleSneakEvent event) { 
		if(possessList.containsKey(event.getPlayer().getName())) { //Transfer the controller's sneaking over to the slave
			Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
			if(event.isSneaking()) { 
				Slave.setSneaking(true);
			} else {
				Slave.setSneaking(false);
			}

		}
	}
	@EventHandler
	public void EntityDeath(EntityDeathEvent event) { //when slave dies
		if(event.getEntity() instanceof Player) {
			Player p = (Player) event.getEntity();
			if(possessList.containsValue(p.getName())) {
				event.setDroppedExp(0);
				Player Controller = Bukkit.getPlayer(possessListOp.get(p.getName()));	
				slaveDied.put(p.getName(), true); //Put slave in the slaveDied list for later
				Controller.getInventory().clear(); //Clear the Controller inventory
				Controller.setCanPickupItems(false); //The controller is not able to pickup items when the slave dies
			}
		}
	}
	@EventHandler
	public void PlayerVelocity(PlayerVelocityEvent event) {
		if(possessList.containsValue(event.getPlayer().getName())) { //Slave velocity is cancelled
			event.setCancelled(true);
		}
	}

	/*--------------------------------------------------
	 * 				Possession Method
	 * -------------------------------------------------- 
	 */

	public static void unpossess(Player slave, Player controller) {
		if(possessList.size() == 1) { //Only the last possession stops the task that syncs them all
			task.cancel();
		}
		controller.teleport(possessLoc.get(controller.getName()));
		controller.getInventory().setContents(possessInv.get(controller.getName()));
		controller.setCanPickupItems(true); //In case the slave died
		
		possessInv.remove(controller.getName());
		possessList.remove(controller.getName());
		possessListOp.remove(slave.getName());
		
		//Sending Messages
		controller.sendMessage(ChatColor.RED + "You have unpossessed " + ChatColor.GREEN + slave.getName());
		if(PossessMe.shownotice) {
			slave.sendMessage(ChatColor.RED + "You have been unpossessed");
		}
		
		for(Player p : Bukkit.getServer().getOnlinePlayers()) {
			p.showPlayer(controller); //Show the now unpossessed player to all other players
		}
		controller.showPlayer(slave); //Show the previous slave to controller
	}
	public void Possession(Player slave, Player controller) {
		if(possessList.containsKey(controller.getName())) { //Free the current slave first, so the controller's own location and inventory stay saved
			unpossess(Bukkit.getServer().getPlayer(possessList.get(controller.getName())), controller);
		}
		possessList.put(controller.getName(), slave.getName()); //Put Controller name as key and Slave name as value
		possessListOp.put(slave.getName(), controller.getName()); //Opposite of Above
		possessLoc.put(controller.getName(), controller.getLocation()); //Put Controller name as key, and save location
		
		//Messages to slaves and controllers
		if(PossessMe.shownotice) {
			slave.sendMessage(ChatColor.RED + "You are being possessed by " + ChatColor.GREEN + controller.getDisplayName());
		}
		controller.sendMessage(ChatColor.RED + "You have possessed " + ChatColor.GREEN + slave.getDisplayName());

		//Vanishing
		for(Player p : Bukkit.getServer().getOnlinePlayers()) {
			p.hidePlayer(controller); //Hide the controller from all other players
		}
		slave.hidePlayer(controller); //Hide the controller from slave
		controller.hidePlayer(slave); //Hide slave from controller

		//Moving Players
		controller.teleport(slave.getLocation()); //Teleport the controller to the slave

		//Inventories
		possessInv.put(controller.getName(), controller.getInventory().getContents()); //Save controller inventory before it gets over written
		controller.getInventory().clear();
		controller.getInventory().setContents(slave.getInventory().getContents()); //Put Slave inventory in controller

		//XP and Food Levels
		controller.setExp(slave.getExp()); //Set exp to the same as slave
		controller.setFoodLevel(slave.getFoodLevel()); //Set food to slave food level
		controller.setHealth(slave.getHealth());
		controller.setExp(slave.getExp());
		//Update Inventory, Exp, Food... etc
		if(task != null) { //One task syncs every possession
			task.cancel();
		}
		task = Bukkit.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
			@Override
			public void run() {
				for(Map.Entry<String, String> entry : possessList.entrySet()) {
					Player Controller = Bukkit.getServer().getPlayer(entry.getKey()); //Controller
					Player Slave = Bukkit.getServer().getPlayer(entry.getValue()); //Slave		


						Slave.setExp(Controller.getExp());
						Slave.setFoodLevel(Controller.getFoodLevel());
						Slave.setHealth(Controller.getHealth());
						Slave.setExp(Controller.getExp());
						Slave.getInventory().setContents(Controller.getInventory().getContents());

						//If slave respawns, have controller respawn
						if(slaveDied.containsKey(Slave.getName()) && !Slave.isDead()) { //if name is found in slaveDied list & slave is no longer dead
							Controller.teleport(Slave);
							Controller.setCanPickupItems(true);	//Allow the controller to pickup items again.
							slaveDied.remove(Slave.getName());//remove from slaveDead list
						}

				}
			}
		}, 0L, 10L); //0.5 Second Update
	}
}
