package dev.panda.rank.impl;

import dev.panda.rank.Rank;

import java.util.UUID;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Takes the rank data through Vault's chat provider, found in the server's services manager.
 * Lookups are for online players.
 */
public class Zoom implements Rank {

    @Override
    public String getName(UUID uuid) {
        return getChat().getPrimaryGroup(Bukkit.getPlayer(uuid));
    }

    @Override
    public String getPrefix(UUID uuid) {
        final Player player = Bukkit.getPlayer(uuid);

        return getChat().getGroupPrefix(player.getWorld(), getChat().getPrimaryGroup(player));
    }

    @Override
    public String getSuffix(UUID uuid) {
        final Player player = Bukkit.getPlayer(uuid);

        return getChat().getGroupSuffix(player.getWorld(), getChat().getPrimaryGroup(player));
    }

    @Override
    public String getColor(UUID uuid) {
        // Vault keeps no rank colour, so this is the group name, as in HestiaCore.
        return getName(uuid);
    }

    @Override
    public String getRealName(Player player) {
        return null;
    }

    @Override
    public int getWeight(UUID uuid) {
        final Player player = Bukkit.getPlayer(uuid);

        return getChat().getGroupInfoInteger(player.getWorld(), getChat().getPrimaryGroup(player), "weight", 0);
    }

    protected Chat getChat() {
        return Bukkit.getServicesManager().getRegistration(Chat.class).getProvider();
    }
}
