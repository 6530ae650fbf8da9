// Stand-in for the Bukkit API: what a plug-in hooks on its plugin.yml commands.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
