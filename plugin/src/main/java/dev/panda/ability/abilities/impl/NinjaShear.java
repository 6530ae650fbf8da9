/*
 * Lets a player who was hit by another player use the ability item to teleport to that attacker.
 * onDamage records each player-on-player hit in TAGGED and gives the victim a 15-second
 * CooldownUtil entry. On a right click with the item, onInteract runs the enable and cooldown
 * checks and needs an online tagger. It then charges the item, starts cooldowns, teleports and
 * messages. The static block builds the ability name and cooldown keys by decrypting pieces of the
 * class's recorded source file name.
 */
package dev.panda.ability.abilities.impl;

import com.google.common.collect.Maps;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.CooldownUtil;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class NinjaShear extends Ability {

    private final PandaAbility plugin = PandaAbility.get();
    /**
     * Maps a victim's UUID to the UUID of the player who last hit them; a later hit replaces the
     * entry and a successful use removes it.
     */
    private final Map<UUID, UUID> TAGGED = Maps.newHashMap();

    // String table obfuscation
    private static String[] abilityNames;
    private static String[] encodedParts;
    private static int[] constants;

    static {
        // The order is required: the other methods index through constants, and initAbilityNames
        // reads the parts loadEncodedParts fills.
        initConstants();
        loadEncodedParts();
        initAbilityNames();
    }

    public NinjaShear() {
        super(abilityNames[constants[0]]);
    }

    @EventHandler
    private void onDamage(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player && event.getDamager() instanceof Player) {
            Player damager = (Player) event.getDamager();
            Player entity = (Player) event.getEntity();

            // Each hit restarts the victim's entry under the second decrypted name at
            // TimeUnit.SECONDS.toMillis(15) = 15000 ms.
            CooldownUtil.setCooldown(abilityNames[constants[1]], entity, TimeUnit.SECONDS.toMillis(15L));

            TAGGED.put(entity.getUniqueId(), damager.getUniqueId());
        }
    }

    @SuppressWarnings("deprecation")
    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if (!isAbility(event.getItem())) return;

        if (event.getAction().equals(Action.RIGHT_CLICK_AIR) || event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
            // constants[1] is 1, so every right click with the item is cancelled, even when a
            // check below then refuses the use.
            event.setCancelled(constants[1] != 0);

            Player player = event.getPlayer();

            if (!plugin.getAbilityManager().isEnable(getAbility())) {
                plugin.getAbilityManager().disable(player, getName());
                return;
            }

            if (plugin.getGlobalCooldownManager().hasGlobalCooldown(player)) {
                plugin.getAbilityManager().stillGlobalCooldown(player);
                player.updateInventory();
                return;
            }

            if (hasCooldown(player)) {
                plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                player.updateInventory();
                return;
            }

            // Without an entry under the third decrypted name the method returns with no message
            // and nothing charged.
            if (!CooldownUtil.hasCooldown(abilityNames[constants[2]], player)) return;

            // The player who tagged the user may have logged out; then nothing is charged.
            Player entity = Bukkit.getPlayer(TAGGED.get(player.getUniqueId()));
            if (entity == null) return;

            if (plugin.getAbilityManager().isUses(getAbility())) {
                plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
            } else {
                // constants[0] is 0, so both flags passed to decrement are false.
                PlayerUtil.decrement(player, event.getItem(), constants[0] != 0, constants[0] != 0);
            }

            if (plugin.getGlobalCooldownManager().isGlobalCooldown()) {
                plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            }

            // The configured cooldown is in seconds, so a value of 30 becomes 30000 ms.
            setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));

            // Moves the user to the tagger's location at this moment, then plays the ender-signal
            // effect three times there with data value constants[3], which is 5.
            player.teleport(entity.getLocation());
            player.getWorld().playEffect(player.getLocation(), Effect.ENDER_SIGNAL, constants[3]);
            player.getWorld().playEffect(player.getLocation(), Effect.ENDER_SIGNAL, constants[3]);
            player.getWorld().playEffect(player.getLocation(), Effect.ENDER_SIGNAL, constants[3]);

            // Send text messages.
            plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
            plugin.getAbilityManager().playerMessage(player, getAbility());
            plugin.getAbilityManager().targetMessage(entity, player, getAbility());

            // Clearing the tag means the next use needs a new hit to record a tagger.
            TAGGED.remove(player.getUniqueId());
        }
    }

    // String decryption infrastructure

    private static void initAbilityNames() {
        // AES of part 0 keyed by part 1, Blowfish of part 2 keyed by part 3, and AES of part 4
        // keyed by part 5 fill an array of length constants[4], which is 3.
        abilityNames = new String[constants[4]];
        abilityNames[constants[0]] = decryptAes(encodedParts[constants[0]], encodedParts[constants[1]]);
        abilityNames[constants[1]] = decryptBlowfish(encodedParts[constants[2]], encodedParts[constants[4]]);
        abilityNames[constants[2]] = decryptAes(encodedParts[constants[5]], encodedParts[constants[3]]);
        encodedParts = null;
    }

    private static void loadEncodedParts() {
        // Frame 0 of a fresh stack trace is this method, so the file name is the one recorded in
        // this class.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Keeps the text after the first ä up to the last ü and splits it on ö, so xäp0öp1ü gives
        // p0 and p1; six pieces are read later.
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptAes(final String encrypted, final String password) {
        try {
            // The key is the 32-byte SHA-256 digest of the password, and constants[2] is 2, the
            // value of Cipher.DECRYPT_MODE.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(
                    MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), "AES");
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            // Any failure is printed and null is returned, so that name entry is stored as null.
            e.printStackTrace();
        }

        return null;
    }

    private static String decryptBlowfish(final String encodedText, final String key) {
        try {
            // Blowfish gets the 16-byte MD5 digest of the key text; decoding and error handling
            // match decryptAes.
            final SecretKeySpec spec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[2], spec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encodedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void initConstants() {
        constants = new int[6];
        constants[0] = 0;
        constants[1] = 1;
        constants[2] = 2;
        constants[3] = 5;
        constants[4] = 3;
        constants[5] = 4;
    }
}
