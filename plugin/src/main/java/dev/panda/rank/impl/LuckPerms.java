package dev.panda.rank.impl;

import dev.panda.rank.Rank;

import java.util.UUID;

import net.luckperms.api.model.group.Group;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Reads the player's primary group from the LuckPerms API that LuckPerms registers with the
 * server's services manager.
 */
public class LuckPerms implements Rank {

    @Override
    public String getName(UUID uuid) {
        return getGroup(uuid).getName();
    }

    @Override
    public String getPrefix(UUID uuid) {
        return getGroup(uuid).getCachedData().getMetaData().getPrefix();
    }

    @Override
    public String getSuffix(UUID uuid) {
        return getGroup(uuid).getCachedData().getMetaData().getSuffix();
    }

    @Override
    public String getColor(UUID uuid) {
        // LuckPerms keeps no rank colour, so this is the group name, as in HestiaCore.
        return getGroup(uuid).getName();
    }

    @Override
    public String getRealName(Player player) {
        return null;
    }

    @Override
    public int getWeight(UUID uuid) {
        return getGroup(uuid).getWeight().orElse(0);
    }

    private Group getGroup(UUID uuid) {
        final net.luckperms.api.LuckPerms api = Bukkit.getServicesManager().getRegistration(net.luckperms.api.LuckPerms.class).getProvider();

        return api.getGroupManager().getGroup(api.getUserManager().getUser(uuid).getPrimaryGroup());
    }
}
