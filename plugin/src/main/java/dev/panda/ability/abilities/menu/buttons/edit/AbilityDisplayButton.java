/*
 * Shows, as a menu button, the item that AbilityManager.getAbility returns for this ability name
 * with the value 1.
 */
package dev.panda.ability.abilities.menu.buttons.edit;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.AbilityManager;
import dev.panda.ability.utilities.menu.Button;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AbilityDisplayButton
extends Button {
    private final String ability;
    private final AbilityManager abilityManager;
    /**
     * Its single entry is set to 1 at class load and passed as the second argument to getAbility.
     */
    private static int[] constants;

    public AbilityDisplayButton(String ability) {
        this.abilityManager = PandaAbility.get().getAbilityManager();
        this.ability = ability;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        return this.abilityManager.getAbility(this.ability, constants[0]);
    }

    static {
        AbilityDisplayButton.initConstants();
    }

    private static void initConstants() {
        constants = new int[1];
        AbilityDisplayButton.constants[0] = " ".length();
    }
}
