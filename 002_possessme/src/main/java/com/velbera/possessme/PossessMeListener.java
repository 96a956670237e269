/*
 * Event handlers that let one player (the controller) take over another (the slave). The
 * controller is hidden and moved onto the slave, and from then on its movement, sneaking,
 * commands, chat and inventory are mirrored onto the slave. The slave's interaction and knockback
 * are cancelled, as are its drops and pickups while inventory possession is on. possessList maps
 * controller name to slave name and possessListOp maps slave name back to controller name, so the
 * two must change together. possessInv and possessLoc hold the controller's own inventory and
 * position for restoring. Possession sets up a pair and one repeating task that syncs every pair,
 * and unpossess undoes a pair.
 */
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
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class PossessMeListener implements Listener{
    /**
     * Used by the reload command to disable and re-enable the plugin, and to schedule the sync
     * task.
     */
    private PossessMe plugin;

    public PossessMeListener(PossessMe p){
        this.plugin = p;
    }

    /**
     * A key means the player is controlling, and a value means the player is possessed.
     * containsValue lookups scan the whole map.
     */
    public static ConcurrentHashMap<String, String> possessList = new ConcurrentHashMap<String, String>();
    /**
     * Instance field, unlike the maps around it, shared by this listener's handlers and the sync
     * task it creates. Holds slaves that died while possessed until the task sees them alive.
     */
    public HashMap<String, Boolean> slaveDied = new HashMap<String, Boolean>();
    public static ConcurrentHashMap<String, String> possessListOp = new ConcurrentHashMap<String, String>();
    /**
     * Filled only when inventory possession is on, and removed again on unpossess.
     */
    public static HashMap<String, ItemStack[]> possessInv = new HashMap<String, ItemStack[]>();
    public static HashMap<String, Location> possessLoc = new HashMap<String, Location>();
    /**
     * Replaced on each new possession and kept after cancel, so non-null does not mean it is
     * running.
     */
    public static BukkitTask task = null;

    @EventHandler
    public void onPlayerDisconnect(PlayerQuitEvent event){
        // A quitting controller releases its slave. A quitting slave is released from the
        // controller found through the reverse map.
        if(possessList.containsKey(event.getPlayer().getName())){
            Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
            unpossess(Slave, event.getPlayer());
        }else{
            if(possessList.containsValue(event.getPlayer().getName())){
                Player Controller = Bukkit.getServer().getPlayer(possessListOp.get(event.getPlayer().getName()));
                unpossess(event.getPlayer(), Controller);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void InventoryOpen(InventoryOpenEvent event){
        // Opening the same inventory for the slave makes it appear to open whatever the controller
        // opened.
        if(PossessMe.pInventory){
            if(possessList.containsKey(event.getPlayer().getName())){
                Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
                Slave.openInventory(event.getInventory());
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void InventoryClose(InventoryCloseEvent event){
        if(PossessMe.pInventory){
            if(possessList.containsKey(event.getPlayer().getName())){
                Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
                Player Controller = (Player) event.getPlayer();
                // Contents changed while the inventory was open are copied to the slave before its
                // view closes.
                Slave.getInventory().setContents(Controller.getInventory().getContents());
                Slave.closeInventory();    		
            }
        }
    }

    @EventHandler
    public void PlayerMove(PlayerMoveEvent event){
        Player p = event.getPlayer();
        // Controller movement drags the slave along. A moving slave is snapped back to its
        // controller, except after a death, so that the respawned slave is not pulled back.
        if(possessList.containsKey(p.getName())){
            Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
            Slave.teleport(event.getPlayer().getLocation());
        }else if(possessList.containsValue(p.getName()) && !slaveDied.containsKey(p.getName())){
            Player Controller = Bukkit.getServer().getPlayer(possessListOp.get(event.getPlayer().getName()));
            event.getPlayer().teleport(Controller.getLocation());
        }
    }

    @EventHandler
    public void PlayerCommandPreprocess(PlayerCommandPreprocessEvent event){
        String cmd = event.getMessage();
        Player player = event.getPlayer();
        if(cmd.startsWith("/")){
            cmd = cmd.substring(1);
        }
        // A leading slash is stripped and the text split on spaces, so "/possess Alex" gives
        // ["possess", "Alex"].
        List<String> arguments = new ArrayList<String>(Arrays.asList(cmd.split(" ")));
        if(arguments.size() > 0 && arguments.get(0).matches("unpossess|unpossessme|possess|possessme|possessreload|possessmereload")){
            // Reload is matched on the whole text, so any extra word makes it do nothing.
            // Disabling runs onDisable, which releases all pairs, and enabling rereads the flags.
            if(cmd.equals("possessreload") || cmd.equals("possessmereload")){
                if(player.hasPermission("possessme.commands")){
                    this.plugin.getServer().getPluginManager().disablePlugin(this.plugin);
                    this.plugin.getServer().getPluginManager().enablePlugin(this.plugin);
                    player.sendMessage(ChatColor.RED + "[PossessMe] " + ChatColor.GREEN + "Reloaded!");
                }
            }else if(cmd.equals("unpossess") || cmd.equals("unpossessme")){
                if(player.hasPermission("possessme.commands") && possessList.containsKey(player.getName())){
                    Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
                    unpossess(Slave, player);
                }
            }else if(arguments.get(0).matches("possess|possessme")){
                if(player.hasPermission("possessme.commands")){
                    // Only exactly one argument names a target. The bare command shows usage, and
                    // three or more words do nothing.
                    if(arguments.size() == 1){
                        player.sendMessage(ChatColor.RED + "/possess PlayerName");
                    }else if(arguments.size() == 2){
                        Player target = Bukkit.getServer().getPlayer(arguments.get(1));
                        if(target != null) {
                            // The cantbepossessed permission always refuses. An op without it is
                            // refused unless the op option is enabled.
                            if(target.hasPermission("possessme.cantbepossessed") || (!PossessMe.pOpPossess && target.isOp())){
                                player.sendMessage(ChatColor.RED + "That Player can not be possessed!");
                            }
                            else{
                                if(target.getName().equals(event.getPlayer().getName())) {
                                    player.sendMessage(ChatColor.RED + "You can not possess yourself!");
                                }else{
                                    Possession(target,event.getPlayer());
                                }
                            }
                        }else {
                            player.sendMessage(ChatColor.RED + "That Player is not online!");
                        }
                    }
                }
            }
        }else if(possessList.containsKey(event.getPlayer().getName())){
            if(PossessMe.pCommands){
                Player Slave = Bukkit.getServer().getPlayer(possessList.get(player.getName()));
                event.setPlayer(Slave);
            }
        }
    }

    @EventHandler
    public void AsyncPlayerChat(AsyncPlayerChatEvent event){
        if(PossessMe.pChat){
            // When chat possession is on, a slave's chat becomes a whisper heard only by itself
            // and its controller.
            if(possessList.containsValue(event.getPlayer().getName())){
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
    public void PlayerChat(PlayerChatEvent event){
        // Controller chat is attributed to the slave whatever the chat toggle says.
        if(possessList.containsKey(event.getPlayer().getName())){
            Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
            event.setPlayer(Slave);
        }
    }

    @EventHandler
    public void PlayerDropItem(PlayerDropItemEvent event){
        if(PossessMe.pInventory){
            if(possessList.containsKey(event.getPlayer().getName())){
                Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
                Player Controller = event.getPlayer();
                // The slave's inventory is rebuilt from the controller's after the drop. A slave
                // itself cannot drop items, and below it also cannot pick them up.
                Slave.getInventory().clear();
                Slave.getInventory().setContents(Controller.getInventory().getContents());
            }else{
                if(possessList.containsValue(event.getPlayer().getName())){
                    event.setCancelled(true);
                }
            }
        }
    }

    @EventHandler
    public void PlayerPickUp(PlayerPickupItemEvent event){
        if(PossessMe.pInventory){
            if(possessList.containsKey(event.getPlayer().getName())){
                Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
                Player Controller = event.getPlayer();
                Slave.getInventory().setContents(Controller.getInventory().getContents());
            }else{
                if(possessList.containsValue(event.getPlayer().getName())){
                    event.setCancelled(true);
                }
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event){
        if(possessList.containsValue(event.getPlayer().getName())){
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void PlayerToggleSneak(PlayerToggleSneakEvent event){
        if(possessList.containsKey(event.getPlayer().getName())){
            Player Slave = Bukkit.getServer().getPlayer(possessList.get(event.getPlayer().getName()));
            if(event.isSneaking()){
                Slave.setSneaking(true);
            }else{
                Slave.setSneaking(false);
            }
        }
    }
	
    @EventHandler
    public void EntityDeath(EntityDeathEvent event){
        if(event.getEntity() instanceof Player){
            Player p = (Player) event.getEntity();
            // A dying slave drops no experience and is marked in slaveDied. The controller loses
            // its copied inventory when inventory possession is on, and cannot pick up items until
            // the slave lives again.
            if(possessList.containsValue(p.getName())){
                event.setDroppedExp(0);            
                Player Controller = Bukkit.getPlayer(possessListOp.get(p.getName()));
                slaveDied.put(p.getName(), true);
                if(PossessMe.pInventory){
                    Controller.getInventory().clear();
                }
                Controller.setCanPickupItems(false);
            }
        }
    }
	
    @EventHandler
    public void PlayerVelocity(PlayerVelocityEvent event){
        // Cancelling velocity keeps the slave from being knocked away from its controller's
        // position.
        if(possessList.containsValue(event.getPlayer().getName())){
            event.setCancelled(true);
        }
    }
	
    public static void unpossess(Player slave, Player controller){
        // The caller passes the slave that possessList maps this controller to. With only this
        // pair left, the shared task is cancelled first.
        if(possessList.size() == 1){
            task.cancel();
        }
        controller.teleport(possessLoc.get(controller.getName()));
        if(PossessMe.pInventory){
            controller.getInventory().setContents(possessInv.get(controller.getName()));
            possessInv.remove(controller.getName());
        }
        controller.setCanPickupItems(true);
        possessList.remove(controller.getName());
        // Both maps are cleared together so that lookups from either side stop matching.
        possessListOp.remove(slave.getName());
        controller.sendMessage(ChatColor.RED + "You have unpossessed " + ChatColor.GREEN + slave.getName());
        if(PossessMe.shownotice){
            slave.sendMessage(ChatColor.RED + "You have been unpossessed");
        }
        // Reverses the hiding done in Possession: every online player, the slave included, sees
        // the controller again.
        for(Player p : Bukkit.getServer().getOnlinePlayers()){
            p.showPlayer(controller);
        }
        controller.showPlayer(slave);
    }
	
    public void Possession(Player slave, Player controller){
        // A controller already possessing someone releases that slave first, so each controller
        // holds at most one slave.
        if(possessList.containsKey(controller.getName())){
            unpossess(Bukkit.getServer().getPlayer(possessList.get(controller.getName())), controller);
        }
        possessList.put(controller.getName(), slave.getName());
        possessListOp.put(slave.getName(), controller.getName());
        // The location is saved before the teleport below so that unpossess can send the
        // controller back.
        possessLoc.put(controller.getName(), controller.getLocation());
        if(PossessMe.shownotice){
            slave.sendMessage(ChatColor.RED + "You are being possessed by " + ChatColor.GREEN + controller.getDisplayName());
        }
        controller.sendMessage(ChatColor.RED + "You have possessed " + ChatColor.GREEN + slave.getDisplayName());
        // The controller is hidden from every online player, and the slave from the controller.
        for(Player p : Bukkit.getServer().getOnlinePlayers()){
            p.hidePlayer(controller);
        }
        slave.hidePlayer(controller);
        controller.hidePlayer(slave);
        controller.teleport(slave.getLocation());
        if(PossessMe.pInventory){
            // The controller's own inventory is saved before being replaced by a copy of the
            // slave's.
            possessInv.put(controller.getName(), controller.getInventory().getContents());
            controller.getInventory().clear();
            controller.getInventory().setContents(slave.getInventory().getContents());
        }
        // Starting the controller from the slave's stats means the first sync, which copies the
        // other way, leaves the slave's stats as they were.
        controller.setExp(slave.getExp());
        controller.setFoodLevel(slave.getFoodLevel());
        controller.setHealth(slave.getHealth());
        controller.setExp(slave.getExp());
        // All pairs share one timer, restarted here with no delay and a 10-tick period, which is
        // half a second at the normal 20 ticks per second.
        if(task != null){
            task.cancel();
        }
        task = Bukkit.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // Each run pushes the controller's experience, food, health and, when enabled,
                // inventory onto the slave, so the controller's damage or eating shows on the
                // slave.
                for(Map.Entry<String,String> entry : possessList.entrySet()) {
                    Player Controller = Bukkit.getServer().getPlayer(entry.getKey());
                    Player Slave = Bukkit.getServer().getPlayer(entry.getValue());
                    Slave.setExp(Controller.getExp());
                    Slave.setFoodLevel(Controller.getFoodLevel());
                    Slave.setHealth(Controller.getHealth());
                    Slave.setExp(Controller.getExp());
                    if(PossessMe.pInventory){
                        Slave.getInventory().setContents(Controller.getInventory().getContents());
                    }
                    // The first run after a death that finds the slave alive moves the controller
                    // to it and re-allows pickups. Clearing the mark also turns PlayerMove's
                    // snap-back on again.
                    if(slaveDied.containsKey(Slave.getName()) && !Slave.isDead()){
                        Controller.teleport(Slave);
                        Controller.setCanPickupItems(true);
                        slaveDied.remove(Slave.getName());
                    }
                }
            }
        }, 0, 10L);
    }

}
