/*
 * Loads five possession toggles from config.yml into static flags when the plugin is enabled, and
 * on disable releases every active possession before stopping the shared sync task. The listener's
 * handlers read these flags directly, so config changes take effect only on the next enable, which
 * the listener's reload command triggers.
 */
package com.velbera.possessme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PossessMe extends JavaPlugin{
    public static Boolean shownotice = true;
    public static Boolean pCommands = true;
    public static Boolean pChat = true;
    public static Boolean pInventory = true;
    public static Boolean pOpPossess = true;
	
    public void onEnable(){
        getServer().getPluginManager().registerEvents(new PossessMeListener(this), this);
        if(!new File(getDataFolder(), "config.yml").exists()) {
            saveDefaultConfig();
        }
        shownotice = getConfig().getBoolean("show-possession-notice");
        pCommands = getConfig().getBoolean("possess-commands");
        pChat = getConfig().getBoolean("possess-chat");
        pInventory = getConfig().getBoolean("possess-inventory");
        pOpPossess = getConfig().getBoolean("possess-op-without-cantbepossessed-permission");
        // Any option missing from the top-level keys gets an explicit default in both the flag and
        // the config to be saved. The op option is the only one that defaults to false.
        ArrayList<String> keys = new ArrayList<String>();
        keys.addAll(getConfig().getKeys(false));
        if(!keys.contains("show-possession-notice")) {
            shownotice = true;
            getConfig().set("show-possession-notice", true);
        }
        if(!keys.contains("possess-commands")) {
            pCommands = true;
            getConfig().set("possess-commands", true);
        }
        if(!keys.contains("possess-chat")) {
            pChat = true;
            getConfig().set("possess-chat", true);
        }
        if(!keys.contains("possess-inventory")) {
            pInventory = true;
            getConfig().set("possess-inventory", true);
        }
        if(!keys.contains("possess-op-without-cantbepossessed-permission")) {
            pOpPossess = false;
            getConfig().set("possess-op-without-cantbepossessed-permission", false);
        }
        // A failed write is only printed, and the in-memory flags stay in use.
        try {
            getConfig().save(new File(getDataFolder(), "config.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
    public void onDisable(){
        // task is set once the first possession starts, and the loop then releases each remaining
        // controller and slave pair.
        if(PossessMeListener.task != null){
            for(Map.Entry<String,String> entry : PossessMeListener.possessList.entrySet()) {
                Player Controller = Bukkit.getServer().getPlayer(entry.getKey());
                Player Slave = Bukkit.getServer().getPlayer(entry.getValue());
                // unpossess removes the pair from the map while it is being iterated, which a
                // ConcurrentHashMap iterator tolerates.
                PossessMeListener.unpossess(Slave, Controller);
            }
            PossessMeListener.task.cancel();
        }
    	
    }
}
