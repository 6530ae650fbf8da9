/*
 * Tracks per-player cooldowns by identifier, storing for each identifier and player UUID the
 * wall-clock millisecond at which the cooldown ends. setCooldown writes or clears that expiry,
 * hasCooldown compares it with the current time, and getCooldown formats the time left. The static
 * initializer sets up the int table before the text steps that index into it, and creates the
 * table last.
 */
package dev.panda.utilities;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public final class CooldownUtil {

    /**
     * Row is the identifier, column the player UUID, and value the expiry in epoch milliseconds;
     * expired entries stay until they are overwritten or removed.
     */
    private static final Table<String, UUID, Long> cooldown;
    private static String[] decodedStrings;
    private static String[] encodedParts;
    private static int[] numbers;

    static {
        initNumbers();
        loadEncodedParts();
        decodeStrings();
        cooldown = HashBasedTable.create();
    }

    public static boolean hasCooldown(String identifier, Player player) {
        // numbers[0] is 1 and numbers[1] is 0, so a missing entry gives false and && skips the
        // get, which would otherwise unbox null; an existing entry counts only while its expiry is
        // later than now.
        return (CooldownUtil.cooldown.contains(identifier, player.getUniqueId()) ? CooldownUtil.numbers[0] != 0 : CooldownUtil.numbers[1] != 0) && Long.compare(CooldownUtil.cooldown.get(identifier, player.getUniqueId()), System.currentTimeMillis()) > 0;
    }

    public static void setCooldown(String identifier, Player player, long value) {
        if (Long.compare(value, 0L) == 0) {
            CooldownUtil.cooldown.remove(identifier, player.getUniqueId());
        }

        if (Long.compare(value, 0L) <= 0) {
            CooldownUtil.cooldown.remove(identifier, player.getUniqueId());
        } else {
            // For example, a value of 5000 at time 1000 stores 6000, so hasCooldown holds until
            // the clock passes 6000.
            CooldownUtil.cooldown.put(identifier, player.getUniqueId(), System.currentTimeMillis() + value);
        }

    }

    public static String getCooldown(String identifier, Player player) {
        // Needs an existing entry, because a missing one unboxes null and throws
        // NullPointerException; an expired entry gives a negative difference.
        return JavaUtil.formatLongMin(CooldownUtil.cooldown.get(identifier, player.getUniqueId()) - System.currentTimeMillis());
    }

    private CooldownUtil() {
        throw new UnsupportedOperationException(CooldownUtil.decodedStrings[CooldownUtil.numbers[1]]);
    }

    private static void decodeStrings() {
        CooldownUtil.decodedStrings = new String[CooldownUtil.numbers[0]];
        CooldownUtil.decodedStrings[CooldownUtil.numbers[1]] = decrypt(CooldownUtil.encodedParts[0], CooldownUtil.encodedParts[1]);
        CooldownUtil.encodedParts = null;
    }

    // The encrypted text and its key are stored in this class's source file name
    private static void loadEncodedParts() {
        Exception exception = new Exception();

        CooldownUtil.encodedParts = exception.getStackTrace()[CooldownUtil.numbers[1]].getFileName().substring(CooldownUtil.numbers[0] + exception.getStackTrace()[CooldownUtil.numbers[1]].getFileName().indexOf('\u00e4'), exception.getStackTrace()[CooldownUtil.numbers[1]].getFileName().lastIndexOf('\u00fc')).split("\u00f6");
    }

    // AES-decrypts Base64 text with a key taken from the SHA-256 hash of the secret
    private static String decrypt(String encoded, String secret) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");

            // numbers[2] is 2, the value of Cipher.DECRYPT_MODE; the 32-byte SHA-256 digest gives
            // an AES-256 key.
            cipher.init(CooldownUtil.numbers[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            // On any failure the decoded message becomes null.
            return null;
        }
    }

    private static void initNumbers() {
        CooldownUtil.numbers = new int[3];
        CooldownUtil.numbers[0] = 1;
        CooldownUtil.numbers[1] = 0;
        CooldownUtil.numbers[2] = 1 << 1;
    }
}
