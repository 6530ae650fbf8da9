// Stand-in for the Vault plug-in's API, written from this plug-in's callers: only the members it calls.
package net.milkbowl.vault.chat;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Provided by the installed rank plug-in, which registers it with the server's services manager.
 */
public abstract class Chat {

    public abstract String getName();

    public abstract String getPrimaryGroup(Player player);

    public abstract String getGroupPrefix(World world, String group);

    public abstract String getGroupSuffix(World world, String group);

    public abstract int getGroupInfoInteger(World world, String group, String node, int defaultValue);
}
