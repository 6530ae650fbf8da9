// Stand-in for the AquaCore plug-in's API, written from this plug-in's callers: only the members it calls.
package me.activated.core.plugin;

import java.util.UUID;

import me.activated.core.api.player.GlobalPlayer;
import me.activated.core.api.player.PlayerData;

import org.bukkit.entity.Player;

/**
 * The running AquaCore provides the implementation and sets INSTANCE to it.
 */
public abstract class AquaCoreAPI {

    public static AquaCoreAPI INSTANCE;

    public abstract PlayerData getPlayerData(UUID uuid);

    public abstract GlobalPlayer getGlobalPlayer(UUID uuid);

    public abstract String getRealName(Player player);
}
