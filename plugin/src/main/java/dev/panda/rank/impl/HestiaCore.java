/*
 * Forwards rank name, prefix and suffix lookups for a UUID straight to the HestiaAPI singleton,
 * while weight is a constant zero and real name is null.
 */
package dev.panda.rank.impl;

import dev.panda.rank.Rank;

import java.util.UUID;

import me.quartz.hestia.HestiaAPI;

import org.bukkit.entity.Player;

public class HestiaCore implements Rank {

    private static int[] ints;

    private static void initConstants() {
        ints = new int[1];
        // The expression evaluates to zero, the weight returned for every player.
        ints[0] = (0xc0 ^ 0xab ^ (0x65 ^ 0x7a) << (" ".length() << " ".length())) << (" ".length() << " ".length()) & (((0xc5 ^ 0x90) << " ".length() ^ 145 + 50 - 91 + 85) << (" ".length() << " ".length()) ^ -" ".length());
    }

    static {
        initConstants();
    }

    @Override
    public String getName(UUID uuid) {
        return HestiaAPI.instance.getRank(uuid);
    }

    @Override
    public String getPrefix(UUID uuid) {
        return HestiaAPI.instance.getRankPrefix(uuid);
    }

    @Override
    public String getSuffix(UUID uuid) {
        return HestiaAPI.instance.getRankSuffix(uuid);
    }

    @Override
    public String getColor(UUID uuid) {
        // Uses the same getRank call as getName, so colour and name are the same string.
        return HestiaAPI.instance.getRank(uuid);
    }

    @Override
    public String getRealName(Player player) {
        return null;
    }

    @Override
    public int getWeight(UUID uuid) {
        return ints[0];
    }
}
