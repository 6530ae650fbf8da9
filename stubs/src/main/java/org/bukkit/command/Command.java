// Stand-in for the Bukkit API: only the members this plug-in and the stand-in server use.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        // A null description or usage gets Bukkit's defaults here; Bukkit's four-argument
        // constructor stores null as given.
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<String>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getUsage() {
        return this.usageMessage;
    }

    public List<String> getAliases() {
        return this.aliases;
    }

    @Override
    public String toString() {
        return getClass().getName() + '(' + this.name + ')';
    }
}
