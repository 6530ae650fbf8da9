package dev.panda.ability.utilities.menu;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * One slot of a menu: the item it shows and what a click on it does.
 */
public abstract class Button {

    public static void playSuccess(Player player) {
        player.playSound(player.getLocation(), Sound.NOTE_PLING, 1F, 1F);
    }

    public static void playFail(Player player) {
        player.playSound(player.getLocation(), Sound.NOTE_BASS, 1F, 1F);
    }

    public static void playNeutral(Player player) {
        player.playSound(player.getLocation(), Sound.CLICK, 1F, 1F);
    }

    public abstract ItemStack getButtonItem(Player player);

    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
    }

    /**
     * Whether the click is cancelled, so the item stays in the menu. It is called before clicked.
     */
    public boolean shouldCancel(Player player, int slot, ClickType clickType) {
        return true;
    }
}
