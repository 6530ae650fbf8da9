package dev.panda.effect;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Effect;
import org.bukkit.entity.Player;

/**
 * Utility for playing visual particle effects to players.
 */
public final class EffectUtil {

    // ==================== Constants Arrays ====================
    private static int[] constants;

    static {
        // Must run before initMessages in the next static block, since both play and the
        // decryption index into constants.
        initConstants();
    }

    private static boolean isZero(int a) {
        return a == 0;
    }

    // ==================== Encrypted strings ====================
    private static String[] messages;
    private static String[] encodedParts;

    static {
        initMessages();
    }

    /**
     * Play a particle effect at the player's location.
     *
     * @param player     the player to play the effect at
     * @param effectName the name of the Effect enum value
     */
    public static void play(Player player, String effectName) {
        // An empty name plays nothing. A null name throws on isEmpty, and a name that is not an
        // Effect constant makes valueOf throw IllegalArgumentException.
        if (isZero(effectName.isEmpty() ? 1 : 0)) {
            player.getWorld().spigot().playEffect(
                    player.getLocation(),
                    Effect.valueOf(effectName),
                    constants[0],  // id
                    constants[1],  // data
                    0.2F, 0.5F, 0.2F, // offset X, Y, Z
                    0.2F,              // speed
                    constants[2],  // amount
                    constants[3]   // radius
            );
        }
    }

    /**
     * Always throws, so no instance can be made, not even by reflection.
     */
    private EffectUtil() {
        throw new UnsupportedOperationException(messages[constants[1]]);
    }

    // ==================== String decryption ====================

    private static void initMessages() {
        initEncodedParts();
        // One slot only: slot 0 is decrypted from part 0, with part 1 as the secret.
        messages = new String[constants[4]];
        messages[constants[1]] = decryptAes(encodedParts[constants[1]], encodedParts[constants[4]]);
        encodedParts = null;
    }

    // The encrypted parts are read from the source file name recorded in the class.
    private static void initEncodedParts() {
        // Frame 0 is this method. The parts lie between the first ä and the last ü of this class's
        // recorded file name, split on ö.
        String className = new Exception().getStackTrace()[constants[1]].getFileName();
        int start = className.indexOf("\u00e4") + constants[4];
        int end = className.lastIndexOf("\u00fc");
        String seq = className.substring(start, end);
        encodedParts = seq.split("\u00f6");
    }

    private static String decryptAes(String encryptedB64, String secret) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = sha.digest(secret.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            // Mode 2 is Cipher.DECRYPT_MODE, and the key is the 32-byte SHA-256 of the secret.
            // Failures print the trace and return null.
            cipher.init(constants[5], key);
            byte[] encrypted = Base64.getDecoder().decode(encryptedB64.getBytes(StandardCharsets.UTF_8));
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        constants = new int[6];
        constants[0] = 26;
        constants[1] = 0;
        constants[2] = 12;
        constants[3] = 387;
        constants[4] = 1;
        constants[5] = 2;
    }
}
