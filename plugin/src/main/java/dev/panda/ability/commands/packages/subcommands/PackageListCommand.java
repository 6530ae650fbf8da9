/*
 * Lists the server's packages to whoever runs the command: a separator line, a header carrying the
 * package count, then one line per package name and a closing separator. The message texts are not
 * literals in the code; the static initializer rebuilds them once, when the class is first used,
 * from pieces stored in the class's own source file name. Initialization runs in a fixed order:
 * index table, then encoded pieces, then decryption into decodedStrings. Each cipher helper turns
 * a failed decryption into a null entry rather than an error.
 */
package dev.panda.ability.commands.packages.subcommands;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.packages.PackageManager;
import dev.panda.chat.ChatUtil;
import dev.panda.command.BaseCommand;
import dev.panda.command.Command;
import dev.panda.command.CommandArgs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PackageListCommand extends BaseCommand {

    /**
     * Fetched from the plugin singleton when the command object is built, so PandaAbility.get()
     * must already hold its PackageManager by then.
     */
    private final PackageManager packageManager = PandaAbility.get().getPackageManager();

    /**
     * With inGameOnly false the console can run this as well as players, and every line goes back
     * to whichever sender issued it.
     */
    @Override
    @Command(name = "pandapackage.list", permission = "pandaability.package.list", aliases = {"package.list", "pack.list", "pp.list"}, inGameOnly = false)
    public void onCommand(CommandArgs commandArgs) {
        ChatUtil.sender(commandArgs.getSender(), ChatUtil.NORMAL_LINE);
        // The count sits between two decoded texts; if either decryption failed its slot is null
        // and string concatenation prints the word null there.
        ChatUtil.sender(commandArgs.getSender(),  decodedStrings[intConstants[0]] + packageManager.getPackages().size() + decodedStrings[intConstants[1]]);
        ChatUtil.sender(commandArgs.getSender(), decodedStrings[intConstants[2]]);
        for (dev.panda.ability.packages.Package pack : packageManager.getPackages()) {
            // The name is framed by decoded texts at intConstants[3] (3) and intConstants[4] (1 <<
            // 2 = 4); with no packages only the header lines and separators are sent.
            ChatUtil.sender(commandArgs.getSender(), decodedStrings[intConstants[3]] +     pack.getName() + decodedStrings[intConstants[4]]);
        }
        ChatUtil.sender(commandArgs.getSender(), ChatUtil.NORMAL_LINE);
    }
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int[] intConstants;

    static {
        initIntConstants();
        initEncodedStrings();
        initDecodedStrings();
    }

    private static void initDecodedStrings() {
        decodedStrings = new String[intConstants[5]];
        decodedStrings[intConstants[0]] = decryptDes(encodedStrings[intConstants[0]], encodedStrings[intConstants[1]]);
        decodedStrings[intConstants[1]] = decryptAes(encodedStrings[intConstants[2]], encodedStrings[intConstants[3]]);
        decodedStrings[intConstants[2]] = xorDecode(encodedStrings[intConstants[4]], encodedStrings[intConstants[5]]);
        decodedStrings[intConstants[3]] = decryptBlowfish(encodedStrings[intConstants[6]], encodedStrings[intConstants[7]]);
        decodedStrings[intConstants[4]] = decryptBlowfish(encodedStrings[intConstants[8]], encodedStrings[intConstants[9]]);
        // Released once all texts are decrypted, so only decodedStrings stays in memory.
        encodedStrings = null;
    }

    // The encoded strings are carried in the source file name recorded in the stack trace.
    private static void initEncodedStrings() {
        String fileName = new Exception().getStackTrace()[intConstants[0]].getFileName();
        // intConstants[1] is 1, skipping the ä marker itself; the text up to the last ü is split
        // on ö into cipher-text and key pieces. If a marker is missing, indexOf or lastIndexOf
        // gives -1, substring throws, and class initialization fails.
        encodedStrings = fileName.substring(fileName.indexOf("ä") + intConstants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptBlowfish(String encoded, String key) {
        try {
            // Hashing the key string with MD5 yields 16 bytes, a 128-bit Blowfish key; input is
            // Base64 and the plain bytes are read as UTF-8.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            // intConstants[2] is 1 << 1 = 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            // The caller stores this null in decodedStrings, so a bad piece surfaces later as a
            // null text.
            return null;
        }
    }

    private static String decryptDes(String encoded, String key) {
        try {
            // DES takes an 8-byte key, so the 16-byte MD5 digest is cut to its first
            // intConstants[8] = 1 << 3 = 8 bytes.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String decryptAes(String encoded, String key) {
        try {
            // SHA-256 gives 32 bytes, so the AES key is 256 bits.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(intConstants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String xorDecode(String encoded, String key) {
        // After Base64 decoding, each char is XORed with the key char at index modulo key length,
        // so the key repeats: with a 3-char key the 4th char uses the same key char as the 1st.
        // Nothing is caught here, so an exception escapes the static initializer as
        // ExceptionInInitializerError.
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

    private static void initIntConstants() {
        // Every other step indexes through this table; " ".length() reads as 1 and "   ".length()
        // as 3, so for instance intConstants[6] is 3 << 1 = 6.
        intConstants = new int[10];
        intConstants[0] = (0x20 ^ 0x7B) & ~(0xD1 ^ 0x8A);
        intConstants[1] = " ".length();
        intConstants[2] = " ".length() << " ".length();
        intConstants[3] = "   ".length();
        intConstants[4] = " ".length() << (" ".length() << " ".length());
        intConstants[5] = 0x1E ^ 0x1B;
        intConstants[6] = "   ".length() << " ".length();
        intConstants[7] = (0x3F ^ 0x1A) << " ".length() ^ (0x72 ^ 0x3F);
        intConstants[8] = " ".length() << "   ".length();
        intConstants[9] = 0x21 ^ 0x2E ^ "   ".length() << " ".length();
    }

    private static boolean isLessThan(int value, int limit) {
        return value < limit;
    }

    private static boolean isNonZero(int value) {
        return value != 0;
    }
}
