/*
 * Handles the package edit subcommand by opening a new PackageMenu for the player who ran it,
 * without reading any arguments.
 */
package dev.panda.ability.commands.packages.subcommands;

import dev.panda.ability.packages.menu.PackageMenu;
import dev.panda.command.BaseCommand;
import dev.panda.command.Command;
import dev.panda.command.CommandArgs;

public class PackageEditCommand extends BaseCommand {

    @Override
    @Command(name = "pandapackage.edit", permission = "pandapackage.package.edit", aliases = {"package.edit", "pack.edit", "pp.edit"})
    public void onCommand(CommandArgs args) {
        new PackageMenu().openMenu(args.getPlayer());
    }
}
