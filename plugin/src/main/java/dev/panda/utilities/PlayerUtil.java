/*
 * Offers player helpers: reading ping by reflection into the server implementation, looking up a
 * country for an IP from a web service, testing for a full inventory, and using up one held item.
 * Every literal these need, such as class and member names, URL pieces and fallback and
 * replacement text, lives in decodedStrings. The static block fills it once and in order:
 * constants first, then the parts read from the source file name, then each string decrypted by
 * the AES, Blowfish, DES or XOR routine chosen for it. Methods reach decodedStrings through
 * constants, so both arrays must stay in step.
 */
package dev.panda.utilities;

import dev.panda.chat.ChatUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PlayerUtil {

    static {
        initConstants();
        initEncodedParts();
        decryptStrings();
    }

    /**
     * Cuts the server class's package name from index constants[0] to get a version segment,
     * builds a class name as decoded prefix + version + decoded suffix, invokes a no-argument
     * method named by a decoded string on the player to get a handle, and reads an int field of
     * that handle. Any reflection failure returns constants[1] instead.
     */
    public static int getPing(Player player) {
        try {
            String version = Bukkit.getServer().getClass().getPackage().getName().substring(constants[0]);
            Class<?> craftPlayer = Class.forName(decodedStrings[constants[1]] + version + decodedStrings[constants[2]]);
            Object handle = craftPlayer.getMethod(decodedStrings[constants[3]]).invoke(player);
            return (Integer) handle.getClass().getDeclaredField(decodedStrings[constants[4]]).get(handle);
        } catch (Exception e) {
            return constants[1];
        }
    }

    /**
     * Starts from a decoded default and replaces it with the trimmed first line fetched from a URL
     * made of two decoded pieces around ip. An empty reply falls back to the local host address,
     * which is also printed to standard output, or to another decoded string if that lookup fails.
     * Any error opening or reading the stream, including a null line, logs a decoded message and
     * keeps the default.
     */
    public static String getCountry(String ip) {
        String country = decodedStrings[constants[5]];

        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new URL(decodedStrings[constants[6]] + ip + decodedStrings[constants[7]]).openStream()))) {
            country = in.readLine().trim();

            if (isNotPositive(country.length())) {
                try {
                    InetAddress localAddress = InetAddress.getLocalHost();
                    System.out.println(localAddress.getHostAddress().trim());
                    country = localAddress.getHostAddress().trim();
                } catch (Exception e) {
                    country = decodedStrings[constants[8]];
                }
            }
        } catch (Exception e) {
            ChatUtil.log(decodedStrings[constants[9]]);
        }

        // The four replacements run in order, so each one sees the text already changed by those
        // before it.
        return country.replace(decodedStrings[constants[10]], decodedStrings[constants[11]])
                .replace(decodedStrings[constants[12]], decodedStrings[constants[13]])
                .replace(decodedStrings[constants[14]], decodedStrings[constants[15]])
                .replace(decodedStrings[constants[16]], decodedStrings[constants[17]]);
    }

    /**
     * Bukkit's firstEmpty returns -1 when no slot is free, so a negative result means the
     * inventory is full.
     */
    public static boolean isInventoryFull(Player player) {
        return isNegative(player.getInventory().firstEmpty());
    }

    /**
     * With an amount of constants[2] (1) or less, the slot is cleared rather than set to zero: the
     * cursor when itemOnCursor is true, else the hand. So itemStack must be the stack held in that
     * slot. Larger stacks lose one item. updateInventory then resends the contents to the client.
     */
    public static void decrement(Player player, ItemStack itemStack, boolean sound, boolean itemOnCursor) {
        if (isNonZero(sound ? 1 : 0))
            player.playSound(player.getLocation(), Sound.ANVIL_BREAK, 1, 1);
        if (isLessOrEqual(itemStack.getAmount(), constants[2])) {
            if (isNonZero(itemOnCursor ? 1 : 0))
                player.setItemOnCursor(null);
            else
                player.setItemInHand(null);
        } else {
            itemStack.setAmount(itemStack.getAmount() - constants[2]);
        }

        player.updateInventory();
    }

    private PlayerUtil() {
        throw new UnsupportedOperationException(decodedStrings[constants[18]]);
    }


    private static String[] decodedStrings;
    private static String[] encodedParts;

    /**
     * The array holds constants[19] entries; each decoded slot pairs a cipher-text part with a key
     * part. The last string uses an inline cipher text and key instead of file-name parts.
     * encodedParts is then cleared.
     */
    private static void decryptStrings() {
        decodedStrings = new String[constants[19]];
        decodedStrings[constants[1]] = decryptAes(encodedParts[constants[1]], encodedParts[constants[2]]);
        decodedStrings[constants[2]] = decryptAes(encodedParts[constants[3]], encodedParts[constants[4]]);
        decodedStrings[constants[3]] = decryptXor(encodedParts[constants[5]], encodedParts[constants[6]]);
        decodedStrings[constants[4]] = decryptBlowfish(encodedParts[constants[7]], encodedParts[constants[8]]);
        decodedStrings[constants[5]] = decryptAes(encodedParts[constants[9]], encodedParts[constants[10]]);
        decodedStrings[constants[6]] = decryptAes(encodedParts[constants[11]], encodedParts[constants[12]]);
        decodedStrings[constants[7]] = decryptBlowfish(encodedParts[constants[13]], encodedParts[constants[14]]);
        decodedStrings[constants[8]] = decryptBlowfish(encodedParts[constants[15]], encodedParts[constants[16]]);
        decodedStrings[constants[9]] = decryptAes(encodedParts[constants[17]], encodedParts[constants[18]]);
        decodedStrings[constants[10]] = decryptBlowfish(encodedParts[constants[19]], encodedParts[constants[20]]);
        decodedStrings[constants[11]] = decryptXor(encodedParts[constants[21]], encodedParts[constants[22]]);
        decodedStrings[constants[12]] = decryptAes(encodedParts[constants[23]], encodedParts[constants[0]]);
        decodedStrings[constants[13]] = decryptDes(encodedParts[constants[24]], encodedParts[constants[25]]);
        decodedStrings[constants[14]] = decryptAes(encodedParts[constants[26]], encodedParts[constants[27]]);
        decodedStrings[constants[15]] = decryptDes(encodedParts[constants[28]], encodedParts[constants[29]]);
        decodedStrings[constants[16]] = decryptXor(encodedParts[constants[30]], encodedParts[constants[31]]);
        decodedStrings[constants[17]] = decryptBlowfish(encodedParts[constants[32]], encodedParts[constants[33]]);
        decodedStrings[constants[18]] = decryptAes("EaX9q9LC00WsjACkEmc8ZnAVgtJIROrv/t/e12yJuZJmvkvXHs46PYqyiF+bHh86672Di1+IsxjP1PYB67itbA==", "XlYIj");
        encodedParts = null;
    }

    // The encoded string parts are carried in the class's source file name
    private static void initEncodedParts() {
        // The start offset constants[2] = 1 skips the ä marker itself, so the text between it and
        // the last ü is split on ö.
        String stackTrace = new Exception().getStackTrace()[constants[1]].getFileName();
        stackTrace = stackTrace.substring(stackTrace.indexOf("\u00e4") + constants[2], stackTrace.lastIndexOf("\u00fc"));
        encodedParts = stackTrace.split("\u00f6");
    }

    /**
     * The MD5 digest is cut to constants[9] = 1 << 3 = 8 bytes, the DES key length; opmode
     * constants[3] is 2, Cipher.DECRYPT_MODE. Failures print the trace and return null.
     */
    private static String decryptDes(String encryptedString, String encryptedKey) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(encryptedKey.getBytes(StandardCharsets.UTF_8)), constants[9]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * After Base64 decoding, each char is XORed with the key char at i % key length, i starting at
     * constants[1], so the key repeats for longer text. An empty key with non-empty text throws
     * ArithmeticException from the modulo.
     */
    private static String decryptXor(String encryptedString, String encryptedKey) {
        encryptedString = new String(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] chars = encryptedKey.toCharArray();
        int i = constants[1];
        for (final char c : encryptedString.toCharArray()) {
            stringBuilder.append((char) (c ^ chars[i % chars.length]));
            i++;
        }
        return String.valueOf(stringBuilder);
    }

    /**
     * The 32-byte SHA-256 digest of the key string is the AES key; the plain "AES" transformation
     * takes the provider's default mode and padding.
     */
    private static String decryptAes(String encryptedString, String encryptedKey) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(encryptedKey.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The key is the 16-byte MD5 digest of the key string, decrypting in opmode constants[3] = 2.
     */
    private static String decryptBlowfish(String encryptedString, String encryptedKey) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(encryptedKey.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static int[] constants;

    private static void initConstants() {
        // The table's values are used both as indexes into decodedStrings and encodedParts and as
        // plain operands, such as lengths, offsets and the cipher mode.
        constants = new int[34];
        constants[0] = ((95 + 64 - 65 + 69) ^ ((4 ^ 41) << (1 << 1)));
        constants[1] = ((111 ^ 70) & (~(33 ^ 8)));
        constants[2] = 1;
        constants[3] = 1 << 1;
        constants[4] = 3;
        constants[5] = 1 << (1 << 1);
        constants[6] = 163 ^ 166;
        constants[7] = 3 << 1;
        constants[8] = (((82 ^ 121) << (1 << 1)) ^ (116 + 153 - 202 + 104));
        constants[9] = 1 << 3;
        constants[10] = 144 ^ 153;
        constants[11] = (121 ^ 124) << 1;
        constants[12] = 101 ^ 110;
        constants[13] = 3 << (1 << 1);
        constants[14] = ((47 ^ 4) << 1 ^ 113 ^ 42);
        constants[15] = (146 ^ 149) << 1;
        constants[16] = 81 ^ 94;
        constants[17] = 1 << (1 << (1 << 1));
        constants[18] = 100 ^ 51 ^ ((171 ^ 136) << 1);
        constants[19] = (36 ^ 45) << 1;
        constants[20] = (198 ^ 137) << 1 ^ (127 + 117 - 144 + 41);
        constants[21] = (101 ^ 96) << (1 << 1);
        constants[22] = 142 ^ 155;
        constants[23] = (182 ^ 189) << 1;
        constants[24] = 3 << 3;
        constants[25] = 141 ^ 148;
        constants[26] = (34 ^ 47) << 1;
        constants[27] = 141 ^ 150;
        constants[28] = (30 ^ 25) << (1 << 1);
        constants[29] = (28 ^ 25) << 3 ^ (136 ^ 189);
        constants[30] = ((84 + 145 - 119 + 53) ^ ((14 ^ 37) << (1 << 1))) << 1;
        constants[31] = 56 ^ 51 ^ ((25 ^ 28) << (1 << 1));
        constants[32] = 1 << ((83 ^ 84) ^ (1 << 1));
        constants[33] = 52 ^ 21;
    }

    private static boolean isLessOrEqual(int a, int b) {
        return a <= b;
    }

    private static boolean isNonZero(int value) {
        return value != 0;
    }

    private static boolean isNegative(int value) {
        return value < 0;
    }

    private static boolean isNotPositive(int value) {
        return value <= 0;
    }

}
