/*
 * Checks the menu framework end to end. Opening a menu fills an inventory with its buttons and
 * shows it to the player, and MenuListener sends each click to the button in that slot, cancelling
 * the click as shouldCancel says. Closing the menu drops it from the open-menu map, and
 * PaginatedMenu splits its buttons into pages. Each test runs on a fresh server with a temporary
 * plugins folder and one online player, and the shared clicks list records button clicks and close
 * calls in the order they happen.
 */
package dev.panda.ability.utilities.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.panda.ability.utilities.menu.pagination.PaginatedMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.StandInPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuTest {

    private StandInPlayer player;
    /**
     * Each button click adds "MATERIAL slot CLICKTYPE" here and the close hook adds "closed", so a
     * test can compare events and their order with one list.
     */
    private final List<String> clicks = new ArrayList<>();

    @BeforeEach
    void start(@TempDir File folder) throws Exception {
        CraftServer server = new CraftServer();
        Bukkit.setServer(server);
        server.setPluginsFolder(folder);
        // Clicks and closes reach menus only through MenuListener's events, so it is registered
        // before any menu opens; the plug-in it is registered under is loaded through this test's
        // class loader.
        server.getPluginManager().registerEvents(new MenuListener(), server.loadPlugin(getClass().getClassLoader()));
        player = new StandInPlayer("Steve", new Location(null, 0, 64, 0));
        server.addPlayer(player);
    }

    /**
     * The item shown has the given material, shouldCancel always answers the fixed cancel flag,
     * and every click is logged to clicks.
     */
    private Button button(Material material, boolean cancel) {
        return new Button() {
            @Override
            public ItemStack getButtonItem(Player player) {
                return new ItemStack(material);
            }

            @Override
            public boolean shouldCancel(Player player, int slot, ClickType clickType) {
                return cancel;
            }

            @Override
            public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
                clicks.add(material + " " + slot + " " + clickType);
            }
        };
    }

    /**
     * A 9-slot menu with an & colour code in its title, which shows the given map as it is, keyed
     * by slot.
     */
    private Menu menu(Map<Integer, Button> buttons) {
        return new Menu() {
            @Override
            public String getTitle(Player player) {
                return "&aMenu";
            }

            @Override
            public int getSize() {
                return 9;
            }

            @Override
            public Map<Integer, Button> getButtons(Player player) {
                return buttons;
            }
        };
    }

    @Test
    void opensTheButtonsAndSendsEachClickToItsButton() {
        Map<Integer, Button> buttons = new HashMap<>();
        buttons.put(2, button(Material.PAPER, true));
        buttons.put(4, button(Material.CHEST, false));
        Menu menu = menu(buttons);

        menu.openMenu(player);

        // openMenu shows the menu's own inventory object, not a copy of it.
        assertSame(menu.getInventory(), player.getOpenInventory());
        // The & code in the title comes back as a section-sign colour code.
        assertEquals("\u00a7aMenu", menu.getInventory().getTitle());
        assertEquals(Material.PAPER, menu.getInventory().getItem(2).getType());
        // Slot 2 holds a button whose cancel flag is true, and slot 4 holds one whose flag is
        // false.
        assertTrue(player.click(2, ClickType.LEFT, -1).isCancelled());
        assertFalse(player.click(4, ClickType.RIGHT, -1).isCancelled());
        // Slot 6 holds no button, yet the click is still cancelled; it adds nothing to clicks, so
        // only the two button clicks appear below.
        assertTrue(player.click(6, ClickType.LEFT, -1).isCancelled());
        assertEquals(Arrays.asList("PAPER 2 LEFT", "CHEST 4 RIGHT"), clicks);
    }

    @Test
    void forgetsTheMenuWhenItCloses() {
        Menu menu = new Menu() {
            @Override
            public String getTitle(Player player) {
                return "Closing";
            }

            @Override
            public int getSize() {
                return 9;
            }

            @Override
            public Map<Integer, Button> getButtons(Player player) {
                return new HashMap<>();
            }

            @Override
            public void onClose(Player player) {
                clicks.add("closed");
            }
        };
        menu.openMenu(player);
        // Closing calls onClose, which logs "closed", and removes the player's entry from
        // getCurrentlyOpenedMenus.
        player.closeInventory();
        // A plain inventory opened after the close shows that the listener no longer handles this
        // player's clicks as menu clicks: an empty slot in a menu was cancelled above, but slot 0
        // here is not.
        player.openInventory(Bukkit.createInventory(null, 9, "Chest"));

        assertNull(Menu.getCurrentlyOpenedMenus().get(player.getUniqueId()));
        assertEquals(Arrays.asList("closed"), clicks);
        assertFalse(player.click(0, ClickType.LEFT, -1).isCancelled());
    }

    @Test
    void showsEachPageOfAPaginatedMenu() {
        PaginatedMenu menu = new PaginatedMenu() {
            @Override
            public String getTitle(Player player) {
                return "Pages";
            }

            @Override
            public int getSize() {
                return 9;
            }

            @Override
            public int getMaxItemsPerPage(Player player) {
                return 4;
            }

            @Override
            public Map<Integer, Button> getAllPagesButtons(Player player) {
                Map<Integer, Button> buttons = new HashMap<>();
                // Buttons 0 to 7 show paper and 8 to 9 show chests, so the last page can be told
                // apart by its material.
                for (int i = 0; i < 10; i++) {
                    buttons.put(i, button(i < 8 ? Material.PAPER : Material.CHEST, true));
                }
                return buttons;
            }
        };

        menu.openMenu(player);
        // Ten buttons at four a page round up to three pages, holding 4, 4 and 2 buttons.
        assertEquals(3, menu.getPages(player));
        // Only the current first page's four buttons are returned, not all ten.
        assertEquals(4, menu.getButtons(player).size());

        // modPage adds to the current page, so 2 moves from page 1 to page 3.
        menu.modPage(player, 2);
        assertEquals(3, menu.getPage());
        // Page 3 holds only the two chest buttons, so slot 1 shows a chest and slot 2 stays empty.
        assertEquals(Material.CHEST, menu.getInventory().getItem(1).getType());
        assertNull(menu.getInventory().getItem(2));
    }
}
