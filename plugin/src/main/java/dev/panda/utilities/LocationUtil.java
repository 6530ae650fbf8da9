/*
 * Finds the topmost non-empty block in a location's column and converts locations to and from
 * delimited text. All separators, placeholder and error texts are read from decodedStrings, which
 * the static initializer fills in three steps that must run in order: build the index table, cut
 * the encoded pieces out of the class's recorded source file name, then decrypt each piece with
 * XOR, DES, Blowfish or AES. Every array access goes through constantIndices, so that table must
 * exist before anything else runs.
 */
package dev.panda.utilities;

import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class LocationUtil {

    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int[] constantIndices;

    static {
        // Order matters: the next two steps index through constantIndices, and decryptStrings
        // consumes encodedStrings, which it then clears.
        initConstantIndices();
        loadEncodedStrings();
        decryptStrings();
    }

    public static Location getHighestLocation(Location origin) {
        return getHighestLocation(origin, null);
    }

    /**
     * Scans downward from world max height, so the first non-empty block found is the highest one
     * at or above the origin's block Y. For example, with max height 256 and origin Y 64, rows 255
     * down to 64 are checked. If the origin is at or above max height, the loop never runs and
     * previousLocation is returned.
     */
    public static Location getHighestLocation(Location origin, Location previousLocation) {
        Preconditions.checkNotNull(origin, decodedStrings[constantIndices[0]]);
        Location clone = origin.clone();
        World world = clone.getWorld();
        int x = clone.getBlockX();
        int y = world.getMaxHeight();
        int z = clone.getBlockZ();

        while(isGreater(y, origin.getBlockY())) {
            --y;
            // The decrement happens before the lookup, so the top row checked is max height minus
            // one and the last is the origin's own block Y.
            Block blockAt = world.getBlockAt(x, y, z);
            if(isZero(blockAt.isEmpty() ? 1 : 0)) {
                // This is the block's corner position, not the origin's exact coordinates; only
                // yaw and pitch are carried over.
                Location location = blockAt.getLocation();
                location.setPitch(origin.getPitch());
                location.setYaw(origin.getYaw());
                return location;
            }
        }

        // Null when called through the one-argument overload.
        return previousLocation;
    }

    public static String serialize(Location location) {
        if(isNull(location)) return decodedStrings[constantIndices[1]];

        // The fields are written in the order world name, x, y, z, yaw, pitch, each after its own
        // separator from the decoded table.
        return String.valueOf(new StringBuilder()
                .append(location.getWorld().getName())
                .append(decodedStrings[constantIndices[2]]).append(location.getX())
                .append(decodedStrings[constantIndices[3]]).append(location.getY())
                .append(decodedStrings[constantIndices[4]]).append(location.getZ())
                .append(decodedStrings[constantIndices[5]]).append(location.getYaw())
                .append(decodedStrings[constantIndices[6]]).append(location.getPitch()));
    }

    public static Location deserialize(String serializedLocation) {
        if(isNull(serializedLocation)) return null;

        // String.split treats the separator as a regular expression. Too few parts gives
        // ArrayIndexOutOfBoundsException, and a non-numeric field gives NumberFormatException.
        String[] parts = serializedLocation.split(decodedStrings[constantIndices[7]]);

        World world = Bukkit.getServer().getWorld(parts[constantIndices[0]]);
        // An unloaded or unknown world name yields null rather than a Location with no world.
        if(isNull(world)) return null;

        return new Location(world,
                Double.parseDouble(parts[constantIndices[1]]),
                Double.parseDouble(parts[constantIndices[2]]),
                Double.parseDouble(parts[constantIndices[3]]),
                Float.parseFloat(parts[constantIndices[4]]),
                Float.parseFloat(parts[constantIndices[5]])
        );
    }

    private LocationUtil() {
        throw new UnsupportedOperationException(decodedStrings[constantIndices[8]]);
    }

    /**
     * Each of the nine decoded texts comes from a pair of adjacent encoded entries, ciphertext
     * then key. Clearing encodedStrings afterward means this can run only once.
     */
    private static void decryptStrings() {
        decodedStrings = new String[constantIndices[9]];
        decodedStrings[constantIndices[0]] = decryptXor(encodedStrings[constantIndices[0]], encodedStrings[constantIndices[1]]);
        decodedStrings[constantIndices[1]] = decryptBlowfish(encodedStrings[constantIndices[2]], encodedStrings[constantIndices[3]]);
        decodedStrings[constantIndices[2]] = decryptBlowfish(encodedStrings[constantIndices[4]], encodedStrings[constantIndices[5]]);
        decodedStrings[constantIndices[3]] = decryptDes(encodedStrings[constantIndices[6]], encodedStrings[constantIndices[7]]);
        decodedStrings[constantIndices[4]] = decryptBlowfish(encodedStrings[constantIndices[8]], encodedStrings[constantIndices[9]]);
        decodedStrings[constantIndices[5]] = decryptDes(encodedStrings[constantIndices[10]], encodedStrings[constantIndices[11]]);
        decodedStrings[constantIndices[6]] = decryptXor(encodedStrings[constantIndices[12]], encodedStrings[constantIndices[13]]);
        decodedStrings[constantIndices[7]] = decryptDes(encodedStrings[constantIndices[14]], encodedStrings[constantIndices[15]]);
        decodedStrings[constantIndices[8]] = decryptAes(encodedStrings[constantIndices[16]], encodedStrings[constantIndices[17]]);
        encodedStrings = null;
    }

    // The encoded strings and their keys are packed into the source file name.
    private static void loadEncodedStrings() {
        // Frame 0 of a fresh exception is this method itself, so its file name is the one compiled
        // into this class.
        String fileName = new Exception().getStackTrace()[constantIndices[0]].getFileName();
        // The piece list lies between the first and last marker characters, skipping the opening
        // marker, and is split on a third marker. A file name without the markers makes substring
        // throw, which fails class initialization.
        encodedStrings = fileName.substring(
                fileName.indexOf("\u00e4") + constantIndices[1],
                fileName.lastIndexOf("\u00fc")
        ).split("\u00f6");
    }

    /**
     * The key is the MD5 digest of the key text cut down to the length DES needs. Any failure is
     * printed and null is returned, leaving that decoded slot null.
     */
    private static String decryptDes(String encryptedStr, String keyStr) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5")
                    .digest(keyStr.getBytes(StandardCharsets.UTF_8)), constantIndices[8]), "DES");
            Cipher desCipher = Cipher.getInstance("DES");
            desCipher.init(constantIndices[2], keySpec);

            return new String(desCipher.doFinal(Base64.getDecoder()
                    .decode(encryptedStr.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The full 32-byte SHA-256 digest of the key text serves as the AES key.
     */
    private static String decryptAes(String encryptedStr, String keyStr) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(keyStr.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher aesCipher = Cipher.getInstance("AES");
            aesCipher.init(constantIndices[2], keySpec);

            return new String(aesCipher.doFinal(Base64.getDecoder()
                    .decode(encryptedStr.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Blowfish accepts the whole 16-byte MD5 digest as its key.
     */
    private static String decryptBlowfish(String encryptedStr, String keyStr) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5")
                    .digest(keyStr.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher blowfishCipher = Cipher.getInstance("Blowfish");
            blowfishCipher.init(constantIndices[2], keySpec);

            return new String(blowfishCipher.doFinal(Base64.getDecoder()
                    .decode(encryptedStr.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each decoded character is XORed with the key character at the same position modulo the key
     * length. With a 3-character key, character 4 uses key character 1. An empty key makes the
     * modulo divide by zero.
     */
    private static String decryptXor(String encryptedStr, String keyStr) {
        String decoded = new String(Base64.getDecoder().decode(encryptedStr.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] keyChars = keyStr.toCharArray();
        int keyIndex = constantIndices[0];

        for(char c : decoded.toCharArray()) {
            result.append((char) (c ^ keyChars[keyIndex++ % keyChars.length]));
        }
        return String.valueOf(result);
    }

    // Each entry evaluates to its own index (0..17).
    private static void initConstantIndices() {
        constantIndices = new int[18];
        constantIndices[0] = (0xa0 ^ 0x91) << " ".length() & ~((0 ^ 0x31) << " ".length());
        constantIndices[1] = " ".length();
        constantIndices[2] = " ".length() << " ".length();
        constantIndices[3] = "   ".length();
        constantIndices[4] = " ".length() << (" ".length() << " ".length());
        constantIndices[5] = 0x23 ^ 0x26;
        constantIndices[6] = "   ".length() << " ".length();
        constantIndices[7] = 115 + 19 - 123 + 120 ^ (0xbe ^ 0x9f) << (" ".length() << " ".length());
        constantIndices[8] = " ".length() << "   ".length();
        constantIndices[9] = 0xe0 ^ 0xc3 ^ (0xa9 ^ 0xbc) << " ".length();
        constantIndices[10] = (" ".length() << (0x34 ^ 0x31) ^ (0xb8 ^ 0x9d)) << " ".length();
        constantIndices[11] = 0xf3 ^ 0x98 ^ "   ".length() << (0x60 ^ 0x65);
        constantIndices[12] = "   ".length() << (" ".length() << " ".length());
        constantIndices[13] = 0x7c ^ 0x71;
        constantIndices[14] = (0x9a ^ 0xbb ^ (0x34 ^ 0x27) << " ".length()) << " ".length();
        constantIndices[15] = 0xf ^ 0;
        constantIndices[16] = " ".length() << (" ".length() << (" ".length() << " ".length()));
        constantIndices[17] = (0x9f ^ 0xc0) << " ".length() ^ 132 + 136 - 217 + 124;
    }

    private static boolean isGreater(int number1, int number2) {
        return number1 > number2;
    }

    private static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * getHighestLocation passes 1 for an empty block, so true here means the block is not empty.
     */
    private static boolean isZero(int value) {
        return value == 0;
    }
}
