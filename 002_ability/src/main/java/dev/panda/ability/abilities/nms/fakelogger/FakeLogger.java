package dev.panda.ability.abilities.nms.fakelogger;

import org.bukkit.entity.Player;

public interface FakeLogger {
    void hideArmor(final Player player);
}
