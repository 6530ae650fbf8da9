/*
 * A menu button that shows and flips the glow setting of the one ability named by the string it
 * was built with. Each render and each click reads isGlow from the ability manager again, so the
 * button keeps no copy of the state.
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
 * Turns the glow of an ability's item on or off.
 */
public class AbilityGlowButton extends Button {

    private final String ability;
    private final AbilityManager abilityManager = PandaAbility.get().getAbilityManager();

    public AbilityGlowButton(String ability) {
        this.ability = ability;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        // The same flag picks the lore text and is passed to enchant, so the icon mirrors the
        // current setting.
        boolean glow = abilityManager.isGlow(ability);
        return new ItemBuilder(Material.GLOWSTONE_DUST)
                .name("&6&lGlow")
                .lore("&7Makes this ability's item glow.",
                        "",
                        "&7Glow: " + (glow ? "&aEnabled" : "&cDisabled"),
                        "",
                        "&eClick to " + (glow ? "disable" : "enable") + " it.")
                .enchant(glow)
                .build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        // Stores the negation of the current value, so true becomes false and two clicks return to
        // the start. The message reports the newly stored value.
        boolean glow = !abilityManager.isGlow(ability);
        abilityManager.setGlow(ability, glow);
        playSuccess(player);
        ChatUtil.message(player, "&7Glow of &6" + ability + " &7is now " + (glow ? "&aenabled" : "&cdisabled") + "&7.");
    }
}
