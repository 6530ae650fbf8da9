package dev.panda.ability.abilities.nms.ghost;

import org.bukkit.entity.Player;

public interface Ghost {
    void hideArmor(final Player player);
}
