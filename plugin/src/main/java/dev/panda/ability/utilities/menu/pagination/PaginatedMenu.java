package dev.panda.ability.utilities.menu.pagination;

import com.google.common.collect.Maps;

import dev.panda.ability.utilities.menu.Button;
import dev.panda.ability.utilities.menu.Menu;

import java.util.Map;

import lombok.Getter;

import org.bukkit.entity.Player;

/**
 * A menu whose buttons are split into pages of getMaxItemsPerPage buttons. Pages count from 1.
 */
public abstract class PaginatedMenu extends Menu {

    @Getter private int page = 1;

    /**
     * Every button of every page; button i is shown on page i / max + 1, at slot i % max.
     */
    public abstract Map<Integer, Button> getAllPagesButtons(Player player);

    public abstract int getMaxItemsPerPage(Player player);

    /**
     * Buttons shown on every page, over the page's own buttons.
     */
    public Map<Integer, Button> getGlobalButtons(Player player) {
        return Maps.newHashMap();
    }

    public int getPages(Player player) {
        int buttons = getAllPagesButtons(player).size();
        if (buttons == 0) {
            return 1;
        }
        return (buttons + getMaxItemsPerPage(player) - 1) / getMaxItemsPerPage(player);
    }

    @Override
    public Map<Integer, Button> getButtons(Player player) {
        Map<Integer, Button> buttons = Maps.newHashMap();
        int max = getMaxItemsPerPage(player);

        for (Map.Entry<Integer, Button> entry : getAllPagesButtons(player).entrySet()) {
            int index = entry.getKey();
            if (index >= page * max - max && index < page * max) {
                buttons.put(index - (page * max - max), entry.getValue());
            }
        }
        buttons.putAll(getGlobalButtons(player));

        return buttons;
    }

    /**
     * Moves by the given number of pages and shows the new page.
     */
    public void modPage(Player player, int mod) {
        page += mod;
        openMenu(player);
    }
}
