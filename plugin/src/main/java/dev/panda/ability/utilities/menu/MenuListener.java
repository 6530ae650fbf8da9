/*
 * Finds the clicker's menu in Menu's shared map and ignores clicks outside the menu's slots. It
 * then lets the clicked button, or the menu for an empty slot, decide cancellation before the
 * button runs. Closing drops the player's entry and then calls the menu's onClose.
 */
package dev.panda.ability.utilities.menu;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Sends clicks in an open menu to the button in the clicked slot, and forgets the menu when it
 * closes.
 */
public class MenuListener implements Listener {

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        Menu menu = Menu.getCurrentlyOpenedMenus().get(player.getUniqueId());
        if (menu == null) {
            return;
        }

        int slot = event.getRawSlot();
        // Raw slots from the menu's size upward are the player's own inventory, and -999 is
        // outside the window; those clicks are left alone.
        if (slot < 0 || slot >= event.getInventory().getSize()) {
            return;
        }

        Button button = menu.openButtons.get(slot);
        if (button == null) {
            if (menu.shouldCancelEmptyClick(player)) {
                event.setCancelled(true);
            }
            return;
        }

        if (button.shouldCancel(player, slot, event.getClick())) {
            event.setCancelled(true);
        }
        // Runs whether or not the click was cancelled.
        button.clicked(player, slot, event.getClick(), event.getHotbarButton());

        // Built again only if the click left this same menu open.
        if (menu.isUpdateAfterClick() && Menu.getCurrentlyOpenedMenus().get(player.getUniqueId()) == menu) {
            menu.openMenu(player);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getPlayer();
        // Removed before onClose, so a menu that onClose opens stays registered.
        Menu menu = Menu.getCurrentlyOpenedMenus().remove(player.getUniqueId());
        if (menu != null) {
            menu.onClose(player);
        }
    }
}
