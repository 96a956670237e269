// Stand-in for the Bukkit API, not the real one.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Inventory {
	private final String type;
	private final ItemStack[] items;

	public Inventory(String type, int size) {
		this.type = type;
		this.items = new ItemStack[size];
	}

	public String getType() {
		return type;
	}

	public ItemStack getItem(int slot) {
		return items[slot];
	}

	public void setItem(int slot, ItemStack item) {
		items[slot] = item;
	}

	public int firstEmpty() {
		return Arrays.asList(items).indexOf(null);
	}

	public ItemStack[] getContents() {
		return items.clone();
	}

	/**
	 * Extra entries are dropped here, where Bukkit throws IllegalArgumentException for an array
	 * longer than the inventory.
	 */
	public void setContents(ItemStack[] contents) {
		clear();
		System.arraycopy(contents, 0, items, 0, Math.min(contents.length, items.length));
	}

	public void clear() {
		Arrays.fill(items, null);
	}

	/** The slots that hold an item, as "SLOT:ITEM". */
	@Override
	public String toString() {
		List<String> held = new ArrayList<>();
		for (int slot = 0; slot < items.length; slot++) {
			if (items[slot] != null) {
				held.add(slot + ":" + items[slot]);
			}
		}
		return held.toString();
	}
}
