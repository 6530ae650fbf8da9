/*
 * Fires a snowball that slows the player it hits. onInteract handles a right-click with the
 * ability item: it cancels the interaction and refuses the use if the ability is disabled or a
 * global or personal cooldown is running. Otherwise it launches a snowball, runs the uses check
 * and starts both cooldowns. onLaunch marks projectiles fired while the shooter holds the ability
 * item with metadata keyed by getAbility(). onDamage acts only on snowballs that carry that mark
 * and replaces the hit player's slowness. The name given to the superclass is decrypted into a
 * static one-entry table when the class loads.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class FreezeGun extends Ability {

    /**
     * Plugin singleton; the managers and the metadata owner come from it.
     */
    private final PandaAbility plugin = PandaAbility.get();

    /**
     * One entry, the name passed to the Ability constructor.
     */
    private static String[] strings;

    private static String[] encryptedStrings;

    /**
     * Holds 0, 1, 200, 4 and 2: array indices, the true flag, the effect's duration and amplifier,
     * and the cipher mode.
     */
    private static int[] constants;

    static {
        // initConstants must run first, since the other two steps index into constants.
        initConstants();
        loadEncryptedStrings();
        decryptStrings();
    }

    public FreezeGun() {
        super(strings[constants[0]]);
    }

    @EventHandler
    public void onLaunch(final ProjectileLaunchEvent event) {
        // Only a Player shooter has an item in hand to check, so projectiles from other shooters
        // are never marked.
        if (isNonZero(event.getEntity().getShooter() instanceof Player ? 1 : 0)) {
            final Player shooter = (Player) event
                    .getEntity().getShooter();
            if (isNonZero(isAbility(shooter.getItemInHand()) ? 1 : 0)) {
                // The value is true (constants[1] is 1), but onDamage only checks that the key
                // exists.
                event.getEntity().setMetadata(getAbility(),
                        new FixedMetadataValue(plugin, constants[1] != 0));
            }
        }
    }

    @EventHandler
    public void onInteract(final PlayerInteractEvent event) {
        if (isZero(isAbility(event.getItem()) ? 1 : 0)) {
            return;
        }
        // Returns unless the action is a right-click on air or on a block.
        if ((isZero(event.getAction().equals(Action.RIGHT_CLICK_AIR) ? 1 : 0))
                && !(isNonZero(event.getAction().equals(Action.RIGHT_CLICK_BLOCK) ? 1 : 0))) {
            return;
        }
        // The event is cancelled before any check, so the item's normal use never happens, whether
        // or not the ability fires.
        event.setCancelled(constants[1] != 0);
        final Player player = event.getPlayer();
        if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
            plugin.getAbilityManager().disable(player, this.getName());
            return;
        }
        if (isNonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
            plugin.getAbilityManager().stillGlobalCooldown(player);
            // Resends the inventory so the client matches the server after the cancelled use.
            player.updateInventory();
            return;
        }
        if (isNonZero(hasCooldown(player) ? 1 : 0)) {
            plugin.getAbilityManager().stillCooldown(player, getName(),
                    getCooldown(player));
            player.updateInventory();
            return;
        }
        final Snowball snowball = player
                .launchProjectile(Snowball.class);
        snowball.setFallDistance(100.0f);
        // Uses are counted only when the ability has them enabled, and the check gets the item now
        // in the player's hand.
        if (isNonZero(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) {
            plugin.getUsesManager().checkUses(getAbility(), player,
                    player.getItemInHand());
        }
        if (isNonZero(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
            plugin.getGlobalCooldownManager().setGlobalCooldown(player);
        }
        // The cooldown in seconds becomes milliseconds, e.g. 10 becomes 10000.
        setCooldown(player,
                TimeUnit.SECONDS.toMillis((plugin.getAbilityManager().getCooldown(getAbility()))));
        plugin.getAbilityManager().cooldownExpired(player, getName(),
                getAbility());
        plugin.getAbilityManager().playerMessage(player, getAbility());
    }

    @EventHandler
    public void onDamage(final EntityDamageByEntityEvent event) {
        // Both casts below rely on these checks: the victim must be a player and the damager a
        // projectile.
        if ((isNonZero(event.getEntity() instanceof Player ? 1 : 0))
                && (isNonZero(event.getDamager() instanceof Projectile ? 1 : 0))) {
            final Projectile projectile = (Projectile) event
                    .getDamager();
            if ((isNonZero(projectile instanceof Snowball ? 1 : 0))
                    && (isNonZero(projectile.hasMetadata(getAbility()) ? 1 : 0))) {
                final Player target = (Player) event
                        .getEntity();
                // onLaunch sets the metadata only when the shooter is a Player, so this cast holds
                // for marked snowballs.
                final Player shooter = (Player) projectile
                        .getShooter();
                // Removing any existing slowness first lets the new effect apply even when a
                // stronger or longer one is present.
                target.removePotionEffect(PotionEffectType.SLOW);
                // The duration is constants[2] = 200 ticks, 10 seconds at 20 ticks per second, and
                // the amplifier constants[3] = 4 is shown by Bukkit as Slowness V.
                target.addPotionEffect(
                        new PotionEffect(PotionEffectType.SLOW, constants[2], constants[3]));
                "".length();
                plugin.getAbilityManager().targetMessage(target,
                        shooter, getAbility());
            }
        }
    }

    private static void decryptStrings() {
        // strings[0] is decrypted from part 0 (ciphertext) and part 1 (key); the parts are then
        // dropped.
        strings = new String[constants[1]];
        strings[constants[0]] = decryptBlowfish(encryptedStrings[constants[0]], encryptedStrings[constants[1]]);
        encryptedStrings = null;
    }

    // The encrypted string parts are embedded in the source file name.
    private static void loadEncryptedStrings() {
        final String fileName = new Exception().getStackTrace()[constants[0]]
                .getFileName();
        encryptedStrings = fileName
                .substring(
                        fileName.indexOf("\u00e4") + constants[1],
                        fileName.lastIndexOf("\u00fc"))
                .split("\u00f6");
    }

    private static String decryptBlowfish(final String encrypted,
            String key) {
        try {
            // The key is the full 16-byte MD5 digest of the key text; constants[4] = 1 << 1 = 2 is
            // Cipher.DECRYPT_MODE.
            final SecretKeySpec keySpec = new SecretKeySpec(
                    MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)),
                    "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[4], keySpec);
            return new String(cipher.doFinal(
                    Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception exception) {
            // On any failure the stack trace is printed and null is returned, which leaves
            // strings[0] null.
            exception.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        // " ".length() supplies 1, and 1 << 1 gives 2.
        constants = new int[5];
        constants[0] = 0;
        constants[1] = " ".length();
        constants[2] = 200;
        constants[3] = 4;
        constants[4] = " ".length() << " ".length();
    }

    private static boolean isNonZero(final int value) {
        return value != 0;
    }

    private static boolean isZero(final int value) {
        return value == 0;
    }
}
