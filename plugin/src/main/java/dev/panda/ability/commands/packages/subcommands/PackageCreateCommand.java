/*
 * Handles the package create subcommand: it checks that an argument was given, capitalizes the
 * name, asks PackageManager whether it exists, and then either reports the clash or creates it,
 * replying with texts from the config. The literal texts come from the static messages array. The
 * static initializer fills that array once at class load: it builds the index table, cuts encoded
 * parts from the source file name and decodes them in pairs.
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

public class PackageCreateCommand extends BaseCommand {

    /**
     * Both services are fetched from the plugin singleton when the command is constructed, so
     * PandaAbility.get() must already return a loaded instance.
     */
    private final FileConfig mainConfig = PandaAbility.get().getMainConfig();
    private final PackageManager packageManager = PandaAbility.get().getPackageManager();

    @Override
    @Command(
            name = "pandapackage.create",
            permission = "pandaability.package.create",
            aliases = {"package.create", "pack.create", "pp.create"},
            inGameOnly = false
    )
    public void onCommand(CommandArgs args) {
        CommandSender sender = args.getSender();
        String[] argsArray = args.getArgs();
        String command = args.getLabel().replace(messages[constants[0]], messages[constants[1]]);

        // constants[1] is " ".length(), that is 1, so only a call with no arguments gets the usage
        // reply, which is built around the label rewritten above.
        if (lessThan(argsArray.length, constants[1])) {
            ChatUtil.sender(
                    sender, messages[constants[2]] + command + messages[constants[3]]
            );
            return;
        }
        String packageName = ChatUtil.capitalize(argsArray[constants[0]]);
        // The ternary turns the existence check into constants[1] or constants[0]. Since
        // constants[1] is 1, an existing name always takes this branch and returns before
        // createPackage.
        if (isNonZero(packageManager.isPackageExist(packageName) ? constants[1] : constants[0])) {
            // The reply is the config value under key messages[4], with the placeholder
            // messages[5] swapped for the capitalized name.
            ChatUtil.sender(sender, mainConfig.getString(messages[constants[4]]).replace(messages[constants[5]], packageName));
            return;
        }
        packageManager.createPackage(packageName);
        ChatUtil.sender(sender, mainConfig.getString(messages[constants[6]]).replace(messages[constants[7]], packageName));
    }

    /**
     * Fills eight slots (constants[8] is 1 << 3) from pairs of encoded parts, where the first part
     * of a pair is the text and the second is its key. It must run once and after
     * splitEncodedParts, because it sets encodedParts to null at the end.
     */
    private static void decodeStrings() {
        messages = new String[constants[8]];
        messages[constants[0]] = decryptDes(encodedParts[constants[0]], encodedParts[constants[1]]);
        messages[constants[1]] = decodeXor(encodedParts[constants[2]], encodedParts[constants[3]]);
        messages[constants[2]] = decodeXor(encodedParts[constants[4]], encodedParts[constants[5]]);
        messages[constants[3]] = decryptBlowfish(encodedParts[constants[6]], encodedParts[constants[7]]);
        messages[constants[4]] = decryptBlowfish(encodedParts[constants[8]], encodedParts[constants[9]]);
        messages[constants[5]] = decryptAes(encodedParts[constants[10]], encodedParts[constants[11]]);
        messages[constants[6]] = decryptBlowfish(encodedParts[constants[12]], encodedParts[constants[13]]);
        messages[constants[7]] = decryptDes(encodedParts[constants[14]], encodedParts[constants[15]]);
        encodedParts = null;
    }

    // The encoded string parts are carried in the source file name recorded in the stack trace.
    private static void splitEncodedParts() {
        // The text between the first "ä" (skipped by adding 1) and the last "ü" in the frame's
        // file name is split on "ö", so a name like xäAöBüy yields the parts A and B. With no "ü",
        // lastIndexOf gives -1 and substring throws while the class loads.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptDes(String encryptedText, String secretKey) {
        try {
            // The DES key is the MD5 digest of the UTF-8 key text, cut to 8 bytes. The mode
            // constants[2] is 1 << 1, the value of Cipher.DECRYPT_MODE, and it is applied to the
            // Base64-decoded text.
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
            // Blowfish uses the whole 16-byte MD5 digest as its key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secretKey.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decodeXor(String encryptedText, String secretKey) {
        // Unlike the cipher routines this has no catch, so bad Base64 throws out of the static
        // initializer. Each decoded char is XORed with a key char picked by the index modulo the
        // key length, so with a 3-char key the fourth text char uses the same key char as the
        // first.
        encryptedText = new String(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decryptedText = new StringBuilder();
        char[] keyChars = secretKey.toCharArray();
        int keyIndex = constants[0];
        for (char c : encryptedText.toCharArray()) {
            decryptedText.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }
        return String.valueOf(decryptedText);
    }

    private static String decryptAes(String encryptedText, String secretKey) {
        try {
            // AES takes the 32-byte SHA-256 digest, which gives a 256-bit key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        constants = new int[16];
        constants[0] = (0x55 ^ 6) & ~(0x45 ^ 0x16);
        constants[1] = " ".length();
        constants[2] = " ".length() << " ".length();
        constants[3] = "   ".length();
        constants[4] = " ".length() << (" ".length() << " ".length());
        constants[5] = 0x40 ^ 0x45;
        constants[6] = "   ".length() << " ".length();
        constants[7] = (0x7f ^ 0x76) << (" ".length() << (" ".length() << " ".length())) ^ 80 + 87 - 166 + 150;
        constants[8] = " ".length() << "   ".length();
        constants[9] = (0xec ^ 0xaf) << " ".length() ^ 86 + 96 - 85 + 46;
        constants[10] = ((0xa7 ^ 0xae) << (" ".length() << " ".length()) ^ (0x7e ^ 0x5f)) << " ".length();
        constants[11] = " ".length() << (" ".length() << " ".length()) ^ (0x17 ^ 0x18);
        constants[12] = "   ".length() << (" ".length() << " ".length());
        constants[13] = 0x1f ^ 0x12;
        constants[14] = (0x76 ^ 0x3d ^ (0x83 ^ 0x90) << (" ".length() << " ".length())) << " ".length();
        constants[15] = 148 + 43 - 108 + 78 ^ (0x55 ^ 2) << " ".length();
    }

    private static String[] messages;
    private static String[] encodedParts;
    private static int[] constants;
    static {
        // This order is required: the other two steps read constants, and decodeStrings needs
        // encodedParts filled and then sets it to null.
        initConstants();
        splitEncodedParts();
        decodeStrings();
    }
    private static boolean lessThan(int n, int n2) {
        return n < n2;
    }
    private static boolean isNonZero(int n) {
        return n != 0;
    }
}
