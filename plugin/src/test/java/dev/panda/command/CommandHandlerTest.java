/*
 * Checks the command framework. route picks the registered name that best matches the label and
 * its leading arguments, and the executors hooked to plugin.yml's labels refuse senders that lack
 * a permission or are not in game before the handler is reached. Setup runs once for the class, on
 * one shared server whose plug-in is enabled from the test class path, and then builds the ability
 * and package edit commands.
 */
package dev.panda.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.panda.ability.commands.ability.subcommands.AbilityEditCommand;
import dev.panda.ability.commands.packages.subcommands.PackageEditCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.StandInPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandHandlerTest {

    private static CraftServer server;

    @BeforeAll
    static void start(@TempDir File folder) throws Exception {
        server = new CraftServer();
        Bukkit.setServer(server);
        server.setPluginsFolder(folder);
        // Enabling registers plugin.yml's commands; onEnable itself stops at FileConfig, whose strings are
        // hidden in its source file name, and the host then disables the plug-in.
        server.enablePlugin(server.loadPlugin(CommandHandlerTest.class.getClassLoader()));
        // The two edit commands are built after enabling and are not kept; the tests reach them
        // only through the pa, pack and pp labels.
        new AbilityEditCommand();
        new PackageEditCommand();
    }

    /** Runs the executor that the framework hooked to the label, as the server does for an enabled plug-in. */
    private static boolean execute(CommandSender sender, String label, String... args) {
        PluginCommand command = server.getPluginCommand(label);
        // The executor is called directly, so the label passed to it is exactly the alias the test
        // names.
        return command.getExecutor().onCommand(sender, command, label, args);
    }

    @Test
    void routesTheLongestDottedNameOfTheLabel() {
        HashSet<String> names = new HashSet<>(Arrays.asList("pandaability", "pandaability.give", "pa.give"));

        // Label and argument are matched regardless of case, so "pa.give" is found; 1 is the one
        // argument folded into that name, leaving "Steve".
        assertEquals(1, CommandHandler.route(names, "PA", new String[] {"Give", "Steve"}));
        // No "pandaability.list" is registered, so the bare label matches and 0 arguments are
        // used.
        assertEquals(0, CommandHandler.route(names, "pandaability", new String[] {"list"}));
        // Neither "pa.list" nor a bare "pa" is in the set, which gives -1.
        assertEquals(-1, CommandHandler.route(names, "pa", new String[] {"list"}));
    }

    @Test
    void refusesAPlayerWithoutThePermission() {
        StandInPlayer player = new StandInPlayer("Alex", new Location(null, 0, 64, 0));

        // Alex holds no permissions, so "pa edit" returns true and answers with exactly one
        // message.
        assertTrue(execute(player, "pa", "edit"));
        assertEquals(1, player.getMessages().size());
        assertTrue(player.getMessages().get(0).contains("permission"));
    }

    @Test
    void refusesTheConsoleWhereTheCommandIsInGameOnly() {
        List<String> messages = new ArrayList<>();
        CommandSender console = new CommandSender() {
            public void sendMessage(String message) {
                messages.add(message);
            }

            public void sendMessage(String[] lines) {
                messages.addAll(Arrays.asList(lines));
            }

            public boolean hasPermission(String name) {
                return true;
            }

            public boolean isOp() {
                return true;
            }

            public String getName() {
                return "CONSOLE";
            }
        };

        // The console holds every permission and is op, so the refusal checked here is the in-game
        // rule, not a permission check; "EDIT" in capitals still reaches the edit command.
        assertTrue(execute(console, "pack", "EDIT"));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("in game"));
    }

    @Test
    void handsAPermittedPlayerToTheHandler() {
        StandInPlayer player = new StandInPlayer("Steve", new Location(null, 0, 64, 0));
        // The node the package edit command on "pp" asks for.
        player.addPermission("pandapackage.package.edit");

        // The handler gets a CommandArgs, which cannot load: its strings are hidden in its source file name.
        assertThrows(LinkageError.class, () -> execute(player, "pp", "edit"));
        // No message was sent, so both the permission check and the in-game check passed before
        // the handler was reached.
        assertTrue(player.getMessages().isEmpty());
    }
}
