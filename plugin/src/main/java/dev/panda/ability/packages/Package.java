package dev.panda.ability.packages;

import dev.panda.item.ItemBuilder;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * A package: an item that, when opened, gives prizeAmount items drawn from its loot. The name is
 * the key in packages.yml; the display name and lore are what the given item shows.
 */
@Getter
@Setter
@AllArgsConstructor
public class Package {

    private final String name;
    private String displayName;
    private List<String> lore;
    private Material material;
    private int data;
    private int prizeAmount;
    private List<ItemStack> loot;

    public ItemStack getPackageItem(int amount) {
        return new ItemBuilder(material, amount, data)
                .name(displayName)
                .lore(lore)
                .build();
    }
}
