/*
 * Resolves a Bukkit Material from a string holding either a numeric id or a material name. The
 * class can't be instantiated: its constructor throws with a message that a static block builds at
 * load time by reading encoded parts from the class's recorded source file name and DES-decrypting
 * the first part with a key derived from the second.
 */
package dev.panda.material;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;

public final class MaterialUtil {

    public static Material getMaterial(String name) {
        try {
            // NumberFormatException extends IllegalArgumentException, so "1" is looked up as id 1,
            // while "STONE" fails to parse and falls back to lookup by name.
            return Material.getMaterial(Integer.parseInt(name));
        } catch (IllegalArgumentException e) {
            return Material.getMaterial(name);
        }
    }

    private MaterialUtil() {
        throw new UnsupportedOperationException(messages[constants[0]]);
    }




    static {
        initConstants();
        loadSourceParts();
        decodeMessages();
    }

    private static String[] messages;
    private static String[] encodedParts;
    private static int[] constants;

    private static void decodeMessages() {
        messages = new String[constants[1]];

        // Part 0 is the ciphertext and part 1 is the key text.
        messages[constants[0]] = decryptDes(encodedParts[constants[0]], encodedParts[constants[1]]);

        encodedParts = null;
    }

    // The encoded message parts are stored in the source file name between the marker characters.
    private static void loadSourceParts() {
        // Index 0 is this method's own frame, so the file name is this class's.
        String sourceFile = new Exception().getStackTrace()[constants[0]].getFileName();
        encodedParts = sourceFile.substring(sourceFile.indexOf("ä") + constants[1], sourceFile.lastIndexOf("ü")).split("ö");
    }

    private static String decryptDes(String message, String key) {
        try {
            // MD5 yields 16 bytes and copyOf keeps the first 8, the key length DES requires.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(
                    MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[2]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(message.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initConstants() {
        constants = new int[4];
        // Both XORs give 0x37, and a value masked with its own complement is 0.
        constants[0] = (0x4c ^ 0x7b) & ~(0x88 ^ 0xbf);
        constants[1] = 1;
        // Addition binds tighter than shift, so this is 1 << 3, which is 8.
        constants[2] = 1 << 1 + 1 + 1;
        constants[3] = 1 << 1;
    }

}
