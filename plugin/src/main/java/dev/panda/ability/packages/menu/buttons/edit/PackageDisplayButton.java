/*
 * Renders a package as a display item built from its material, data, display name and lore; it
 * defines no click handler of its own.
 */
package dev.panda.ability.packages.menu.buttons.edit;

import dev.panda.ability.packages.Package;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.item.ItemBuilder;

import lombok.AllArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

@AllArgsConstructor
public class PackageDisplayButton extends Button {

    private final Package pack;

    @Override
    public ItemStack getButtonItem(Player player) {
        return new ItemBuilder(pack.getMaterial())
                .data(pack.getData())
                .name(pack.getDisplayName())
                .lore(pack.getLore())
                .build();
    }
}
