// Stand-in for the AquaCore plug-in's API, written from this plug-in's callers: only the members it calls.
package me.activated.core.api.player;

public interface GlobalPlayer {

    int getRankWeight();
}
