/*
 * Gives the player a short Strength effect when they right-click with the ability item. Before it
 * fires, the code checks in a fixed order that the ability is enabled, that no global cooldown is
 * running and that the ability's own cooldown is over. The name passed to the superclass is
 * decrypted once in the static initializer, from segments of this class's source-file name, so
 * class loading completes that step before any instance is built. A static table of small integers
 * supplies the indices, flags and effect values.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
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
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Strength extends Ability {

    private final PandaAbility plugin = PandaAbility.get();

    public Strength() {
        // strings[0] is already filled here, because the static initializer finishes before the
        // first constructor call; if decryption failed it holds null.
        super(strings[numbers[0]]);
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if (isFalse(isAbility(event.getItem()) ? 1 : 0))
            return;

        // Passes for RIGHT_CLICK_AIR, since !isNotSame means the action equals it, and for
        // RIGHT_CLICK_BLOCK; left clicks and physical actions fall through untouched.
        if (!isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR) || isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            // numbers[1] is 1, so every right click with the item that reaches here is cancelled,
            // even when a later check refuses the use.
            event.setCancelled(numbers[1] != 0);
            Player player = event.getPlayer();

            // Prvo provjeravamo da li je ability onemogućen
            if (isFalse(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
                plugin.getAbilityManager().disable(player, getName());
                return;
            }

            // Provjeravamo da li je global cooldown aktivan
            if (isTrue(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
                plugin.getAbilityManager().stillGlobalCooldown(player);
                player.updateInventory();
                return;
            }

            // Provjeravamo da li je ability cooldown aktivan
            if (isTrue(hasCooldown(player) ? 1 : 0)) {
                plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                player.updateInventory();
                return;
            }

            // Ako ability koristi upotrebe, provjeri ih, inače smanji item
            if (isTrue(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) {
                // Either the uses manager counts a use or the held item is consumed, never both;
                // decrement gets false for both flags because numbers[0] is 0.
                plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
            } else {
                PlayerUtil.decrement(player, event.getItem(), numbers[0] != 0, numbers[0] != 0);
            }

            // Postavljamo global cooldown
            if (isTrue(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
                plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            }

            // Postavljamo ability cooldown
            setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));

            // Uklanjanje postojećeg potion efekta i dodavanje novog
            player.removePotionEffect(PotionEffectType.INCREASE_DAMAGE);
            // Duration numbers[2] = 120 ticks, six seconds at the usual 20 ticks per second, and
            // amplifier numbers[1] = 1, which is level II; the old effect is removed first so the
            // new one replaces it.
            player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, numbers[2], numbers[1]));
            plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());

            plugin.getAbilityManager().playerMessage(player, getAbility());
        }
    }

    private static String[] strings;
    private static String[] encodedParts;
    private static int[] numbers;

    static {
        // Order matters: the other two steps index into numbers, and decodeStrings reads the parts
        // that readEncodedParts fills before it drops them.
        initNumbers();

        readEncodedParts();

        decodeStrings();

    }

    private static void decodeStrings() {
        strings = new String[numbers[1]];
        strings[numbers[0]] = decryptDes(encodedParts[numbers[0]], encodedParts[numbers[1]]);
        encodedParts = null;
    }

    // Kodirani dijelovi su u imenu izvorne datoteke između 'ä' i 'ü', odvojeni sa 'ö'
    private static void readEncodedParts() {
        // Frame 0 of a fresh stack trace is this method, so getFileName returns the source-file
        // name stored for this class. Adding 1 skips the 'ä' itself; if there is no 'ü', substring
        // throws and class initialization fails.
        String clazz = new Exception().getStackTrace()[numbers[0]].getFileName();
        int begin = clazz.indexOf('ä') + numbers[1];
        int end = clazz.lastIndexOf('ü');
        String hash = clazz.substring(begin, end);
        encodedParts = hash.split("ö");
    }

    /**
     * Hashes the password with MD5 and keeps the first numbers[3] = 8 of its 16 bytes as the DES
     * key, then Base64-decodes the data and decrypts it to a UTF-8 string. Any failure is printed
     * and yields null instead of an exception.
     */
    private static String decryptDes(String data, String password) {
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(
                    MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)), numbers[3]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initNumbers() {
        // Fixed values read across the class: 0 and 1 serve as indices and boolean flags, 120 is
        // the effect duration and 8 the DES key length.
        numbers = new int[5];

        numbers[0] = 0;
        numbers[1] = 1;
        numbers[2] = 120;
        numbers[3] = 8;
        numbers[4] = 2;

    }

    private static boolean isSame(Object a, Object b) {
        return a == b;
    }

    /**
     * Callers turn each boolean into 1 or 0 with a ternary before passing it here.
     */
    private static boolean isTrue(int i) {
        return i != 0;
    }

    private static boolean isFalse(int i) {
        return i == 0;
    }

    private static boolean isNotSame(Object a, Object b) {
        return a != b;
    }

}
