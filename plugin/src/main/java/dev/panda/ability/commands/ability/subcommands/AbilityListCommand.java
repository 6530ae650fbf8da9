/*
 * Handles the list subcommand, which sends the sender a framed report with the number of
 * registered abilities and one line per ability saying whether it is enabled. The message
 * fragments are not written out as literals. At class load the static block builds an index table,
 * reads encoded text from the class's recorded source file name, and decodes it into
 * decodedStrings using four decoders (XOR, DES, Blowfish, AES). onCommand then builds each message
 * from those decoded fragments plus live data from the AbilityManager.
 */
package dev.panda.ability.commands.ability.subcommands;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.AbilityManager;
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

import org.bukkit.command.CommandSender;

public class AbilityListCommand extends BaseCommand {

    /**
     * Taken from the plugin singleton when the command object is built, so the plugin must already
     * have created its AbilityManager by then.
     */
    private final AbilityManager abilityManager = PandaAbility.get().getAbilityManager();

    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int[] constantIndices;
    static {
        // The order is required: both later steps index constantIndices, and initStrings reads
        // encodedStrings, which loadStringTable fills.
        initIntConstants();
        loadStringTable();
        initStrings();
    }

    @Override
    @Command(name = "pandaability.list", permission = "pandaability.ability.list",
            aliases = {"pability.list", "ability.list", "pa.list"}, inGameOnly = false)
    public void onCommand(CommandArgs args) {
        ChatUtil.sender(args.getSender(), ChatUtil.NORMAL_LINE);
        // The header puts the current ability count between two decoded fragments, so it always
        // matches what the loop below prints.
        ChatUtil.sender(args.getSender(), decodedStrings[constantIndices[0]] + abilityManager.getAbilities().size() + decodedStrings[constantIndices[1]]);
        ChatUtil.sender(args.getSender(), decodedStrings[constantIndices[2]]);

        // Each ability gets its own line, and its enabled flag is looked up from the manager on
        // every call, so the output reflects any state change made since startup.
        abilityManager.getAbilities().forEach(ability -> {
            boolean enabled = abilityManager.isEnable(ability);
            CommandSender sender = args.getSender();

            // isNonZero(enabled ? 1 : 0) is true exactly when the ability is enabled, which picks
            // fragment 5. Otherwise fragment 6 is used.
            ChatUtil.sender(sender, decodedStrings[constantIndices[3]] + ability +
                    decodedStrings[constantIndices[4]]
                    + (isNonZero(enabled ? 1 : 0) ?
                    decodedStrings[constantIndices[5]] : decodedStrings[constantIndices[6]]) + decodedStrings[constantIndices[7]] );
        });

        ChatUtil.sender(args.getSender(), ChatUtil.NORMAL_LINE);
    }


    /**
     * Fills the 8-slot array (constantIndices[8] is 1 << 3 = 8). Each slot reads a pair of
     * adjacent table entries as ciphertext and key, so the table needs at least 16 entries. A
     * decoder that fails leaves null, which string concatenation prints as "null".
     */
    private static void initStrings() {
        decodedStrings = new String[constantIndices[8]];
        decodedStrings[constantIndices[0]] = decryptXor(encodedStrings[constantIndices[0]], encodedStrings[constantIndices[1]]);
        decodedStrings[constantIndices[1]] = decryptDes(encodedStrings[constantIndices[2]], encodedStrings[constantIndices[3]]);
        decodedStrings[constantIndices[2]] = decryptBlowfish(encodedStrings[constantIndices[4]], encodedStrings[constantIndices[5]]);
        decodedStrings[constantIndices[3]] = decryptAes(encodedStrings[constantIndices[6]], encodedStrings[constantIndices[7]]);
        decodedStrings[constantIndices[4]] = decryptAes(encodedStrings[constantIndices[8]], encodedStrings[constantIndices[9]]);
        decodedStrings[constantIndices[5]] = decryptDes(encodedStrings[constantIndices[10]], encodedStrings[constantIndices[11]]);
        decodedStrings[constantIndices[6]] = decryptAes(encodedStrings[constantIndices[12]], encodedStrings[constantIndices[13]]);
        decodedStrings[constantIndices[7]] = decryptXor(encodedStrings[constantIndices[14]], encodedStrings[constantIndices[15]]);
        // Drops the raw table once decoding is done, so it is only usable during this one-time
        // static initialization.
        encodedStrings = null;
    }

    /**
     * Takes the file name from a stack frame and keeps the text after the first "ä" and before the
     * last "ü", then splits it on "ö". If "ü" is absent, lastIndexOf gives -1 and substring
     * throws, which fails class initialization.
     */
    private static void loadStringTable() {
        // The encoded strings are carried in the source file name between marker characters
        String fileName = new Exception().getStackTrace()[constantIndices[0]].getFileName();
        encodedStrings = fileName.substring(fileName.indexOf("ä") + constantIndices[1], fileName.lastIndexOf("ü")).split("ö");
    }

    /**
     * Hashes the key with SHA-256 to get a 32-byte AES key. Mode constantIndices[2] is 2, the
     * value of Cipher.DECRYPT_MODE. The input is Base64, and any exception is printed and yields
     * null.
     */
    private static String decryptAes(String encrypted, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constantIndices[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same flow as decryptAes, but the key is the 16-byte MD5 digest of the key string.
     */
    private static String decryptBlowfish(String encrypted, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constantIndices[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-decodes the input, then XORs each char with the key's chars in a cycle. For example,
     * with key "ab" the input chars are XORed with a, b, a, b and so on. An empty key throws
     * ArithmeticException from the modulo.
     */
    private static String decryptXor(String encrypted, String key) {
        encrypted = new String(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = constantIndices[0];
        for (char c : encrypted.toCharArray()) {
            result.append((char) (c ^ keyChars[keyIndex++ % keyChars.length]));
        }
        return String.valueOf(result);
    }

    private static String decryptDes(String encrypted, String key) {
        try {
            // DES keys are 8 bytes, so the 16-byte MD5 digest is cut down to constantIndices[8] =
            // 8 bytes.
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constantIndices[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constantIndices[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every other static step indexes this array, so it must run first. The simple entries are,
     * for example, [1] = 1, [2] = 1 << 1 = 2, [3] = 3 and [6] = 3 << 1 = 6.
     */
    private static void initIntConstants() {
        constantIndices = new int[16];
        constantIndices[0] = ((0x60 ^ 0x49) << " ".length() ^ (0xf7 ^ 0xa8)) & (" ".length() << (0x99 ^ 0x9c) ^ (0x1e ^ 0x33) ^ -" ".length());
        constantIndices[1] = " ".length();
        constantIndices[2] = " ".length() << " ".length();
        constantIndices[3] = "   ".length();
        constantIndices[4] = " ".length() << (" ".length() << " ".length());
        constantIndices[5] = 0x7b ^ 0x7e;
        constantIndices[6] = "   ".length() << " ".length();
        constantIndices[7] = (0xb3 ^ 0x9c) << " ".length() ^ (0x45 ^ 0x1c);
        constantIndices[8] = " ".length() << "   ".length();
        constantIndices[9] = 0xec ^ 0x99 ^ (0x25 ^ 0x3a) << (" ".length() << " ".length());
        constantIndices[10] = (4 + 109 - -14 + 26 ^ (0x40 ^ 0x67) << (" ".length() << " ".length())) << " ".length();
        constantIndices[11] = (0xa ^ 7) << " ".length() ^ (0xe ^ 0x1f);
        constantIndices[12] = "   ".length() << (" ".length() << " ".length());
        constantIndices[13] = 54 + 66 - 97 + 108 ^ (0x4b ^ 0xc) << " ".length();
        constantIndices[14] = ((0xe1 ^ 0xc2) << (" ".length() << " ".length()) ^ 88 + 17 - -22 + 12) << " ".length();
        constantIndices[15] = 1 ^ 0x60 ^ (8 ^ 0x3f) << " ".length();
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }
}
