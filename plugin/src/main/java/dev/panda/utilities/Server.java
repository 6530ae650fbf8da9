/*
 * Provides server-wide helpers: fetching text from the remote address held in messages[0],
 * formatting the current time for a time zone, and reading the server version from the server
 * class's package name. The static initializer runs in a fixed order. It builds the int table,
 * loads the encoded parts from the reported file name, decrypts them pairwise into messages, then
 * computes SERVER_VERSION and SERVER_VERSION_INT from those messages. Each messages entry comes
 * from an AES, DES or XOR decoder, each taking a data part and a key part. An exception thrown in
 * this chain, such as one from parsing the version, fails class initialization.
 */
package dev.panda.utilities;

import dev.panda.chat.ChatUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;

public final class Server {
    /**
     * Taken from the element at index 3 of the package name split on messages[6], minus its first
     * character.
     */
    public static final String SERVER_VERSION;
    /**
     * SERVER_VERSION with messages[7] replaced by messages[8] and the pattern messages[9] replaced
     * by messages[10], parsed as an int.
     */
    public static final int SERVER_VERSION_INT;
    private static String[] messages;
    private static String[] encodedParts;
    private static int[] constants;

    private Server() {
        // constants[i] equals i for every index, so this reads messages[5].
        throw new UnsupportedOperationException(messages[Server.constants[5]]);
    }

    /**
     * Reads the whole response body line by line and joins the lines with no separators, since
     * readLine strips line terminators. The try-with-resources closes the reader on every path.
     */
    public static String getIP() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new URL(Server.messages[Server.constants[0]]).openConnection().getInputStream()))) {
            final StringBuilder builder = new StringBuilder();
            String line;
            while (isNotNull(line = reader.readLine())) {
                builder.append(line);
                "".length();
                "".length();
                if ((0xEC ^ 0xAF ^ (0x52 ^ 0x3B) << " ".length()) < 0) {
                    return null;
                }
            }
            return String.valueOf(builder);
        } catch (UnknownHostException e) {
            ChatUtil.log(Server.messages[Server.constants[2]]);
            return Server.messages[Server.constants[1]];
        } catch (IOException e) {
            ChatUtil.log(Server.messages[Server.constants[4]]);
            return Server.messages[Server.constants[3]];
        }
    }

    /**
     * Formats the current instant with the given pattern in the named zone, for example pattern
     * HH:mm in zone UTC. An unknown zone ID falls back to GMT per TimeZone.getTimeZone, and an
     * invalid pattern throws IllegalArgumentException.
     */
    public static String getDate(String dateFormat, String timeZone) {
        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        return sdf.format(new Date());
    }

    /**
     * Behaves identically to getDate; the two differ only in name.
     */
    public static String getHour(String dateFormat, String timeZone) {
        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        return sdf.format(new Date());
    }

    /**
     * The array is sized to 11 (constants[11]) and entries 0 through 10 are filled from
     * consecutive encodedParts pairs. For entry i, part 2i is the data and part 2i+1 the key, so
     * the file name must yield at least 22 parts. A decoder that fails leaves null in its slot.
     */
    private static void initMessages() {
        messages = new String[Server.constants[11]];
        Server.messages[Server.constants[0]] = decryptDes(Server.encodedParts[Server.constants[0]], Server.encodedParts[Server.constants[1]]);
        Server.messages[Server.constants[1]] = decryptDes(Server.encodedParts[Server.constants[2]], Server.encodedParts[Server.constants[3]]);
        Server.messages[Server.constants[2]] = decryptAes(Server.encodedParts[Server.constants[4]], Server.encodedParts[Server.constants[5]]);
        Server.messages[Server.constants[3]] = decodeXor(Server.encodedParts[Server.constants[6]], Server.encodedParts[Server.constants[7]]);
        Server.messages[Server.constants[4]] = decodeXor(Server.encodedParts[Server.constants[8]], Server.encodedParts[Server.constants[9]]);
        Server.messages[Server.constants[5]] = decryptAes(Server.encodedParts[Server.constants[10]], Server.encodedParts[Server.constants[11]]);
        Server.messages[Server.constants[6]] = decryptAes(Server.encodedParts[Server.constants[12]], Server.encodedParts[Server.constants[13]]);
        Server.messages[Server.constants[7]] = decryptAes(Server.encodedParts[Server.constants[14]], Server.encodedParts[Server.constants[15]]);
        Server.messages[Server.constants[8]] = decryptDes(Server.encodedParts[Server.constants[16]], Server.encodedParts[Server.constants[17]]);
        Server.messages[Server.constants[9]] = decryptAes(Server.encodedParts[Server.constants[18]], Server.encodedParts[Server.constants[19]]);
        Server.messages[Server.constants[10]] = decryptDes(Server.encodedParts[Server.constants[20]], Server.encodedParts[Server.constants[21]]);
        Server.encodedParts = null;
    }

    // The encoded strings are stored in the source file name
    private static void loadEncodedParts() {
        // Frame 0 is this method. The text after the first ä and before the last ü is split on ö,
        // and a missing marker makes substring throw.
        final String sourceFile = new Exception().getStackTrace()[Server.constants[0]].getFileName();
        final int startIndex = sourceFile.indexOf("ä") + Server.constants[1];
        final int endIndex = sourceFile.lastIndexOf("ü");
        final String encodedData = sourceFile.substring(startIndex, endIndex);
        Server.encodedParts = encodedData.split("ö");
    }

    private static String decryptAes(String encryptedData, String key) {
        try {
            // The key text is hashed with SHA-256, giving a 32-byte AES key, and mode constants[2]
            // is 2, the value of Cipher.DECRYPT_MODE. The ciphertext arrives as Base64 text and
            // the result is read as UTF-8; any exception is printed and yields null.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Server.constants[2], secretKeySpec);
            final byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedData.getBytes(StandardCharsets.UTF_8)));
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decodeXor(String encodedData, String key) {
        // Same XOR scheme as in PotionUtil: the Base64 text is decoded to chars and each char is
        // XORed with keyChars[keyIndex % length]. An empty key throws ArithmeticException.
        final byte[] decodedBytes = Base64.getDecoder().decode(encodedData.getBytes(StandardCharsets.UTF_8));
        encodedData = new String(decodedBytes, StandardCharsets.UTF_8);
        final StringBuilder decoded = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int keyIndex = Server.constants[0];
        final char[] array;
        final int length = (array = encodedData.toCharArray()).length;
        int i = Server.constants[0];
        while (isLessThan(i, length)) {
            final char encryptedChar = array[i];
            final char keyChar = keyChars[keyIndex % keyChars.length];
            decoded.append((char) (encryptedChar ^ keyChar));
            "".length();
            ++keyIndex;
            ++i;
            "".length();
            if (" ".length() != " ".length()) {
                return null;
            }
        }
        return String.valueOf(decoded);
    }

    private static String decryptDes(String encryptedData, String key) {
        try {
            // DES takes an 8-byte key, so the 16-byte MD5 digest of the key text is cut to its
            // first constants[8] = 8 bytes. Decryption mode and error handling match decryptAes.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), Server.constants[8]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Server.constants[2], secretKeySpec);
            final byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedData.getBytes(StandardCharsets.UTF_8)));
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        // Each expression evaluates to its own index, so the table maps every index 0 to 21 to
        // itself. For example, entry 7 is 185 ^ 190 = 7 and entry 0 is 16 & ~16 = 0.
        constants = new int[22];
        constants[0] = " ".length() << (" ".length() << (" ".length() << " ".length()))
                & ~(" ".length() << (" ".length() << (" ".length() << " ".length())));
        constants[1] = " ".length();
        constants[2] = " ".length() << " ".length();
        constants[3] = "   ".length();
        constants[4] = (" ".length() << (" ".length() << " ".length()));
        constants[5] = (0x34 ^ 0x31);
        constants[6] = ("   ".length() << " ".length());
        constants[7] = 53 + 173 - 41 + 0 ^ (0xf8 ^ 0xa7) << " ".length();
        constants[8] = (" ".length() << "   ".length());
        constants[9] = (0x22 ^ 0x1f) << " ".length() ^ (0xf5 ^ 0x86);
        constants[10] = ((0x4 ^ 0x1) << " ".length());
        constants[11] = (0x98 ^ 0x93);
        constants[12] = ("   ".length() << (" ".length() << " ".length()));
        constants[13] = (0x8b ^ 0x86);
        constants[14] = ((0xB8 ^ 0xBF) << " ".length());
        constants[15] = (0xce ^ 0xc1);
        constants[16] = (" ".length() << (" ".length() << " ".length() << " ".length()));
        constants[17] = (0xc ^ 5) << (" ".length() << " ".length()) ^ (0x28 ^ 0x1d);
        constants[18] = ((0x32 ^ 0x2b) << "   ".length() ^ 132 + 58 - 46 + 49) << " ".length();
        constants[19] = (0xab ^ 0xb8);
        constants[20] = (0x85 ^ 0xba ^ (0x57 ^ 0x4a) << " ".length()) << (" ".length() << " ".length());
        constants[21] = 0x16 ^ 0x4f ^ (0x91 ^ 0x82) << (" ".length() << " ".length());
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    private static boolean isNotNull(Object o) {
        return o != null;
    }

    static {
        // initConstants runs first because every later step indexes the table, and the version
        // fields come last because they read messages.
        initConstants();
        loadEncodedParts();
        initMessages();
        // String.split treats messages[6] as a regex, and the resulting array needs at least four
        // elements or this throws.
        SERVER_VERSION = Bukkit.getServer().getClass().getPackage().getName().split(Server.messages[Server.constants[6]])[Server.constants[3]].substring(Server.constants[1]);
        // replace is literal but replaceAll takes messages[9] as a regex. A result that is not a
        // plain integer makes parseInt throw NumberFormatException, which fails class
        // initialization.
        SERVER_VERSION_INT = Integer.parseInt(SERVER_VERSION.replace(Server.messages[Server.constants[7]], Server.messages[Server.constants[8]]).replaceAll(Server.messages[Server.constants[9]], Server.messages[Server.constants[10]]));
    }
}
