/*
 * Handles the edit subcommand by opening an ability menu for the player who ran it. A new menu
 * object is built on every call.
 */
package dev.panda.ability.commands.ability.subcommands;

import dev.panda.ability.abilities.menu.AbilityMenu;
import dev.panda.command.BaseCommand;
import dev.panda.command.Command;
import dev.panda.command.CommandArgs;

public class AbilityEditCommand extends BaseCommand {

    @Command(name = "pandaability.edit", permission = "pandaability.ability.edit", aliases = {"pability.edit","ability.edit","pa.edit"})
    @Override
    public void onCommand(CommandArgs args) {
        new AbilityMenu().openMenu(args.getPlayer());
    }
}
