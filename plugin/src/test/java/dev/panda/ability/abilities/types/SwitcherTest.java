/*
 * Checks that Switcher's damage handler exchanges the positions of a player hit by a snowball
 * carrying the ability's metadata and of the player who threw it. The test puts both players on a
 * fresh server, tags the snowball, feeds one projectile damage event to onDamage, and then reads
 * both locations. The swap is expected to have happened even though the handler then ends in an
 * exception.
 */
package dev.panda.ability.abilities.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.StandInPlayer;
import org.bukkit.craftbukkit.entity.StandInProjectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.Test;

class SwitcherTest {

    @Test
    void aSnowballOfTheAbilitySwapsTheHitPlayerWithTheShooter() {
        Bukkit.setServer(new CraftServer());
        StandInPlayer hit = new StandInPlayer("Alex", new Location(null, 0, 64, 0));
        StandInPlayer shooter = new StandInPlayer("Steve", new Location(null, 10, 64, 10));
        Switcher switcher = new Switcher();
        Snowball snowball = new StandInProjectile.StandInSnowball(shooter, shooter.getLocation());
        // The metadata key is whatever getAbility returns, and the plug-in given to the metadata
        // value is null.
        snowball.setMetadata(switcher.getAbility(), new FixedMetadataValue(null, true));

        // The swap is then told through the AbilityManager, which no plug-in holds here: onEnable stops at
        // FileConfig, whose strings are hidden in its source file name.
        assertThrows(NullPointerException.class,
                () -> switcher.onDamage(new EntityDamageByEntityEvent(snowball, hit, DamageCause.PROJECTILE, 1)));
        // Hit started at x 0 and the shooter at x 10, so these two checks show the positions were
        // exchanged before onDamage threw.
        assertEquals(10, hit.getLocation().getX());
        assertEquals(0, shooter.getLocation().getX());
    }
}
