/*
 * Fills a menu slot with an item built from Material.AIR, and reports true from shouldCancel for
 * every click via a flag set once at class load.
 */
package dev.panda.ability.utilities.menu.buttons;

import dev.panda.ability.utilities.menu.Button;
import dev.panda.item.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public class AirButton extends Button {

	@Override
	public ItemStack getButtonItem(final Player player) {
		return new ItemBuilder(Material.AIR).build();
	}

	@Override
	public boolean shouldCancel(final Player player, final int slot, final ClickType clickType) {
		// cancelFlags[0] is the length of a one-space string, 1, so this is always true.
		return cancelFlags[0] != 0;
	}
	
	private static int[] cancelFlags;
	
	static {
		initCancelFlags();
	}
	
	private static void initCancelFlags() {
		cancelFlags = new int[1];
		cancelFlags[0] = " ".length();
	}
}
