/*
 * Abstracts per-player rank data looked up by UUID, so each rank backend supplies display text and
 * an ordering weight.
 */
package dev.panda.rank;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface Rank {

    String getName(UUID uuid);

    String getPrefix(UUID uuid);

    String getSuffix(UUID uuid);

    String getColor(UUID uuid);

    String getRealName(Player player);

    int getWeight(UUID uuid);

}
