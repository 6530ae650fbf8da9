package dev.panda.ability.packages.menu;

import com.google.common.collect.Maps;

import dev.panda.ability.packages.Package;
import dev.panda.ability.packages.menu.buttons.edit.PackageDisplayButton;
import dev.panda.ability.packages.menu.buttons.edit.PackageIconButton;
import dev.panda.ability.packages.menu.buttons.edit.PackageLootButton;
import dev.panda.ability.packages.menu.buttons.edit.PackageLoreButton;
import dev.panda.ability.packages.menu.buttons.edit.PackageNameButton;
import dev.panda.ability.packages.menu.buttons.edit.PackagePrizeAmountButton;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.ability.utilities.menu.Menu;
import dev.panda.ability.utilities.menu.buttons.BackButton;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.bukkit.entity.Player;

/**
 * Edits one package, laid out like AbilityEditMenu.
 */
@AllArgsConstructor
public class PackageEditMenu extends Menu {

    private final Package pack;

    @Override
    public String getTitle(Player player) {
        return "&6Editing &f" + pack.getName();
    }

    @Override
    public int getSize() {
        return 36;
    }

    @Override
    public Map<Integer, Button> getButtons(Player player) {
        Map<Integer, Button> buttons = Maps.newHashMap();

        // The package item in the middle of the top row, the edit buttons in the middle of the
        // third row and the back button in the middle of the bottom row.
        buttons.put(4, new PackageDisplayButton(pack));
        buttons.put(20, new PackageNameButton(pack));
        buttons.put(21, new PackageLoreButton(pack));
        buttons.put(22, new PackageIconButton(pack));
        buttons.put(23, new PackagePrizeAmountButton(pack));
        buttons.put(24, new PackageLootButton(pack));
        buttons.put(getSize() - 5, new BackButton(new PackageMenu()));

        return buttons;
    }
}
