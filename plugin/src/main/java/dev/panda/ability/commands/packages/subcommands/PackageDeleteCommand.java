/*
 * Handles the package delete subcommand: after checking that a name was given, it capitalizes it,
 * refuses with a config message when PackageManager reports no such package, and otherwise deletes
 * the package and confirms. Its reply keys, placeholders and usage text live in the static
 * messages array, decoded once at class load from parts cut out of the source file name. Any slot
 * that fails to decode stays null until onCommand uses it.
 */
package dev.panda.ability.commands.packages.subcommands;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.packages.PackageManager;
import dev.panda.chat.ChatUtil;
import dev.panda.command.BaseCommand;
import dev.panda.command.Command;
import dev.panda.command.CommandArgs;
import dev.panda.file.FileConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.command.CommandSender;

public class PackageDeleteCommand extends BaseCommand {

    private final FileConfig mainConfig = PandaAbility.get().getMainConfig();
    /**
     * Both services are resolved at construction through PandaAbility.get(), so the plugin must
     * have its config and package manager ready before this command object exists.
     */
    private final PackageManager packageManager = PandaAbility.get().getPackageManager();

    @Override
    @Command(
            name = "pandapackage.delete",
            permission = "pandaability.package.delete",
            aliases = {"package.delete", "pack.delete", "pp.delete"},
            inGameOnly = false
    )
    public void onCommand(CommandArgs args) {
        CommandSender sender = args.getSender();
        String[] argsArray = args.getArgs();
        // The rewritten label is used only inside the usage reply below.
        String command = args.getLabel().replace(messages[constants[0]], messages[constants[1]]);

        // With constants[1] equal to 1, this catches an empty argument list.
        if (lessThan(argsArray.length, constants[1])) {
            ChatUtil.sender(
                    sender, messages[constants[2]] + command + messages[constants[3]]
            );
            return;
        }
        String packageName = ChatUtil.capitalize(argsArray[constants[0]]);

        // An existing package maps to constants[1], which is 1 and so not zero, so it skips this
        // refusal and reaches deletePackage.
        if (isZero(packageManager.isPackageExist(packageName) ? constants[1] : constants[0])) {
            // The refusal text is read from config key messages[4], with placeholder messages[5]
            // replaced by the name.
            ChatUtil.sender(sender, mainConfig.getString(messages[constants[4]]).replace(messages[constants[5]], packageName));
            return;
        }

        packageManager.deletePackage(packageName);
        // The confirmation uses config key messages[6] and placeholder messages[7] the same way.
        ChatUtil.sender(sender, mainConfig.getString(messages[constants[6]]).replace(messages[constants[7]], packageName));
    }

    /**
     * Runs all four decoders over sixteen encoded parts taken in text-and-key pairs, then discards
     * encodedParts, so a second call would throw a NullPointerException.
     */
    private static void decodeStrings() {
        messages = new String[constants[8]];
        messages[constants[0]] = decryptDes(encodedParts[constants[0]], encodedParts[constants[1]]);
        messages[constants[1]] = decodeXor(encodedParts[constants[2]], encodedParts[constants[3]]);
        messages[constants[2]] = decryptDes(encodedParts[constants[4]], encodedParts[constants[5]]);
        messages[constants[3]] = decodeXor(encodedParts[constants[6]], encodedParts[constants[7]]);
        messages[constants[4]] = decryptAes(encodedParts[constants[8]], encodedParts[constants[9]]);
        messages[constants[5]] = decryptBlowfish(encodedParts[constants[10]], encodedParts[constants[11]]);
        messages[constants[6]] = decryptAes(encodedParts[constants[12]], encodedParts[constants[13]]);
        messages[constants[7]] = decryptDes(encodedParts[constants[14]], encodedParts[constants[15]]);
        encodedParts = null;
    }

    // The encoded string parts are carried in the source file name recorded in the stack trace.
    private static void splitEncodedParts() {
        // Needs the file name of the stack frame at index constants[0] to hold the parts between a
        // leading "ä" and a trailing "ü", separated by "ö". Without a "ü", substring gets -1 as
        // its end and throws during class loading.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decodeXor(String encryptedText, String secretKey) {
        // Decoding failures here are not caught. Each char is XORed with a key char chosen by
        // keyIndex modulo the key length, and n, n2 and n3 only add constants[1], that is 1, per
        // char, so a 4-char key repeats every 4 chars.
        encryptedText = new String(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decryptedText = new StringBuilder();
        char[] keyChars = secretKey.toCharArray();
        int keyIndex = constants[0];
        for (char c : encryptedText.toCharArray()) {
            decryptedText.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            int n = keyIndex;
            int n2 = constants[1];
            int n3 = n + n2;
            keyIndex = n3;
        }
        return String.valueOf(decryptedText);
    }

    private static String decryptDes(String encryptedText, String secretKey) {
        try {
            // DES needs an 8-byte key, so the 16-byte MD5 digest is cut to constants[8], which is
            // 8. constants[2] equals 2, the value of Cipher.DECRYPT_MODE.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(secretKey.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptBlowfish(String encryptedText, String secretKey) {
        try {
            // The key is the full 16-byte MD5 digest; otherwise this follows the same steps as
            // decryptDes and also returns null on failure.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secretKey.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptAes(String encryptedText, String secretKey) {
        try {
            // SHA-256 yields 32 bytes, so this decrypts with a 256-bit AES key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every array index in the class goes through this table, so it must be built before anything
     * else in the static initializer runs.
     */
    private static void initConstants() {
        constants = new int[16];
        constants[0] = "   ".length() << (" ".length() << " ".length()) & ("   ".length() << (" ".length() << " ".length()) ^ -" ".length());
        constants[1] = " ".length();
        constants[2] = " ".length() << " ".length();
        constants[3] = "   ".length();
        constants[4] = " ".length() << (" ".length() << " ".length());
        constants[5] = 68 + 149 - 87 + 25 ^ (0xd2 ^ 0x9d) << " ".length();
        constants[6] = "   ".length() << " ".length();
        constants[7] = "   ".length() ^ " ".length() << (" ".length() << " ".length());
        constants[8] = " ".length() << "   ".length();
        constants[9] = 0x7f ^ 0x76;
        constants[10] = (0x94 ^ 0x91) << " ".length();
        constants[11] = 77 + 101 - 89 + 72 ^ (0x2a ^ 0x7f) << " ".length();
        constants[12] = "   ".length() << (" ".length() << " ".length());
        constants[13] = 0x86 ^ 0x8b;
        constants[14] = (0x2c ^ 0x7d ^ (0x67 ^ 0x4c) << " ".length()) << " ".length();
        constants[15] = 8 + 15 - -15 + 97 ^ (0x9f ^ 0x8e) << "   ".length();
    }

    private static String[] messages;
    private static String[] encodedParts;
    private static int[] constants;
    static {
        // initConstants, splitEncodedParts and decodeStrings must run in this order, because each
        // later step reads what the earlier one stored.
        initConstants();
        splitEncodedParts();
        decodeStrings();
    }
    /**
     * lessThan and isZero are plain comparisons used by the argument-count and existence checks in
     * onCommand.
     */
    private static boolean lessThan(int n, int n2) {
        return n < n2;
    }
    private static boolean isZero(int n) {
        return n == 0;
    }
}
