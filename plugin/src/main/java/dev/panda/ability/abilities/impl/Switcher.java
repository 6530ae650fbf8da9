/*
 * Swaps the places of two players when an egg or snowball thrown with this ability's item hits
 * another player. Right-clicking with the item checks that the ability is enabled and that no
 * global or personal cooldown is running. If any check fails, the click is cancelled. Otherwise
 * the cooldowns are set and the thrower is messaged. Every projectile a player launches while
 * holding the item is tagged with metadata under the ability key. A later hit by a tagged egg or
 * snowball teleports the target and the shooter to each other's positions. The ability name is
 * read once in the static block from this class's source file name, before the constructor passes
 * it to the superclass.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.metadata.FixedMetadataValue;

public class Switcher extends Ability {

    private final PandaAbility plugin = PandaAbility.get();
    private static String[] names;
    private static String[] encodedParts;

    static {
        // Order matters: decodeNames reads the pieces loaded here and then clears them.
        loadEncodedParts();
        decodeNames();
    }

    public Switcher() {
        super(names[0]);
    }

    @EventHandler
    public void onLaunch(ProjectileLaunchEvent event) {
        // Shooters can be non-players, such as mobs or dispensers, and only player shooters are
        // tagged.
        if (nonZero(event.getEntity().getShooter() instanceof Player)) {
            Player player = (Player) event.getEntity().getShooter();

            // The item is checked at launch time, so switching items afterwards doesn't remove the
            // tag.
            if (nonZero(isAbility(player.getItemInHand()))) {
                // The key is the ability identifier; onDamage checks only for the key's presence,
                // not for the stored true value.
                event.getEntity().setMetadata(getAbility(), new FixedMetadataValue(plugin, true));
            }
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (zero(isAbility(event.getItem()))) return;

        // Only right-clicks, which throw the item, go through the checks.
        if (nonZero(event.getAction().equals(Action.RIGHT_CLICK_AIR)) || nonZero(event.getAction().equals(Action.RIGHT_CLICK_BLOCK))) {
            Player player = event.getPlayer();

            if (zero(plugin.getAbilityManager().isEnable(getAbility()))) {
                // Each blocked case cancels the interaction so the throw doesn't happen.
                event.setCancelled(true);
                plugin.getAbilityManager().disable(player, getName()); return;
            }

            if (nonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player))) {
                event.setCancelled(true);
                plugin.getAbilityManager().stillGlobalCooldown(player);
                // Resends the inventory so the client view matches after the cancelled use.
                player.updateInventory(); return;
            }

            if (nonZero(hasCooldown(player))) {
                event.setCancelled(true);
                plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                player.updateInventory(); return;
            }

            if (nonZero(plugin.getGlobalCooldownManager().isGlobalCooldown())) {
                plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            }

            // Seconds from config become milliseconds: 10 becomes 10000.
            setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));

            plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
            // The target message is sent later, on a hit, in onDamage.
            plugin.getAbilityManager().playerMessage(player, getAbility());
        }
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only projectile hits on players are handled; melee hits are ignored.
        if (nonZero(event.getEntity() instanceof Player) && nonZero(event.getDamager() instanceof Projectile)) {
            Projectile projectile = (Projectile) event.getDamager();

            // The egg and snowball branches do the same swap; other tagged projectile types do
            // nothing.
            if (nonZero(projectile instanceof Egg) && nonZero(projectile.hasMetadata(getAbility()))) {
                Player damaged = (Player) event.getEntity();
                // The cast relies on the tag, which onLaunch sets only when the shooter is a
                // player.
                Player shooter = (Player) projectile.getShooter();

                // Both positions are copied before either teleport, so the swap uses positions
                // from before the move: target at A and shooter at B end up at B and A.
                Location damagedLocation = damaged.getLocation().clone();
                Location shooterLocation = shooter.getLocation().clone();

                damaged.teleport(shooterLocation);
                shooter.teleport(damagedLocation);

                // Only the hit player is messaged here; the thrower was messaged when the throw
                // was made.
                plugin.getAbilityManager().targetMessage(damaged, shooter, getAbility());
            } else if (nonZero(projectile instanceof Snowball) && nonZero(projectile.hasMetadata(getAbility()))) {
                Player damaged = (Player) event.getEntity();
                Player shooter = (Player) projectile.getShooter();

                Location damagedLocation = damaged.getLocation().clone();
                Location shooterLocation = shooter.getLocation().clone();

                damaged.teleport(shooterLocation);
                shooter.teleport(damagedLocation);

                plugin.getAbilityManager().targetMessage(damaged, shooter, getAbility());
            }
        }
    }

    private static void decodeNames() {
        names = new String[1];
        names[0] = decode(encodedParts[0], encodedParts[1]);
        // Only the decoded name stays in memory.
        encodedParts = null;
    }

    // The ability name is stored encoded inside this class's source file name.
    private static void loadEncodedParts() {
        // Frame 0 is this method, which gives the source file name recorded for this class.
        String fileName = new Exception().getStackTrace()[0].getFileName();
        // Keeps the text between the first and last marker characters, then splits it on the third
        // marker into the text and the key.
        encodedParts = fileName.substring(fileName.indexOf("\u00e4") + 1, fileName.lastIndexOf("\u00fc"))
                .split("\u00f6");
    }

    // Base64-decodes the text and XORs it with the repeating key.
    private static String decode(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = 0;
        char[] cs = encoded.toCharArray();
        int length = cs.length;
        int i = 0;
        while (i < length) {
            char c = cs[i];
            // Each decoded char is XORed with the key char at index i mod key length, so the key
            // repeats along the text.
            builder.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
            i++;
        }
        return String.valueOf(builder);
    }

    private static boolean nonZero(boolean value) {
        // Returns its argument unchanged; zero below returns the negation.
        return value;
    }

    private static boolean zero(boolean value) {
        return !value;
    }
}
