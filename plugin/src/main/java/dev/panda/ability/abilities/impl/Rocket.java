/*
 * Rocket defines a right-click ability that launches the player straight up and can cancel later
 * fall damage. When the class loads, the static block fills constants, cuts encoded segments out
 * of the class's source file name, and decodes three strings from them. Those strings are the
 * ability name handed to Ability and two CooldownUtil keys. onInteract runs the checks, consumes a
 * use and records cooldowns before applying velocity. onFallDamage separately cancels FALL damage
 * for players who still have a CooldownUtil entry.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.CooldownUtil;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.util.Vector;

public class Rocket extends Ability {

    private final PandaAbility plugin = PandaAbility.get();

    /**
     * Filled once by initAbilityNames: slot 0 is the ability name, slot 1 the key set after a
     * launch, slot 2 the key checked on fall damage.
     */
    private static String[] strings;
    /**
     * Exists only between initEncodedParts and initAbilityNames, which sets it to null after
     * reading six segments.
     */
    private static String[] encodedParts;
    /**
     * Index table read instead of int literals; the last entry, 8, is the DES key length in bytes,
     * and constants[1]!=0 yields true.
     */
    private static int[] constants;

    public Rocket() {
        // Reads strings[0], so the static block must already have run; if DES decoding failed,
        // null reaches the superclass.
        super(strings[constants[0]]);
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if (isFalse(isAbility(event.getItem()) ? 1 : 0)) {
            return;
        }

        // The negated inequality makes this a test for right-click in air or on a block;
        // cancelling first blocks the item's own use even when a later check rejects activation.
        if (!(event.getAction() != Action.RIGHT_CLICK_AIR) || (event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            event.setCancelled(constants[1]!=0);

            Player player = event.getPlayer();

            // Checks run as disabled, then global cooldown, then personal cooldown; each sends its
            // message and returns before anything is consumed or recorded.
            if (isFalse(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
                plugin.getAbilityManager().disable(player, getName());
                return;
            }

            if (isTrue(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
                plugin.getAbilityManager().stillGlobalCooldown(player);
                player.updateInventory();
                return;
            }

            if (isTrue(hasCooldown(player) ? 1 : 0)) {
                plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                player.updateInventory();
                return;
            }

            // Abilities with a use counter go through UsesManager; others pass the held item to
            // PlayerUtil.decrement with both flags false.
            if (isTrue(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) {
                plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
            } else {
                PlayerUtil.decrement(player, event.getItem(), constants[0]!=0, constants[0]!=0);
            }

            if (isTrue(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
                plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            }

            // The configured cooldown is in seconds, so 30 becomes 30000 ms.
            setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
            // A separate ten-second (10000 ms) entry is stored under strings[1] on every launch.
            CooldownUtil.setCooldown(strings[constants[1]], player, TimeUnit.SECONDS.toMillis(10));

            // Replaces the current velocity, dropping horizontal motion, with an upward vector of
            // length 2.
            player.setVelocity(new Vector(0, 2, 0));
            plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
            plugin.getAbilityManager().playerMessage(player, getAbility());
        }
    }

    @EventHandler
    public void onFallDamage(EntityDamageEvent event) {
        // Only FALL damage to players is considered, and it is cancelled only while CooldownUtil
        // still holds an entry under strings[2].
        if (isTrue(event.getEntity() instanceof Player ? 1 : 0) && isTrue((event.getCause().equals(EntityDamageEvent.DamageCause.FALL) ? 1 : 0))) {
            if (isTrue(CooldownUtil.hasCooldown(strings[constants[2]], (Player) event.getEntity()) ? 1 : 0)) {
                event.setCancelled(constants[1]!=0);
            }
        }
    }

    /**
     * Creates three slots, each from a consecutive pair of segments: DES on 0 and 1, XOR on 2 and
     * 3, AES on 4 and 5. Fewer than six segments throws during class loading.
     */
    private static void initAbilityNames() {
        strings = new String[constants[3]];
        strings[constants[0]] = decryptDes(encodedParts[constants[0]], encodedParts[constants[1]]);
        strings[constants[1]] = xorDecode(encodedParts[constants[2]], encodedParts[constants[3]]);
        strings[constants[2]] = decryptAes(encodedParts[constants[4]], encodedParts[constants[5]]);
        encodedParts = null;
    }

    /**
     * Frame 0 of a fresh stack trace is this method, so getFileName returns this class's recorded
     * source file name.
     */
    private static void initEncodedParts() {
        // The encoded string parts are taken from the source file name
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Takes the text after the first ä and before the last ü, then splits it on ö. A missing ä
        // makes the start 0, and a missing ü makes substring throw.
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    /**
     * Uses the first 8 bytes of the MD5 of the key text as the DES key, Base64-decodes the input
     * and deciphers it in mode 2 (DECRYPT_MODE); any failure prints the trace and returns null.
     */
    private static String decryptDes(String input, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[6]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same steps as decryptDes, except that the whole 32-byte SHA-256 digest becomes an AES-256
     * key.
     */
    private static String decryptAes(String input, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * After Base64 decoding, each char is XORed with the key chars in turn, wrapping around, so
     * with a 3-char key the fourth char reuses key[0]; an empty key makes the modulo divide by
     * zero.
     */
    private static String xorDecode(String encryptedStr, String keyStr) {
        encryptedStr = new String(Base64.getDecoder().decode(encryptedStr.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        char[] key = keyStr.toCharArray();
        int keyIndex = constants[0];

        for (char current : encryptedStr.toCharArray()) {
            sb.append((char) (current ^ key[keyIndex % key.length]));
            keyIndex++;
        }
        return String.valueOf(sb);
    }

    /**
     * isTrue and isFalse turn the 1/0 ints produced by the handlers' ternaries back into booleans.
     */
    private static boolean isTrue(int value) {
        return value != 0;
    }

    private static boolean isFalse(int value) {
        return value == 0;
    }

    static {
        // Must be filled before both init calls index it, and initEncodedParts must run before
        // initAbilityNames.
        constants = new int[]{ 0, 1, 2, 3, 4, 5, 8 };
        initEncodedParts();
        initAbilityNames();
    }
}
