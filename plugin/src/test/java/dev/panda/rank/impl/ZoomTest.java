/*
 * Checks that the Zoom rank source reads a player's rank through Vault's Chat service. VipChat is
 * registered with the services manager before Zoom is built, and one player is made online. The
 * test then expects that player's group name, prefix, suffix and weight, looked up by UUID, to be
 * exactly what VipChat gives for "vip".
 */
package dev.panda.rank.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.panda.rank.Rank;

import java.io.File;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.StandInPlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZoomTest {

    /** A rank plug-in's Vault chat provider: everybody is in "vip", whose weight is 40. */
    private static class VipChat extends Chat {
        public String getName() {
            return "Zoom";
        }

        public String getPrimaryGroup(Player player) {
            return "vip";
        }

        public String getGroupPrefix(World world, String group) {
            return "[" + group + "] ";
        }

        public String getGroupSuffix(World world, String group) {
            return " (" + group + ")";
        }

        public int getGroupInfoInteger(World world, String group, String node, int defaultValue) {
            // Any other group or node gets the caller's default, so 40 can only come from asking
            // for node "weight" of group "vip".
            return group.equals("vip") && node.equals("weight") ? 40 : defaultValue;
        }
    }

    @Test
    void takesTheRankFromVaultsChatProvider(@TempDir File folder) throws Exception {
        CraftServer server = new CraftServer();
        Bukkit.setServer(server);
        server.setPluginsFolder(folder);
        server.getServicesManager().register(Chat.class, new VipChat(), server.loadPlugin(getClass().getClassLoader()),
                ServicePriority.Normal);
        StandInPlayer player = new StandInPlayer("Steve", new Location(null, 0, 64, 0));
        // VipChat's getPrimaryGroup takes a Player, not a UUID, so the player is made online where
        // it can be found by the UUID the checks pass.
        server.addPlayer(player);

        Rank rank = new Zoom();

        assertEquals("vip", rank.getName(player.getUniqueId()));
        // "[vip] " comes from getGroupPrefix with the group name, showing that the primary group
        // is the one passed on.
        assertEquals("[vip] ", rank.getPrefix(player.getUniqueId()));
        assertEquals(" (vip)", rank.getSuffix(player.getUniqueId()));
        assertEquals(40, rank.getWeight(player.getUniqueId()));
    }
}
