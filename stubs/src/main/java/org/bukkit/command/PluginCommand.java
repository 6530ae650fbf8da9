// Stand-in for the Bukkit API: a plugin.yml command owned by a plug-in. It checks no permission itself.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;

    public PluginCommand(String name, String description, String usageMessage, List<String> aliases, Plugin owner) {
        super(name, description, usageMessage, aliases);
        this.owningPlugin = owner;
    }

    // As on the server, a false answer from the executor (or no executor) sends the usage text, "<command>" replaced
    // by the label, and a disabled plug-in's command fails.
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!this.owningPlugin.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + this.owningPlugin.getDescription().getFullName() + " - plugin is disabled.");
        }
        boolean success = this.executor != null && this.executor.onCommand(sender, this, commandLabel, args);
        if (!success && getUsage().length() > 0) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    public Plugin getPlugin() {
        return this.owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return this.executor;
    }
}
