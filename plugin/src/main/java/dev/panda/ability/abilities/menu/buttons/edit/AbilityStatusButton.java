/*
 * A menu button that shows whether one ability is enabled and flips that flag on click. The icon's
 * dye colour and lore are rebuilt from the ability manager on every render, and a click stores the
 * negated value and reports it to the clicking player.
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
 * Turns an ability on or off.
 */
public class AbilityStatusButton extends Button {

    private final String ability;
    private final AbilityManager abilityManager = PandaAbility.get().getAbilityManager();

    public AbilityStatusButton(String ability) {
        this.ability = ability;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        // This one flag drives the dye colour, the status text and the verb in the click hint.
        boolean enabled = abilityManager.isEnable(ability);
        // Dye data 10 is lime and 8 is gray.
        return new ItemBuilder(Material.INK_SACK)
                .data(enabled ? 10 : 8)
                .name("&6&lStatus")
                .lore("&7Turns this ability on or off.",
                        "",
                        "&7Status: " + (enabled ? "&aEnabled" : "&cDisabled"),
                        "",
                        "&eClick to " + (enabled ? "disable" : "enable") + " it.")
                .build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        // The new value is the negation of the stored one, so two clicks bring the ability back to
        // where it started.
        boolean enabled = !abilityManager.isEnable(ability);
        abilityManager.setEnable(ability, enabled);
        playSuccess(player);
        ChatUtil.message(player, "&6" + ability + " &7is now " + (enabled ? "&aenabled" : "&cdisabled") + "&7.");
    }
}
