package dev.panda.command;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The executor of every top-level command of plugin.yml. It runs the handler whose name is the
 * longest match of the label and the first words, e.g. "pa.give" for "/pa give bob".
 */
public class CommandHandler implements CommandExecutor {

    private static final CommandHandler INSTANCE = new CommandHandler();

    /** Lower-case names and aliases to the commands they run. */
    private static final Map<String, BaseCommand> COMMANDS = new HashMap<>();
    private static final Map<String, Command> ANNOTATIONS = new HashMap<>();

    static void register(BaseCommand command) {
        for (Method method : command.getClass().getMethods()) {
            Command annotation = method.getAnnotation(Command.class);
            if (annotation == null) {
                continue;
            }
            put(annotation.name(), command, annotation);
            for (String alias : annotation.aliases()) {
                put(alias, command, annotation);
            }
            Bukkit.getPluginCommand(annotation.name().split("\\.")[0]).setExecutor(INSTANCE);
        }
    }

    private static void put(String name, BaseCommand command, Command annotation) {
        COMMANDS.put(name.toLowerCase(), command);
        ANNOTATIONS.put(name.toLowerCase(), annotation);
    }

    /**
     * How many of the first args name a subcommand of label: the most words for which
     * "label.word1.word2..." is among names (in lower case), 0 for the label alone, -1 for none.
     */
    static int route(Set<String> names, String label, String[] args) {
        for (int words = args.length; words >= 0; words--) {
            if (names.contains(name(label, args, words))) {
                return words;
            }
        }
        return -1;
    }

    private static String name(String label, String[] args, int words) {
        StringBuilder name = new StringBuilder(label.toLowerCase());
        for (int i = 0; i < words; i++) {
            name.append('.').append(args[i].toLowerCase());
        }
        return name.toString();
    }

    @Override
    public boolean onCommand(CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {
        int words = route(COMMANDS.keySet(), label, args);
        if (words < 0) {
            return false;
        }
        String name = name(label, args, words);
        Command annotation = ANNOTATIONS.get(name);
        if (!annotation.permission().isEmpty() && !sender.hasPermission(annotation.permission())) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }
        if (annotation.inGameOnly() && !(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used in game.");
            return true;
        }
        COMMANDS.get(name).onCommand(new CommandArgs(sender, command, label, args, words));
        return true;
    }
}
