/*
 * Provides lookup-table sine and cosine plus a helper that spaces points evenly on a flat circle
 * around a Bukkit Location. The static block must run in order: the int table is built first
 * because every later step indexes it, then the encoded parts are read and decrypted into the
 * constructor's message, and only then are the table size and mask derived and the arrays filled.
 * sin and cos turn a radian angle into a table index, mask it into range and return the stored
 * value.
 */
package dev.panda.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;

public final class MathUtil {

    private static final int SIN_BITS;
    private static final int SIN_MASK;
    private static final int SIN_COUNT;

    private static final double radFull;
    private static final double degFull;
    private static final double radToIndex;
    private static final double degToIndex;

    private static final double[] sin;
    private static final double[] cos;

    private static int[] constants;

    static {
        initConstants();
        initEncodedParts();
        decryptStrings();

        SIN_BITS = constants[1];
        // Since constants[2] is -1, (-1 << bits) ^ -1 leaves only the low bits set, giving 2^bits
        // - 1; with SIN_BITS of 12 (3 << 2) that is 4095, and adding constants[3] = 1 makes
        // SIN_COUNT 4096, a power of two, so masking any index wraps it into the table.
        SIN_MASK = (constants[2] << SIN_BITS) ^ constants[2];
        SIN_COUNT = SIN_MASK + constants[3];

        radFull = Math.PI * 2;
        degFull = 360.0D;
        radToIndex = SIN_COUNT / radFull;
        degToIndex = SIN_COUNT / degFull;

        sin = new double[SIN_COUNT];
        cos = new double[SIN_COUNT];

        int i = constants[0];
        while (isLessThan(i, SIN_COUNT)) {
            // Each entry samples the centre of its slice of the full turn (i + 0.5), which halves
            // the worst error caused by truncating the index in sin and cos.
            sin[i] = Math.sin((i + 0.5f) / SIN_COUNT * radFull);
            cos[i] = Math.cos((i + 0.5f) / SIN_COUNT * radFull);
            i++;
        }

        // Overwrites the slots at multiples of 90 degrees, up to the bound in constants[4], with
        // exact values, so lookups at quarter turns do not return the half-slice-offset sample.
        for (int angle = constants[0]; isLessThan(angle, constants[4]); angle += 90) {
            sin[(int) (angle * degToIndex) & SIN_MASK] = Math.sin(angle * Math.PI / 180.0);
            cos[(int) (angle * degToIndex) & SIN_MASK] = Math.cos(angle * Math.PI / 180.0);
        }
    }

    /**
     * Point i sits at angle 2π/amount * i, offset by cos times radius in x and sin times radius in
     * z at the centre's height; with amount 4, i = 1 gives (0, radius). Each point is a clone, so
     * center is never changed.
     */
    public static List<Location> getCircle(Location center, float radius, int amount) {
        List<Location> list = new ArrayList<>();
        int i = constants[0];
        while (isLessThan(i, amount)) {
            double rad = (Math.PI * 2) / amount * i;
            double x = Math.cos(rad) * radius;
            double z = Math.sin(rad) * radius;
            list.add(center.clone().add(x, 0, z));
            i++;
        }
        return list;
    }

    /**
     * The cast truncates toward zero and the mask keeps the low bits, so negative angles wrap too:
     * index -1 becomes SIN_MASK, the last slot. With 4096 slots, π/2 lands on index 1024.
     */
    public static double sin(double value) {
        return sin[(int) (value * radToIndex) & SIN_MASK];
    }

    public static double cos(double value) {
        return cos[(int) (value * radToIndex) & SIN_MASK];
    }

    private MathUtil() {
        throw new UnsupportedOperationException(decodedStrings[constants[0]]);
    }

    // ================= Encoded string store =================

    private static String[] decodedStrings;
    private static String[] encodedParts;

    /**
     * The first encoded part is the cipher text and the part at constants[3] is its key;
     * encodedParts is cleared afterwards because nothing reads it again.
     */
    private static void decryptStrings() {
        decodedStrings = new String[constants[3]];
        decodedStrings[constants[0]] = decryptBlowfish(encodedParts[constants[0]], encodedParts[constants[3]]);
        encodedParts = null;
    }

    // The encoded string parts are carried in the class's source file name
    private static void initEncodedParts() {
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        String cleaned = fileName.substring(
                fileName.indexOf("\u00e4") + constants[3],
                fileName.lastIndexOf("\u00fc")
        );
        encodedParts = cleaned.split("\u00f6");
    }

    /**
     * The key is the 16-byte MD5 digest of the key string; opmode constants[5] is 1 << 1 = 2,
     * Cipher.DECRYPT_MODE. Any failure prints the trace and returns null.
     */
    private static String decryptBlowfish(String data, String key) {
        try {
            SecretKeySpec skey = new SecretKeySpec(
                    MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)),
                    "Blowfish"
            );
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[5], skey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ================= Bytecode int constants =================

    private static void initConstants() {
        constants = new int[6];
        constants[0] = ((96 ^ 101) << (1 << 1) ^ (13 ^ 52)) << 1 & (((145 ^ 172) << 1 ^ (252 ^ 171)) << 1 ^ -1);
        constants[1] = 3 << (1 << 1);
        constants[2] = -1;
        constants[3] = 1;
        constants[4] = (69 ^ 4 ^ (44 ^ 55) << (1 << 1)) << 3;
        constants[5] = 1 << 1;
    }

    private static boolean isLessThan(int a, int b) {
        return a < b;
    }

}
