/*
 * Builds a 27-slot menu with four buttons on its middle row, each pairing a decrypted label with a
 * material. Its title and labels come from a static initializer that computes an index table and
 * cuts Base64 entries from the class's source file name. It then decrypts ten of those entries in
 * pairs with DES, AES or a repeating-key XOR. The decrypted array is filled once per class load,
 * and every menu instance only reads it.
 */
package dev.panda.ability.abilities.impl.pocketbard.menu;

import com.google.common.collect.Maps;

import dev.panda.ability.abilities.impl.pocketbard.menu.button.PocketBardButton;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.ability.utilities.menu.Menu;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PocketBardMenu extends Menu {
    private static String[] strings;
    private static String[] encodedStrings;
    private static int[] constants;

    static {
        initConstants();
        loadEncodedStrings();
        decryptStrings();
    }

    public PocketBardMenu() {
        // constants[0] is 0, so both flags are set false.
        this.setAutoUpdate(constants[0] != 0);
        this.setUpdateAfterClick(constants[0] != 0);
    }

    @Override
    public String getTitle(Player player) {
        return strings[constants[0]];
    }

    @Override
    public int getSize() {
        // constants[1] folds to 27, three rows of nine.
        return constants[1];
    }

    @Override
    public Map<Integer, Button> getButtons(Player player) {
        final Map<Integer, Button> buttons = Maps.newHashMap();
        // Slots 10, 12, 14 and 16 are columns 1, 3, 5 and 7 of the middle row; labels are
        // strings[1] to strings[4] in that order, and a new map is built on each call.
        buttons.put(constants[2], new PocketBardButton(strings[constants[3]], Material.BLAZE_POWDER));
        buttons.put(constants[4], new PocketBardButton(strings[constants[5]], Material.IRON_INGOT));
        buttons.put(constants[6], new PocketBardButton(strings[constants[7]], Material.SUGAR));
        buttons.put(constants[8], new PocketBardButton(strings[constants[9]], Material.GHAST_TEAR));
        return buttons;
    }

    private static void decryptStrings() {
        // Five results: the title (index 0) by DES, indexes 1 and 4 by AES, 2 and 3 by XOR, read
        // from entry pairs 0/1, 2/3, 4/5, 6/7 and 8/9.
        strings = new String[constants[10]];
        strings[constants[0]] = decryptDes(encodedStrings[constants[0]], encodedStrings[constants[3]]);
        strings[constants[3]] = decryptAes(encodedStrings[constants[5]], encodedStrings[constants[7]]);
        strings[constants[5]] = decryptXor(encodedStrings[constants[9]], encodedStrings[constants[10]]);
        strings[constants[7]] = decryptXor(encodedStrings[constants[11]], encodedStrings[constants[12]]);
        strings[constants[9]] = decryptAes(encodedStrings[constants[13]], encodedStrings[constants[14]]);
        encodedStrings = null;
    }

    // The encoded strings and their keys are packed into the source file name.
    private static void loadEncodedStrings() {
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Here constants[3] is the 1 that skips the ä marker itself.
        encodedStrings = fileName.substring(fileName.indexOf("ä") + constants[3], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptXor(String encoded, String key) {
        // The payload is turned into UTF-8 text first, so the XOR works on chars rather than raw
        // bytes.
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];
        char[] array;
        for (int length = (array = encoded.toCharArray()).length, i = constants[0]; isLess(i, length); ++i) {
            final char c = array[i];
            // The key repeats: with a 3-char key, char 4 uses key char 4 % 3 = 1; an empty key
            // makes the modulo throw ArithmeticException, which nothing here catches.
            result.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
        }
        return String.valueOf(result);
    }

    private static String decryptDes(String encoded, String key) {
        try {
            // constants[13] is 8, cutting the 16-byte MD5 digest down to a DES key.
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[13]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // constants[5] is 2, Cipher.DECRYPT_MODE.
            cipher.init(constants[5], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptAes(String encoded, String key) {
        try {
            // SHA-256 yields 32 bytes, so this is a 256-bit AES key used without truncation.
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[5], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // As with DES, any failure prints the trace and puts null in that slot.
            e.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        constants = new int[15];
        // Both XOR pairs give the same value, so the mask clears it to 0.
        constants[0] = (0x6C ^ 0xD) & ~(0xD5 ^ 0xB4);
        constants[1] = 0x47 ^ 0x5C;
        constants[2] = (0x3E ^ 0x3B) << " ".length();
        constants[3] = " ".length();
        constants[4] = "   ".length() << (" ".length() << " ".length());
        constants[5] = " ".length() << " ".length();
        constants[6] = (0x69 ^ 0x6E) << " ".length();
        constants[7] = "   ".length();
        constants[8] = " ".length() << (" ".length() << (" ".length() << " ".length()));
        constants[9] = " ".length() << (" ".length() << " ".length());
        constants[10] = 0xBF ^ 0xBA;
        constants[11] = "   ".length() << " ".length();
        constants[12] = (0xA8 ^ 0xA5) << " ".length() ^ (0x9A ^ 0x87);
        constants[13] = " ".length() << "   ".length();
        constants[14] = 0x91 ^ 0x98;
    }

    /**
     * Only the XOR loop's bound check uses this.
     */
    private static boolean isLess(final int a, final int b) {
        return a < b;
    }
}
