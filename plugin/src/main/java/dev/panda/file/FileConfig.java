/*
 * Wraps one YAML file in the plugin's data folder. The constructor makes sure the file exists, by
 * copying the bundled resource of the same name or creating an empty file, and then loads it. The
 * typed getters read that loaded configuration and give fixed fallbacks for absent paths, and the
 * string getters translate '&' colour codes. save and reload write and reread the same file. A
 * static int table and four decrypted strings, used as log prefixes and list fallbacks, are set up
 * in that order before any instance exists.
 */
package dev.panda.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class FileConfig {

    private final File file;
    private FileConfiguration configuration;

    // ==================== Constants Arrays ====================
    private static int[] constants;

    static {
        initConstants();
    }

    private static boolean isTrue(int a) {
        return a != 0;
    }
    private static boolean isFalse(int a) {
        return a == 0;
    }
    private static boolean isNull(Object obj) {
        return obj == null;
    }
    private static boolean isNotNull(Object obj) {
        return obj != null;
    }
    private static boolean isNonNegative(int a) {
        return a >= 0;
    }

    // ==================== Encrypted strings ====================
    private static String[] messages;
    private static String[] encodedParts;

    static {
        initMessages();
    }

    /**
     * A missing file gets its parent directories first. If file creation fails, the error is
     * logged with the first decrypted prefix and the file is still loaded before returning, so
     * configuration is never left unset.
     */
    public FileConfig(JavaPlugin plugin, String filename) {
        file = new File(plugin.getDataFolder(), filename);
        if (isFalse(file.exists() ? 1 : 0)) {
            file.getParentFile().mkdirs();
            if (isNull(plugin.getResource(filename))) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    plugin.getLogger().severe(messages[constants[0]] + filename);
                    configuration = YamlConfiguration.loadConfiguration(file);
                    return;
                }
            } else {
                // constants[0] is 0, so replace is false and an existing file is never
                // overwritten.
                plugin.saveResource(filename, constants[0] != 0);
            }
        }
        configuration = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Each typed getter checks contains first. An absent path gives 0.0 here, 0 for getInt, false
     * for getBoolean, 0 for getLong and null for getString.
     */
    public double getDouble(String path) {
        if (isTrue(configuration.contains(path) ? 1 : 0)) {
            return configuration.getDouble(path);
        } else {
            return 0.0d;
        }
    }

    public int getInt(String path) {
        if (isTrue(configuration.contains(path) ? 1 : 0)) {
            return configuration.getInt(path);
        } else {
            return constants[0];
        }
    }

    public boolean getBoolean(String path) {
        if (isTrue(configuration.contains(path) ? 1 : 0)) {
            return configuration.getBoolean(path);
        } else {
            return constants[0] != 0;
        }
    }

    public long getLong(String path) {
        if (isTrue(configuration.contains(path) ? 1 : 0)) {
            return configuration.getLong(path);
        } else {
            return 0l;
        }
    }

    public String getString(String path) {
        if (isTrue(configuration.contains(path) ? 1 : 0)) {
            // (char) 38 is '&', so a stored "&a" is turned into the matching section-sign colour
            // code.
            return ChatColor.translateAlternateColorCodes((char) constants[1], configuration.getString(path));
        } else {
            return null;
        }
    }

    /**
     * An absent path returns defaultValue untouched; color false returns the stored text raw.
     */
    public String getString(String path, String defaultValue, boolean color) {
        if (isTrue(configuration.contains(path) ? 1 : 0)) {
            if (isTrue(color ? 1 : 0)) {
                return ChatColor.translateAlternateColorCodes((char) constants[1], configuration.getString(path));
            } else {
                return configuration.getString(path);
            }
        }
        return defaultValue;
    }

    /**
     * Walks indices from size-1 down to 0 into a new list, so [a, b, c] becomes [c, b, a]. For an
     * absent path it reverses the one-element fallback list from getStringList.
     */
    public List<String> getReversedStringList(String path) {
        List<String> list = getStringList(path);

        if (isNotNull(list)) {
            final int size = list.size();

            List<String> reversedList = new ArrayList<>();
            for (int i = size - constants[2]; isNonNegative(i); i--) {
                reversedList.add(list.get(i));
            }

            return reversedList;
        }

        return Arrays.asList(messages[constants[2]]);
    }

    /**
     * A present path gives a new ArrayList with every entry colour-translated. An absent path
     * gives a fixed-size one-element list holding messages[2], so adding to it throws.
     */
    public List<String> getStringList(String path) {
        if (isTrue(configuration.contains(path) ? 1 : 0)) {
            ArrayList<String> list = new ArrayList<>();
            for (String s : configuration.getStringList(path)) {
                list.add(ChatColor.translateAlternateColorCodes((char) constants[1], s));
            }
            return list;
        } else {
            return Arrays.asList(messages[constants[3]]);
        }

    }

    /**
     * An absent path returns def itself, neither copied nor colour-translated.
     */
    public List<String> getStringListOrDefault(String path, List<String> def) {
        if (isTrue(configuration.contains(path) ? 1 : 0)) {
            ArrayList<String> list = new ArrayList<>();
            for (String s : configuration.getStringList(path)) {
                list.add(ChatColor.translateAlternateColorCodes((char) constants[1], s));
            }
            return list;
        } else {
            return def;
        }
    }

    /**
     * An IOException is logged with the file path and its trace is printed, but it is not
     * rethrown, so callers cannot tell a failed save from a successful one.
     */
    public void save() {
        try {
            configuration.save(file);
        } catch (IOException e) {
            Bukkit.getLogger().severe(messages[constants[4]] + file.toString());
            e.printStackTrace();
        }
    }

    /**
     * Replaces configuration with a fresh load from disk and drops unsaved changes; objects got
     * earlier from getConfiguration stay the old ones.
     */
    public void reload() {
        configuration = YamlConfiguration.loadConfiguration(file);
    }

    public File getFile() {
        return file;
    }

    public FileConfiguration getConfiguration() {
        return configuration;
    }

    // ==================== String decryption ====================

    private static void initMessages() {
        // Each message comes from a consecutive (ciphertext, key) pair of parts: parts 0-1 go
        // through XOR, 2-3 through DES, 4-5 through XOR and 6-7 through Blowfish, into messages 0
        // to 3.
        initEncodedParts();
        messages = new String[constants[5]];
        messages[constants[0]] = decryptXor(encodedParts[constants[0]], encodedParts[constants[2]]);
        messages[constants[2]] = decryptDes(encodedParts[constants[3]], encodedParts[constants[4]]);
        messages[constants[3]] = decryptXor(encodedParts[constants[5]], encodedParts[constants[6]]);
        messages[constants[4]] = decryptBlowfish(encodedParts[constants[7]], encodedParts[constants[8]]);
        encodedParts = null;
    }

    // The encrypted parts are read from the source file name recorded in the class.
    private static void initEncodedParts() {
        // Frame 0 is this method, so this reads the class's recorded source file name. The text
        // between the first ä (skipped) and the last ü is split on ö.
        String className = new Exception().getStackTrace()[constants[0]].getFileName();
        int start = className.indexOf("\u00e4") + constants[2];
        int end = className.lastIndexOf("\u00fc");
        String seq = className.substring(start, end);
        encodedParts = seq.split("\u00f6");
    }

    private static String decryptBlowfish(String ciphertextB64, String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Blowfish takes the full 16-byte MD5 digest as its key, and mode constants[3] is 2,
            // which is Cipher.DECRYPT_MODE.
            byte[] digest = md5.digest(password.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(digest, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[3], keySpec);
            byte[] decoded = Base64.getDecoder().decode(ciphertextB64.getBytes(StandardCharsets.UTF_8));
            byte[] plainBytes = cipher.doFinal(decoded);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(String ciphertextB64, String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(password.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(digest, constants[9]), "DES"); // DES uses 8-byte key
            Cipher cipher = Cipher.getInstance("DES");
            // Failures print a stack trace and return null, which leaves that messages slot null.
            cipher.init(constants[3], keySpec);
            byte[] decoded = Base64.getDecoder().decode(ciphertextB64.getBytes(StandardCharsets.UTF_8));
            byte[] plainBytes = cipher.doFinal(decoded);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-decodes the input to UTF-8 text, then XORs each char with the key char at the same
     * position modulo the key length, so with a 3-char key the fourth char reuses key char 0.
     * There is no catch here, so invalid Base64 throws out of static initialization.
     */
    private static String decryptXor(String base64input, String key) {
        base64input = new String(Base64.getDecoder().decode(base64input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];

        for (char c : base64input.toCharArray()) {
            char dechar = (char) (c ^ keyChars[keyIndex % keyChars.length]);
            result.append(dechar);
            keyIndex++;
        }

        return String.valueOf(result);
    }

    /**
     * Apart from entry 1 (38, the '&' colour character), these values serve as indices, the array
     * size, the cipher mode and the DES key length.
     */
    private static void initConstants() {
        constants = new int[10];
        constants[0] = 0;
        constants[1] = 38;
        constants[2] = 1;
        constants[3] = 2;
        constants[4] = 3;
        constants[5] = 4;
        constants[6] = 5;
        constants[7] = 6;
        constants[8] = 7;
        constants[9] = 8;
    }
}
