/*
 * SnowBall defines an ability whose thrown snowballs or eggs slow and blind the player they hit. A
 * static block decodes the ability name once, by AES, from segments of the class's source file
 * name. onInteract checks that the ability is enabled and off cooldown, then records cooldowns.
 * onLaunch tags projectiles thrown while the ability item is held, using metadata named by
 * getAbility(). onDamage applies the effects only for projectiles carrying that tag, so untagged
 * throws do nothing here.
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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class SnowBall extends Ability {

    private final PandaAbility plugin = PandaAbility.get();

    /**
     * Holds one decoded string, the ability name passed to the superclass.
     */
    private static String[] strings;
    /**
     * Cut from the file name and cleared right after initAbilityNames reads segments 0 and 1.
     */
    private static String[] encodedParts;
    private static int[] constants;
    public SnowBall() {
        // Depends on the static block having already filled strings.
        super(strings[constants[0]]);
    }

    @EventHandler
    public void onLaunch(ProjectileLaunchEvent event) {
        // The ability item must still be in the player's hand when the launch fires; the stored
        // value is true, but onDamage only checks that the tag exists.
        if (isTrue(event.getEntity().getShooter() instanceof Player ? constants[1] : constants[0])) {
            Player player = (Player) event.getEntity().getShooter();

            if (isTrue(isAbility(player.getItemInHand()) ? 1 : 0)) {
                event.getEntity().setMetadata(getAbility(), new FixedMetadataValue(plugin, constants[1]!=0));
            }
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (isFalse(isAbility(event.getItem()) ? 1 : 0)) {
            return;
        }

        // Unlike the rocket, this handler cancels only when a check fails, so on success the
        // item's normal throw goes ahead.
        if (isTrue(event.getAction().equals(Action.RIGHT_CLICK_AIR) ? 1 : 0) || isTrue(event.getAction().equals(Action.RIGHT_CLICK_BLOCK) ? 1 : 0)) {
            Player player = event.getPlayer();

            // Each rejection cancels the throw, sends its message and returns before any cooldown
            // is recorded.
            if (isFalse(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
                event.setCancelled(constants[1]!=0);
                plugin.getAbilityManager().disable(player, getName());
                return;
            }

            if (isTrue(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
                event.setCancelled(constants[1]!=0);
                plugin.getAbilityManager().stillGlobalCooldown(player);
                player.updateInventory();
                return;
            }

            if (isTrue(hasCooldown(player) ? 1 : 0)) {
                event.setCancelled(constants[1]!=0);
                plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                player.updateInventory();
                return;
            }

            if (isTrue(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
                plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            }

            // The configured seconds are converted to milliseconds, so 15 becomes 15000.
            setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
            plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
            plugin.getAbilityManager().playerMessage(player, getAbility());
        }
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only player victims hit by a projectile go on; any other damager returns.
        if (isTrue(event.getEntity() instanceof Player ? constants[1] : constants[0])) {
            Projectile projectile;

            if (isTrue(event.getDamager() instanceof Projectile ? constants[1] : constants[0])) {
                projectile = (Projectile) event.getDamager();
            } else {
                return;
            }

            // The snowball and egg branches are identical and both need the onLaunch tag. Tags are
            // set only for player shooters, so the shooter cast holds for tagged projectiles.
            if (isTrue(projectile instanceof Snowball ? constants[1] : constants[0]) && isTrue(projectile.hasMetadata(getAbility()) ? constants[1] : constants[0])) {
                Player player = (Player) event.getEntity();
                Player shooter = (Player) projectile.getShooter();
                // Removing the effects first lets the new ones replace any active slowness or
                // blindness, even a stronger or longer one. Each lasts 120 ticks, six seconds at
                // 20 ticks per second, at amplifier 1, meaning level II.
                player.removePotionEffect(PotionEffectType.SLOW);
                player.removePotionEffect(PotionEffectType.BLINDNESS);
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, constants[2], constants[1]));
                player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, constants[2], constants[1]));
                plugin.getAbilityManager().targetMessage(player, shooter, getAbility());
            } else if (isTrue(projectile instanceof Egg ? constants[1] : constants[0]) && isTrue(projectile.hasMetadata(getAbility()) ? constants[1] : constants[0])) {
                Player player = (Player) event.getEntity();
                Player shooter = (Player) projectile.getShooter();
                player.removePotionEffect(PotionEffectType.SLOW);
                player.removePotionEffect(PotionEffectType.BLINDNESS);
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, constants[2], constants[1]));
                player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, constants[2], constants[1]));
                plugin.getAbilityManager().targetMessage(player, shooter, getAbility());
            }
        }
    }

    /**
     * A single slot, produced by AES from segments 0 and 1.
     */
    private static void initAbilityNames() {
        strings = new String[constants[1]];
        strings[constants[0]] = decryptAes(encodedParts[constants[0]], encodedParts[constants[1]]);
        encodedParts = null;
    }

    /**
     * Frame 0 is this method, so the file name is this class's recorded source file name.
     */
    private static void initEncodedParts() {
        // The encoded string parts are taken from the source file name
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Keeps the text between the first ä and the last ü and splits it on ö; a missing ü makes
        // substring throw.
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    /**
     * Takes the 32-byte SHA-256 of the key text as an AES-256 key and deciphers the Base64 input;
     * failures print the trace and return null, which leaves the ability name null.
     */
    private static String decryptAes(String input, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[3], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initConstants() {
        // 0 and 1 serve as indexes and as the ints passed to isTrue, 120 is the effect duration in
        // ticks, and 2 is the cipher mode.
        constants = new int[]{ 0, 1, 120, 2 };
    }

    /**
     * Turns the 1/0 results of the handlers' ternaries back into booleans.
     */
    private static boolean isTrue(int value) {
        return value != 0;
    }

    private static boolean isFalse(int value) {
        return value == 0;
    }

    static {
        // initConstants must come first because both later calls index constants.
        initConstants();
        initEncodedParts();
        initAbilityNames();
    }

}
