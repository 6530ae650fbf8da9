/*
 * Renders the uses flag and the initial uses from the ability manager on every draw. The chat edit
 * is handed off through two manager collections keyed by the player's UUID: a set that marks them
 * as editing uses and a map that names which ability.
 */
package dev.panda.ability.abilities.menu.buttons.edit;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.AbilityManager;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.chat.ChatUtil;
import dev.panda.item.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Turns an ability's uses on or off with a left click. A right click starts the edit of its
 * initial uses, which AbilityListener reads from chat, and closes the menu.
 */
public class AbilityUsesButton extends Button {

    private final String ability;
    private final AbilityManager abilityManager = PandaAbility.get().getAbilityManager();

    public AbilityUsesButton(String ability) {
        this.ability = ability;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        boolean uses = abilityManager.isUses(ability);
        return new ItemBuilder(Material.PAPER)
                .name("&6&lUses")
                .lore("&7Limits how many times this ability can be used.",
                        "",
                        "&7Uses: " + (uses ? "&aEnabled" : "&cDisabled"),
                        "&7Initial uses: &f" + abilityManager.getInitialUses(ability),
                        "",
                        "&eLeft click to " + (uses ? "disable" : "enable") + " them.",
                        "&eRight click to change the initial uses.")
                .build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        // The two click checks are separate, and a click that is neither left nor right, such as a
        // middle click, does nothing.
        if (clickType.isLeftClick()) {
            boolean uses = !abilityManager.isUses(ability);
            abilityManager.setUses(ability, uses);
            playSuccess(player);
            ChatUtil.message(player, "&7Uses of &6" + ability + " &7are now " + (uses ? "&aenabled" : "&cdisabled") + "&7.");
        }
        if (clickType.isRightClick()) {
            // Both entries are keyed by the player's UUID. The set marks them as editing uses, and
            // the map names the ability the typed value is meant for.
            abilityManager.getEditAbilityUses().add(player.getUniqueId());
            abilityManager.getEditAbility().put(player.getUniqueId(), ability);
            playSuccess(player);
            ChatUtil.message(player, "&7Editing the initial uses of &6" + ability + "&7.");
            ChatUtil.message(player, "&7Type the new initial uses in chat.");
            // Closing the menu frees the player to type the value in chat.
            player.closeInventory();
        }
    }
}
