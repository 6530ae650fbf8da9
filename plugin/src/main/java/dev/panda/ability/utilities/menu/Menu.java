package dev.panda.ability.utilities.menu;

import dev.panda.chat.ChatUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * An inventory whose slots hold buttons. MenuListener sends the clicks in it to those buttons.
 */
public abstract class Menu {

    /**
     * The menu each player has open. Menus are also opened from the async chat listeners, hence
     * the concurrent map.
     */
    @Getter private static final Map<UUID, Menu> currentlyOpenedMenus = new ConcurrentHashMap<>();

    /**
     * Kept for the menus that set it; nothing in this plug-in turns it on, so no refresh task runs.
     */
    @Setter private boolean autoUpdate = false;
    /**
     * When set, the menu is built again after each click, so buttons show the values they changed.
     */
    @Getter @Setter private boolean updateAfterClick = true;

    @Getter private Inventory inventory;
    /**
     * The buttons shown now, by slot, as built the last time the menu was opened.
     */
    Map<Integer, Button> openButtons;

    public abstract String getTitle(Player player);

    public abstract int getSize();

    public abstract Map<Integer, Button> getButtons(Player player);

    public void openMenu(Player player) {
        Map<Integer, Button> buttons = getButtons(player);

        // The same menu opened again (after a click) is refilled in place instead of reopened.
        if (currentlyOpenedMenus.get(player.getUniqueId()) == this && inventory.getSize() == getSize()) {
            inventory.clear();
            fill(player, buttons);
            player.updateInventory();
            return;
        }

        inventory = Bukkit.createInventory(null, getSize(), ChatUtil.translate(getTitle(player)));
        fill(player, buttons);
        // Opening closes the menu the player had open, which forgets it, so this one is stored after.
        player.openInventory(inventory);
        currentlyOpenedMenus.put(player.getUniqueId(), this);
    }

    private void fill(Player player, Map<Integer, Button> buttons) {
        openButtons = buttons;
        for (Map.Entry<Integer, Button> entry : buttons.entrySet()) {
            inventory.setItem(entry.getKey(), entry.getValue().getButtonItem(player));
        }
    }

    /**
     * Whether a click in this menu that hits no button is cancelled, so no item is put into it.
     */
    public boolean shouldCancelEmptyClick(Player player) {
        return true;
    }

    /**
     * Called when the player closes this menu.
     */
    public void onClose(Player player) {
    }
}
