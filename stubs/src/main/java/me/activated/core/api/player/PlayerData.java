// Stand-in for the AquaCore plug-in's API, written from this plug-in's callers: only the members it calls.
package me.activated.core.api.player;

public interface PlayerData {

    RankData getHighestRank();

    /**
     * The rank that getHighestRank gives.
     */
    interface RankData {

        String getName();

        String getPrefix();

        String getSuffix();

        String getColor();
    }
}
