// Stand-in for the Bukkit API, not the real one.
package org.bukkit.entity;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class Player {
	private final String name;
	private final boolean op;
	private final Set<String> permissions;
	private final Set<String> hidden = new TreeSet<>();
	private final PlayerInventory inventory = new PlayerInventory();
	private Location location;
	private double health = 20;
	private int foodLevel = 20;
	private float exp;
	private boolean sneaking, dead, canPickupItems = true;
	private Inventory openInventory;

	public Player(String name, boolean op, Collection<String> permissions, Location location) {
		this.name = name;
		this.op = op;
		this.permissions = Set.copyOf(permissions);
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	public boolean isOp() {
		return op;
	}

	/** Granted, or given by the permission's default in plugin.yml ("op" where none is declared). */
	public boolean hasPermission(String permission) {
		String given = Bukkit.getServer().getPermissionDefault(permission);
		return permissions.contains(permission) || given.equals("true") || given.equals(op ? "op" : "not op");
	}

	public void sendMessage(String message) {
		Bukkit.getServer().print("[" + name + "] " + message);
	}

	public Location getLocation() {
		return location;
	}

	public void teleport(Location location) {
		// This only sets the location; a Bukkit server's teleport fires a PlayerTeleportEvent that
		// can cancel it and returns whether it succeeded, while here nothing fires and the move
		// cannot fail.
		this.location = location;
	}

	public void teleport(Player player) {
		teleport(player.getLocation());
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	public Inventory getOpenInventory() {
		return openInventory;
	}

	public void openInventory(Inventory inventory) {
		openInventory = inventory;
	}

	public void closeInventory() {
		openInventory = null;
	}

	public void setSneaking(boolean sneaking) {
		this.sneaking = sneaking;
	}

	public float getExp() {
		return exp;
	}

	public void setExp(float exp) {
		this.exp = exp;
	}

	public int getFoodLevel() {
		return foodLevel;
	}

	public void setFoodLevel(int foodLevel) {
		this.foodLevel = foodLevel;
	}

	public double getHealth() {
		return health;
	}

	public void setHealth(double health) {
		// Any value is stored here, while Bukkit's setHealth throws IllegalArgumentException for
		// values outside 0 to the maximum health.
		this.health = health;
	}

	public boolean isDead() {
		return dead;
	}

	public void setDead(boolean dead) {
		this.dead = dead;
	}

	public boolean getCanPickupItems() {
		return canPickupItems;
	}

	public void setCanPickupItems(boolean canPickupItems) {
		this.canPickupItems = canPickupItems;
	}

	public void hidePlayer(Player player) {
		hidden.add(player.getName());
	}

	public void showPlayer(Player player) {
		hidden.remove(player.getName());
	}

	/** The state that the console's show line prints. */
	@Override
	public String toString() {
		return name + " at " + location + ", health " + health + ", food " + foodLevel + ", exp " + exp
				+ ", inventory " + inventory + ", held " + inventory.getHeldItemSlot() + ", sneaking " + sneaking
				+ ", dead " + dead + ", open " + (openInventory == null ? "none" : openInventory.getType())
				+ ", cannot see " + hidden;
	}
}
