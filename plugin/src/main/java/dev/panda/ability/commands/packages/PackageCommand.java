/*
 * Serves a help command that sends a framed list of text lines to whoever runs it, and builds the
 * subcommand handlers when it is constructed. The lines are built once, in the static initializer,
 * in a fixed order. The integer table comes first, then the text pieces taken from the class's
 * source file name, then decryption of those pieces into the message array. Each message is
 * recovered by one of four routines (DES, AES, Blowfish or a repeating-key XOR), each taking a
 * Base64 text and a key string. The command handler only reads the finished array, putting the
 * label the sender typed between paired fragments.
 */
package dev.panda.ability.commands.packages;

import com.google.common.collect.Lists;

import dev.panda.ability.commands.packages.subcommands.PackageCreateCommand;
import dev.panda.ability.commands.packages.subcommands.PackageDeleteCommand;
import dev.panda.ability.commands.packages.subcommands.PackageEditCommand;
import dev.panda.ability.commands.packages.subcommands.PackageGiveCommand;
import dev.panda.ability.commands.packages.subcommands.PackageListCommand;
import dev.panda.chat.ChatUtil;
import dev.panda.command.BaseCommand;
import dev.panda.command.Command;
import dev.panda.command.CommandArgs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PackageCommand extends BaseCommand {

    /**
     * Each subcommand is constructed and the instance is thrown away, so any registration they
     * need must happen inside their own constructors.
     */
    public PackageCommand() {
        new PackageCreateCommand();
        new PackageDeleteCommand();
        new PackageGiveCommand();
        new PackageEditCommand();
        new PackageListCommand();
    }

    /**
     * With inGameOnly set to false, the console can run this too, because output goes through the
     * generic sender rather than a player.
     */
    @Command(name = "pandapackage", permission = "pandaability.package", aliases = { "package", "pack", "pp" }, inGameOnly = false)
    @Override
    public void onCommand(final CommandArgs args) {
        final List<String> message = Lists.newArrayList();

        message.add(ChatUtil.NORMAL_LINE);
        message.add(messages[0]);
        message.add(messages[1]);
        // The typed label, such as one of the aliases, sits between two fragments so each usage
        // line shows the same name the sender used.
        message.add(String.valueOf(new StringBuilder().append(messages[2]).append(args.getLabel()).append(messages[3])));
        message.add(String.valueOf(new StringBuilder().append(messages[4]).append(args.getLabel()).append(messages[5])));
        message.add(String.valueOf(new StringBuilder().append(messages[6]).append(args.getLabel()).append(messages[7])));
        message.add(String.valueOf(new StringBuilder().append(messages[8]).append(args.getLabel()).append(messages[9])));
        message.add(String.valueOf(new StringBuilder().append(messages[10]).append(args.getLabel()).append(messages[11])));
        message.add(ChatUtil.NORMAL_LINE);

        // Lines are sent one at a time in list order, with the separator line at the top and
        // bottom.
        message.forEach(msg -> ChatUtil.sender(args.getSender(), msg));
    }

    /**
     * Each entry comes from one decryption routine, and the block-cipher routines give null for an
     * entry if any exception occurs.
     */
    private static String[] messages;
    private static String[] encodedParts;

    private static int[] constants;

    static {
        // Order matters here: each step reads the array the previous step filled, so the file-name
        // pieces need the table and the messages need both.
        initConstants();
        initEncodedParts();
        initMessages();
    }

    private static void initMessages() {
        messages = new String[constants[12]];

        // Each message takes a consecutive pair of pieces, text first and key second, and the
        // routine differs from entry to entry.
        messages[constants[0]] = decryptDes(encodedParts[constants[0]], encodedParts[constants[1]]);
        messages[constants[1]] = decryptAes(encodedParts[constants[2]], encodedParts[constants[3]]);
        messages[constants[2]] = decryptXor(encodedParts[constants[4]], encodedParts[constants[5]]);
        messages[constants[3]] = decryptDes(encodedParts[constants[6]], encodedParts[constants[7]]);
        messages[constants[4]] = decryptAes(encodedParts[constants[8]], encodedParts[constants[9]]);
        messages[constants[5]] = decryptBlowfish(encodedParts[constants[10]], encodedParts[constants[11]]);
        messages[constants[6]] = decryptXor(encodedParts[constants[12]], encodedParts[constants[13]]);
        messages[constants[7]] = decryptBlowfish(encodedParts[constants[14]], encodedParts[constants[15]]);
        messages[constants[8]] = decryptBlowfish(encodedParts[constants[16]], encodedParts[constants[17]]);
        messages[constants[9]] = decryptXor(encodedParts[constants[18]], encodedParts[constants[19]]);
        messages[constants[10]] = decryptAes(encodedParts[constants[20]], encodedParts[constants[21]]);
        messages[constants[11]] = decryptAes(encodedParts[constants[22]], encodedParts[constants[23]]);


        // The raw pieces are released after this, so they are held only while the class
        // initializes.
        encodedParts = null;
    }

    // The encoded texts and their keys are read from this class's source file name.
    private static void initEncodedParts() {
        // A freshly created exception's stack trace supplies the source file name recorded for the
        // frame chosen by constants[0].
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Only the span after the first "ä" up to the last "ü" is kept, where adding constants[1]
        // skips the marker itself. That span is then split on "ö" into alternating text and key
        // pieces.
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptDes(String encText, String key) {
        try {
            // The key's MD5 digest is cut to its first constants[8] bytes to form the DES key.
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[2], secretKey);
            byte[] encryptedBytes = Base64.getDecoder().decode(encText.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(encryptedBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a wrong key or bad padding all end here: the error is printed and the
            // method returns null instead of throwing.
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptBlowfish(String encText, String key) {
        try {
            // The full 16-byte MD5 digest of the key is used directly as the Blowfish key.
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] encryptedBytes = Base64.getDecoder().decode(encText.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(encryptedBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptAes(String encText, String key) {
        try {
            // The 32-byte SHA-256 digest gives a 256-bit AES key, and the bare "AES" name uses the
            // provider's default mode and padding.
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] encryptedBytes = Base64.getDecoder().decode(encText.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(encryptedBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptXor(String encText, String key) {
        // The Base64 text is decoded to a UTF-8 string first, so the XOR works on chars rather
        // than raw bytes.
        encText = new String(Base64.getDecoder().decode(encText.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder output = new StringBuilder();
        final char[] arrayKey = key.toCharArray();
        int index = constants[0];

        for (char ch : encText.toCharArray()) {
            // The key repeats: character i uses key character i mod the key length, so with a
            // 3-char key the fourth char uses the first key char again. An empty key makes the
            // modulo throw ArithmeticException.
            output.append((char) (ch ^ arrayKey[index % arrayKey.length]));
            index++;
        }

        return String.valueOf(output);
    }

    private static void initConstants() {
        // The 24 entries serve as array indices, array sizes and a digest length everywhere above,
        // and each one is a constant expression.
        constants = new int[24];
        constants[0] = ((211 ^ 154)<<1 ^ 160+175-261+111) & (((132 ^ 143)<<3) ^ (88 ^ 43) ^ -1);
        constants[1] = 1;
        constants[2] = 1<<1;
        constants[3] = 1<<1^1;
        constants[4] = 1<<(1<<1);
        constants[5] = (79+86-156+148) ^ (19^0)<<(1<<1^1);
        constants[6] = 6;
        constants[7] = (72+38-(-2)+47) ^ (87^68)<<(1<<1^1);
        constants[8] = 1<<(1<<1^1);
        constants[9] = ((20^67)<<(1)) ^ (151+53-104+67);
        constants[10] = (10^15)<<1;
        constants[11] = ((187^162)<<(1<<1^1)) ^ (80+144-99+70);
        constants[12] = 12;
        constants[13] = 13;
        constants[14] = (182^177)<<1;
        constants[15] = 55^56;
        constants[16] = 16;
        constants[17] = 98^115;
        constants[18] = 18;
        constants[19] = 98^113;
        constants[20] = 20;
        constants[21] = 21;
        constants[22] = 22;
        constants[23] = 137^158;
    }

}
