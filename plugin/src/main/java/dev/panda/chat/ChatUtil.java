package dev.panda.chat;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Colour codes are written with '&' and turned into the server's colour codes by translate.
 */
public class ChatUtil {

    public static final String NORMAL_LINE = ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "------------------------------------------------";

    /**
     * Null stays null, so a message that failed to decode reaches the sender as null.
     */
    public static String translate(String text) {
        if (text == null) {
            return null;
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static List<String> translate(List<String> lines) {
        return lines.stream().map(ChatUtil::translate).collect(Collectors.toList());
    }

    public static void message(Player player, String text) {
        player.sendMessage(translate(text));
    }

    public static void sender(CommandSender sender, String text) {
        sender.sendMessage(translate(text));
    }

    public static void log(String text) {
        Bukkit.getConsoleSender().sendMessage(translate(text));
    }

    /**
     * First letter upper case and the rest lower case: "sTICK" gives "Stick".
     */
    public static String capitalize(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }
}
