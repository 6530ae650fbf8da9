/*
 * Builds a 54-slot view with loot item i in slot i, and checks the loot edit set in PackageManager
 * to decide whether clicks are cancelled. MenuListener calls onClose when the inventory closes.
 * For an editor, the menu's non-empty contents are then saved through PackageManager.setLoot and
 * the player's edit entries are removed.
 */
package dev.panda.ability.packages.menu;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.packages.Package;
import dev.panda.ability.packages.PackageManager;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.ability.utilities.menu.Menu;
import dev.panda.chat.ChatUtil;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Shows a package's loot. A player in the loot edit state (a left click on PackageLootButton) may
 * move items in and out, and what is left in it when it closes becomes the loot. Anyone else only
 * looks.
 */
public class PackageLootMenu extends Menu {

    private final Package pack;
    private final PackageManager packageManager = PandaAbility.get().getPackageManager();

    public PackageLootMenu(Package pack) {
        this.pack = pack;
        // Building it again after a click would throw away the items the editor moved.
        setUpdateAfterClick(false);
    }

    @Override
    public String getTitle(Player player) {
        return "&6Loot of &f" + pack.getName();
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public Map<Integer, Button> getButtons(Player player) {
        Map<Integer, Button> buttons = Maps.newHashMap();

        // Slots follow list order. Because onClose saves in slot order and skips empty slots, gaps
        // close up: items left in slots 0 and 5 come back in slots 0 and 1.
        for (int i = 0; i < pack.getLoot().size(); i++) {
            ItemStack item = pack.getLoot().get(i);
            buttons.put(i, new Button() {
                @Override
                public ItemStack getButtonItem(Player player) {
                    return item;
                }

                @Override
                public boolean shouldCancel(Player player, int slot, ClickType clickType) {
                    // Returns false for an editor, so the item can be taken out of the slot.
                    return !isEditing(player);
                }
            });
        }

        return buttons;
    }

    @Override
    public boolean shouldCancelEmptyClick(Player player) {
        return !isEditing(player);
    }

    @Override
    public void onClose(Player player) {
        if (!isEditing(player)) {
            return;
        }

        List<ItemStack> loot = Lists.newArrayList();
        // Only the menu's own inventory is read, not the player's.
        for (ItemStack item : getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                loot.add(item);
            }
        }
        packageManager.setLoot(pack, loot);
        // Both entries are removed, so a later opening of this menu is view-only for the player.
        packageManager.getEditPackageLoot().remove(player.getUniqueId());
        packageManager.getEditPackage().remove(player.getUniqueId());
        Button.playSuccess(player);
        ChatUtil.message(player, "&7Loot of &6" + pack.getName() + " &7saved: &f" + loot.size() + " &7items.");
    }

    private boolean isEditing(Player player) {
        return packageManager.getEditPackageLoot().contains(player.getUniqueId());
    }
}
