/*
 * Runs a right-click ability. When a player right-clicks air or a block while holding this
 * ability's item, the handler checks, in order, that the ability is enabled, that no global
 * cooldown is running and that the player's own cooldown is over. If a check fails, it cancels the
 * interaction and notifies the player. Otherwise it may start the global cooldown, runs a console
 * command read from the abilities configuration with the player's name filled in, and starts the
 * per-player cooldown. The ability name, the config path parts and the name placeholder sit in a
 * static table that is filled once when the class loads.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.file.FileConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class FastPearl extends Ability {

    /**
     * Plugin singleton, read once per instance; every manager the handler uses is reached through
     * it.
     */
    private final PandaAbility plugin = PandaAbility.get();

    private final FileConfig abilitiesConfig = PandaAbility.get().getAbilitiesConfig();

    /**
     * Four decrypted entries: 0 is the name passed to the superclass, 1 and 2 are the prefix and
     * suffix of the command's config path, and 3 is the placeholder replaced by the player name.
     */
    private static String[] strings;

    /**
     * Ciphertext and key parts taken from the file name; cleared once decryptStrings has used
     * them.
     */
    private static String[] encryptedStrings;

    /**
     * Each index holds its own value (constants[i] == i for i from 0 to 8), so constants[1] != 0
     * is true and constants[4] sizes the four-entry string table.
     */
    private static int[] constants;

    static {
        // The order matters: loadEncryptedStrings reads constants[0] and constants[1], and
        // decryptStrings needs both the constants and the loaded parts.
        initConstants();
        loadEncryptedStrings();
        decryptStrings();
    }

    public FastPearl() {
        // strings[0] is already set because the static block runs before any instance is built; if
        // its decryption failed, it is null here.
        super(strings[constants[0]]);
    }

    @SuppressWarnings("deprecation")
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Same as !isAbility(...), so items that are not this ability leave the event untouched.
        if (isZero(isAbility(event.getItem()) ? 1 : 0)) {
            return;
        }
        // Returns unless the action is RIGHT_CLICK_AIR or RIGHT_CLICK_BLOCK; enum constants are
        // singletons, so the reference comparisons in isNotSame and isSame are exact.
        if ((isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR))
                && !(isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK))) {
            return;
        }
        final Player player = event.getPlayer();
        if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
            // constants[1] is 1, so this passes true and the item use is cancelled.
            event.setCancelled(constants[1] != 0);
            plugin.getAbilityManager().disable(player, this.getName());
            return;
        }
        if (isNonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
            event.setCancelled(constants[1] != 0);
            plugin.getAbilityManager().stillGlobalCooldown(player);
            // Resends the inventory so the client's view matches the server after the cancelled
            // use.
            player.updateInventory();
            return;
        }
        if (isNonZero(hasCooldown(player) ? 1 : 0)) {
            event.setCancelled(constants[1] != 0);
            plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
            player.updateInventory();
            return;
        }
        // The player's global cooldown starts only when that feature is switched on, and it starts
        // before the command runs.
        if (isNonZero(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
            plugin.getGlobalCooldownManager().setGlobalCooldown(player);
        }
        // The config path is strings[1] + ability key + strings[2], and each occurrence of
        // strings[3] in the command text becomes the player's name; the command runs as the
        // console.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                abilitiesConfig.getString(String.valueOf(new StringBuilder().append(strings[constants[1]]).append(getAbility()).append(strings[constants[2]])))
                        .replace(strings[constants[3]], player.getName()));
        "".length();
        // The manager stores the cooldown in seconds; for example 15 becomes 15000 ms.
        setCooldown(player,
                TimeUnit.SECONDS.toMillis((plugin.getAbilityManager().getCooldown(getAbility()))));
        plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
        plugin.getAbilityManager().playerMessage(player, getAbility());
    }

    private static void decryptStrings() {
        // The eight parts are read as (ciphertext, key) pairs: parts 0–1, 2–3, 4–5 and 6–7 fill
        // strings 0 to 3.
        strings = new String[constants[4]];
        strings[constants[0]] = decryptBlowfish(encryptedStrings[constants[0]], encryptedStrings[constants[1]]);
        strings[constants[1]] = decryptDes(encryptedStrings[constants[2]], encryptedStrings[constants[3]]);
        strings[constants[2]] = decryptXor(encryptedStrings[constants[4]], encryptedStrings[constants[5]]);
        strings[constants[3]] = decryptBlowfish(encryptedStrings[constants[6]], encryptedStrings[constants[7]]);
        encryptedStrings = null;
    }

    // The encrypted string parts are embedded in the source file name.
    private static void loadEncryptedStrings() {
        // Frame 0 is this method's own frame, so the name is this class's source file attribute.
        final String fileName = new Exception().getStackTrace()[constants[0]]
                .getFileName();
        encryptedStrings = fileName
                .substring(
                        fileName.indexOf("\u00e4") + constants[1],
                        fileName.lastIndexOf("\u00fc"))
                .split("\u00f6");
    }

    private static String decryptDes(final String encrypted,
            String key) {
        try {
            // DES takes an 8-byte key, so the 16-byte MD5 digest of the key text is cut to its
            // first constants[8] = 8 bytes.
            final SecretKeySpec keySpec = new SecretKeySpec(
                    Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)),
                            constants[8]),
                    "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            // constants[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(constants[2], keySpec);
            return new String(cipher
                    .doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception exception) {
            // Bad Base64, a wrong key or bad padding is printed and yields null for that entry
            // instead of stopping class loading.
            exception.printStackTrace();
            return null;
        }
    }

    private static String decryptBlowfish(final String encrypted,
            String key) {
        try {
            // Blowfish uses the whole 16-byte MD5 digest as a 128-bit key; the mode is again 2,
            // for decryption.
            final SecretKeySpec keySpec = new SecretKeySpec(
                    MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)),
                    "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[2], keySpec);
            return new String(cipher
                    .doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-decodes the input to UTF-8 text, then XORs each char with the key char at the same
     * position modulo the key length, so key "ab" applies a, b, a, b, and so on; an empty key
     * makes the modulo throw an uncaught ArithmeticException.
     */
    private static String decryptXor(String encrypted, final String key) {
        encrypted = new String(
                Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder builder = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];
        final char[] chars = encrypted.toCharArray();
        final int length = chars.length;
        int index = constants[0];
        while (isLessThan(index, length)) {
            final char character = chars[index];
            builder.append((char) (character
                    ^ keyChars[keyIndex % keyChars.length]));
            "".length();
            ++keyIndex;
            ++index;
            "".length();
            if ("   ".length() < 0) {
                return null;
            }
        }
        return String.valueOf(builder);
    }

    private static void initConstants() {
        // The values 1, 3 and 6 come from string lengths: " " is 1, "   " is 3, and 3 << 1 is 6.
        constants = new int[9];
        constants[0] = 0;
        constants[1] = " ".length();
        constants[2] = 2;
        constants[3] = "   ".length();
        constants[4] = 4;
        constants[5] = 5;
        constants[6] = "   ".length() << " ".length();
        constants[7] = 7;
        constants[8] = 8;
    }

    private static boolean isLessThan(final int first,
            final int second) {
        return first < second;
    }

    private static boolean isNotSame(final Object first,
            final Object second) {
        return first != second;
    }

    private static boolean isSame(final Object first,
            final Object second) {
        return first == second;
    }

    private static boolean isNonZero(final int value) {
        return value != 0;
    }

    private static boolean isZero(final int value) {
        return value == 0;
    }
}
