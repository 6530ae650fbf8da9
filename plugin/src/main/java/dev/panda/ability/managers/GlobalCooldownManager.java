/*
 * Wraps the plugin's global cooldown: whether it is on comes from the plugin, its display name and
 * length come from the main config, and per-player timers live in CooldownUtil. setGlobalCooldown
 * starts a timer that hasGlobalCooldown and getGlobalCooldown read, each passing CooldownUtil a
 * decrypted id taken from its own slot. Those ids and the config keys are rebuilt once, in the
 * static initializer, from pieces stored in the class's source file name. A decryption failure
 * leaves its slot null rather than stopping class loading.
 */
package dev.panda.ability.managers;

import dev.panda.ability.PandaAbility;
import dev.panda.file.FileConfig;
import dev.panda.utilities.CooldownUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class GlobalCooldownManager {

    private final FileConfig mainConfig;

    public GlobalCooldownManager() {
        // The config is captured once, so the plugin must have its main config loaded before this
        // manager is built.
        this.mainConfig = PandaAbility.get().getMainConfig();
    }

    public boolean isGlobalCooldown() {
        // Reads the plugin's own flag, not the captured config.
        return PandaAbility.get().isGlobalCooldown();
    }

    public boolean hasGlobalCooldown(Player player) {
        // Slot intConstants[0] holds the cooldown id; if its AES decryption failed, CooldownUtil
        // receives null.
        return CooldownUtil.hasCooldown(decodedStrings[intConstants[0]], player);
    }

    public String getGlobalCooldown(Player player) {
        return CooldownUtil.getCooldown(decodedStrings[intConstants[1]], player);
    }

    public String getGlobalCooldownName() {
        // The config key is decrypted text from slot intConstants[2].
        return mainConfig.getString(decodedStrings[intConstants[2]]);
    }

    public void setGlobalCooldown(Player player) {
        int seconds = mainConfig.getInt(decodedStrings[intConstants[3]]);
        // The config gives whole seconds, converted to milliseconds: 30 becomes 30000.
        CooldownUtil.setCooldown(decodedStrings[intConstants[4]], player, TimeUnit.SECONDS.toMillis(seconds));
    }
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int[] intConstants;

    static {
        // The order is required: the index table feeds both later steps, and decryption needs the
        // pieces read from the file name.
        initIntConstants();
        initEncodedStrings();
        initDecodedStrings();
    }

    private static void initDecodedStrings() {
        decodedStrings = new String[intConstants[5]];
        // Each slot pairs a cipher-text piece with the key piece after it; the helper used for
        // each slot must match how that piece was produced, or the result is null (cipher) or
        // wrong characters (XOR).
        decodedStrings[intConstants[0]] = decryptAes(encodedStrings[intConstants[0]], encodedStrings[intConstants[1]]);
        decodedStrings[intConstants[1]] = xorDecode(encodedStrings[intConstants[2]], encodedStrings[intConstants[3]]);
        decodedStrings[intConstants[2]] = decryptBlowfish(encodedStrings[intConstants[4]], encodedStrings[intConstants[5]]);
        decodedStrings[intConstants[3]] = decryptBlowfish(encodedStrings[intConstants[6]], encodedStrings[intConstants[7]]);
        decodedStrings[intConstants[4]] = decryptBlowfish(encodedStrings[intConstants[8]], encodedStrings[intConstants[9]]);
        // Only decodedStrings is kept after initialization.
        encodedStrings = null;
    }

    // The encoded strings are carried in the source file name recorded in the stack trace.
    private static void initEncodedStrings() {
        String fileName = new Exception().getStackTrace()[intConstants[0]].getFileName();
        // intConstants[1] is 1, stepping past the ä marker; the span before the last ü is split on
        // ö. If a marker is absent, substring throws and the class cannot initialize.
        encodedStrings = fileName.substring(fileName.indexOf("ä") + intConstants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String xorDecode(String encoded, String key) {
        // The key repeats by index modulo its length: with a 4-char key the 5th char is XORed with
        // the same key char as the 1st. Exceptions here are not caught.
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int index = intConstants[0];
        for (char c : encoded.toCharArray()) {
            stringBuilder.append((char) (c ^ keyChars[index % keyChars.length]));
            ++index;
        }
        return String.valueOf(stringBuilder);
    }

    private static String decryptAes(String encoded, String key) {
        try {
            // A SHA-256 digest gives a 32-byte, 256-bit AES key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            // intConstants[2] is 1 << 1 = 2, Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String decryptBlowfish(String encoded, String key) {
        try {
            // MD5 gives a 16-byte Blowfish key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(intConstants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            // Failure becomes a null entry in decodedStrings.
            return null;
        }
    }

    private static void initIntConstants() {
        // Ten indexes serve the string table; " ".length() is 1 and "   ".length() is 3, so
        // intConstants[4] is 1 << (1 << 1) = 4.
        intConstants = new int[10];
        intConstants[0] = ((0xA6 ^ 0x8D) << (" ".length() << " ".length()) ^ 116 + 48 - 32 + 47) << " ".length() & ((0xFD ^ 0x94 ^ (0x30 ^ 0xB) << " ".length()) << " ".length() ^ -" ".length());
        intConstants[1] = " ".length();
        intConstants[2] = " ".length() << " ".length();
        intConstants[3] = "   ".length();
        intConstants[4] = " ".length() << (" ".length() << " ".length());
        intConstants[5] = 0x96 ^ 0x93;
        intConstants[6] = "   ".length() << " ".length();
        intConstants[7] = (0xA3 ^ 0xBE) << (" ".length() << " ".length()) ^ (0x20 ^ 0x53);
        intConstants[8] = " ".length() << "   ".length();
        intConstants[9] = 49 + 180 - 191 + 169 ^ (8 ^ 0x6B) << " ".length();
    }

    private static boolean isLessThan(int value, int limit) {
        return value < limit;
    }
}
