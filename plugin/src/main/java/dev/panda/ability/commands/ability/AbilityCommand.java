/*
 * Prints the plugin's command help to the sender and creates the give, edit, list and reload
 * subcommands. The ten help text pieces are rebuilt once, when the class loads. The static block
 * first fills an index table, then splits Base64 pieces out of the source file name reported by a
 * stack trace, then turns each pair of pieces into one message with XOR, DES, Blowfish or AES
 * decoding. The order in the static block matters: both later steps read intConstants, and
 * initMessages reads encodedParts. onCommand only reads the finished messages array.
 */
package dev.panda.ability.commands.ability;

import com.google.common.collect.Lists;

import dev.panda.ability.commands.ability.subcommands.AbilityEditCommand;
import dev.panda.ability.commands.ability.subcommands.AbilityGiveCommand;
import dev.panda.ability.commands.ability.subcommands.AbilityListCommand;
import dev.panda.ability.commands.ability.subcommands.AbilityReloadCommand;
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

public class AbilityCommand extends BaseCommand {
    /**
     * Holds ten decoded fragments. Entries 0 and 1 are whole lines, and each pair from 2/3 up to
     * 8/9 goes before and after the label the command was typed with.
     */
    private static String[] messages;
    /**
     * Pieces taken from the file name, read in pairs of (text, key); it is set to null once
     * messages are built, so it only holds data during class initialisation.
     */
    private static String[] encodedParts;

    private static int[] intConstants;

    static {
        initIntConstants();
        loadEncodedParts();
        initMessages();
    }

    /**
     * The four subcommand objects are created but not kept, so any effect they have comes from
     * their constructors.
     */
    public AbilityCommand(){
        new AbilityGiveCommand();
        new AbilityEditCommand();
        new AbilityListCommand();
        new AbilityReloadCommand();
    }

    @Command(name = "pandaability",permission = "pandaability.ability",aliases = {"pability","ability","pa"}, inGameOnly = false)
    @Override
    public void onCommand(CommandArgs args) {

        List<String> lines = Lists.newArrayList();

        lines.add(ChatUtil.NORMAL_LINE);
        lines.add(messages[0x0]);
        lines.add(messages[0x1]);
        // The label is the alias actually typed, so running /pa builds messages[2] + "pa" +
        // messages[3].
        lines.add(messages[0x2] + args.getLabel()+messages[0x3]);
        lines.add(messages[0x4] + args.getLabel()+messages[0x5]);
        lines.add(messages[0x6] + args.getLabel()+messages[0x7]);
        lines.add(messages[0x8] + args.getLabel()+messages[0x9]);
        lines.add(ChatUtil.NORMAL_LINE);

        // Each line is sent on its own; with inGameOnly false the sender may also be the console.
        lines.forEach(line -> {ChatUtil.sender(args.getSender(),line);});
    }

    private static void initMessages() {
        messages = new String[0x2 * 0x5];
        // Message i is built from piece 2i as the text and piece 2i+1 as the key, e.g. message 4
        // from pieces 8 and 9. The cipher helpers return null on failure, so a failed entry stays
        // null.
        messages[intConstants[0x0]] = xorDecode(encodedParts[intConstants[0x0]], encodedParts[intConstants[0x1]]);
        messages[intConstants[0x1]] = xorDecode(encodedParts[intConstants[0x2]], encodedParts[intConstants[0x3]]);
        messages[intConstants[0x2]] = decryptBlowfish(encodedParts[intConstants[0x4]], encodedParts[intConstants[0x5]]);
        messages[intConstants[0x3]] = decryptBlowfish(encodedParts[intConstants[0x6]], encodedParts[intConstants[0x7]]);
        messages[intConstants[0x4]] = xorDecode(encodedParts[intConstants[0x8]], encodedParts[intConstants[0x9]]);
        messages[intConstants[0x5]] = decryptBlowfish(encodedParts[intConstants[0xa]], encodedParts[intConstants[0xb]]);
        messages[intConstants[0x6]] = decryptDes(encodedParts[intConstants[0xc]], encodedParts[intConstants[0xd]]);
        messages[intConstants[0x7]] = decryptBlowfish(encodedParts[intConstants[0xe]], encodedParts[intConstants[0xf]]);
        messages[intConstants[0x8]] = decryptAes(encodedParts[intConstants[0x10]], encodedParts[intConstants[0x11]]);
        messages[intConstants[0x9]] = decryptDes(encodedParts[intConstants[0x12]], encodedParts[intConstants[0x13]]);
        // After this point calling initMessages again would throw a NullPointerException.
        encodedParts = null;
    }

    // The encoded message parts are stored in this class's source file name, between 'ä' and 'ü', separated by 'ö'.
    private static void loadEncodedParts() {
        // Frame 0 is this method's own frame, so getFileName returns this class's source file
        // name.
        String className = new Exception().getStackTrace()[intConstants[0x0]].getFileName();
        // The substring starts one character past the first 'ä' and ends before the last 'ü';
        // splitting on 'ö' must yield at least 20 pieces for initMessages.
        encodedParts = className.substring(className.indexOf('ä') + intConstants[0x1], className.lastIndexOf('ü')).split("ö");
    }

    private static String decryptDes(String encryptedText, String key) {
        try {
            // MD5 gives 16 bytes, and only the first 8 are kept because DES takes an 8-byte key.
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[0x8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // The value 2 equals Cipher.DECRYPT_MODE.
            cipher.init(intConstants[0x2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptBlowfish(String encryptedText, String key) {
        try {
            // The whole 16-byte MD5 digest serves as the Blowfish key.
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(intConstants[0x2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptAes(String encryptedText, String key) {
        try {
            // SHA-256 yields 32 bytes, so this is an AES-256 key.
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(intConstants[0x2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String xorDecode(String encoded, String key) {
        // Bytes are read back as UTF-8 characters before the XOR, so the key is applied per
        // character, not per byte.
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decoded = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = intConstants[0x0];
        for (char encodedChar : encoded.toCharArray()) {
            // The key repeats: with key "ab", characters 0, 1 and 2 are XORed with 'a', 'b' and
            // 'a'.
            decoded.append((char) (encodedChar ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }
        return decoded.toString();
    }


    // Each entry holds its own index (0 to 19).
    private static void initIntConstants() {
        // 0xf + 0x5 gives 20 slots, one for each piece index used by initMessages.
        intConstants = new int[0xf + 0x5];
        intConstants[0x0] = ((0x0 ^ 0x33 ^ 0x26) << 0x2 ^ (0x13 ^ 0x65)) & (0x7f ^ 0x0 ^ (0x17 ^ 0x0) << 0x2 ^ -0x1);
        intConstants[0x1] = 0x1;
        intConstants[0x2] = 0x1 << 0x1;
        intConstants[0x3] = 0x2 + 0x1;
        intConstants[0x4] = 0x1 << (0x1 << 0x1);
        intConstants[0x5] = 0x5;
        intConstants[0x6] = 0x3 << 0x1;
        intConstants[0x7] = 0x7;
        intConstants[0x8] = 0x8;
        intConstants[0x9] = 0xff ^ 0xff - 0x9;
        intConstants[0xa] = 0xa;
        intConstants[0xb] = 0xb;
        intConstants[0xc] = 0x3 << (0x1 << 0x1);
        intConstants[0xd] = 0xd;
        intConstants[0xe] = 0xe;
        intConstants[0xf] = 0xf;
        intConstants[0x10] = 0x10;
        intConstants[0x11] = 0x11;
        intConstants[0x12] = 0x12;
        intConstants[0x13] = 0x13;
    }

}
