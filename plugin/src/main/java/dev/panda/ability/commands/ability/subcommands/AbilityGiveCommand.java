/*
 * Handles a give command that takes a target player name, an ability name and an amount, checks
 * each in turn, and on the first failure sends the sender a message and stops. Once all checks
 * pass, it walks every ability the AbilityManager lists and gives each one that matches. Message
 * text, config keys and the label rewrite all come from a static string array that is filled once
 * at class load. The static initializer must therefore finish before onCommand can read strings.
 */
package dev.panda.ability.commands.ability.subcommands;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.AbilityManager;
import dev.panda.chat.ChatUtil;
import dev.panda.command.BaseCommand;
import dev.panda.command.Command;
import dev.panda.command.CommandArgs;
import dev.panda.file.FileConfig;
import dev.panda.utilities.JavaUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AbilityGiveCommand extends BaseCommand {

    /**
     * Both collaborators are cached from the plugin singleton at construction, so
     * PandaAbility.get() must already return a set-up plugin when this command is built.
     */
    private final FileConfig mainConfig;
    private final AbilityManager abilityManager;

    public AbilityGiveCommand() {
        this.mainConfig = PandaAbility.get().getMainConfig();
        this.abilityManager = PandaAbility.get().getAbilityManager();
    }

    @Command(name = "pandaability.give", permission = "pandaability.ability.give", aliases = {"pability.give", "ability.give", "pa.give"}, inGameOnly = false)
    @Override
    public void onCommand(CommandArgs commandArgs) {
        CommandSender sender = commandArgs.getSender();
        String[] arguments = commandArgs.getArgs();
        // The label is rewritten by swapping one decoded substring for another before it appears
        // in the usage message.
        String label = commandArgs.getLabel().replace(strings[0], strings[1]);
        // arguments[2] is read further down, so a call with fewer arguments than the constants[2]
        // threshold must stop here with the usage text.
        if (lessThan(arguments.length, constants[2])) {
            ChatUtil.sender(sender, strings[2] + label + strings[3]);
            return;
        }

        // Bukkit.getPlayer returns null when no online player matches the name, and the reply then
        // repeats the name exactly as it was typed.
        Player target = Bukkit.getPlayer(arguments[0]);
        if (isNull(target)) {
            ChatUtil.sender(sender, strings[4] + arguments[0] + strings[5]);
            return;
        }

        // A non-numeric amount gives null, and zero or a negative value is rejected next, so only
        // amounts of one or more reach giveAbility.
        Integer amount = JavaUtil.tryParseInt(arguments[2]);
        if (isNull(amount)) {
            ChatUtil.sender(sender, strings[6]);
            return;
        }

        if (isNotPositive(amount)) {
            ChatUtil.sender(sender, strings[7]);
            return;
        }

        // A return inside this lambda ends only the current ability's iteration, not the command.
        // When several ability ids equal arguments[1] apart from case, each of them is handled.
        // getName is called for every ability, including ones that do not match.
        abilityManager.getAbilities().forEach(ability -> {
            String abilityName = abilityManager.getName(ability);
            // Each boolean is turned into 1 or 0 so that the int helpers can test it. The name
            // match ignores case.
            if (isNonZero(arguments[1].equalsIgnoreCase(ability) ? 1 : 0)) {
                if (isZero(abilityManager.isEnable(ability) ? 1 : 0)) {
                    // A disabled ability that was asked for by name is reported with a config
                    // message in which the ability's name fills a placeholder.
                    ChatUtil.sender(sender, mainConfig.getString(strings[8]).replace(strings[9], abilityName));
                    return;
                }
                abilityManager.giveAbility(sender, target, ability, abilityName, amount);
            } else if (isNonZero(arguments[1].equals(strings[10]) ? 1 : 0)) {
                if (isZero(abilityManager.isEnable(ability) ? 1 : 0)) {
                    return;
                }
                abilityManager.giveAbility(sender, target, ability, abilityName, amount);
            }
        });
    }

    /**
     * strings holds the decoded text and is indexed through constants. encodedStrings is the raw
     * table and only lives until initStrings finishes.
     */
    private static String[] strings, encodedStrings;

    private static int[] constants;

    static {
        // The order is required: the constants must exist before the table is loaded and decoded,
        // because both steps index through them.
        initConstants();
        loadStringTable();
        initStrings();
    }

    private static void initStrings() {
        // Each slot is decoded from two table entries, the first used as data and the second as
        // key, using whichever of the three decoders is named on that line.
        strings = new String[constants[11]];
        strings[constants[0]] = decodeXor(encodedStrings[constants[0]], encodedStrings[constants[1]]);
        strings[constants[1]] = decryptAes(encodedStrings[constants[3]], encodedStrings[constants[2]]);
        strings[constants[3]] = decryptBlowfish(encodedStrings[constants[4]], encodedStrings[constants[5]]);
        strings[constants[2]] = decryptAes(encodedStrings[constants[6]], encodedStrings[constants[7]]);
        strings[constants[4]] = decryptAes(encodedStrings[constants[8]], encodedStrings[constants[9]]);
        strings[constants[5]] = decryptAes(encodedStrings[constants[10]], encodedStrings[constants[11]]);
        strings[constants[6]] = decryptDes(encodedStrings[constants[12]], encodedStrings[constants[13]]);
        strings[constants[7]] = decryptDes(encodedStrings[constants[14]], encodedStrings[constants[15]]);
        strings[constants[8]] = decodeXor(encodedStrings[constants[16]], encodedStrings[constants[17]]);
        strings[constants[9]] = decryptDes(encodedStrings[constants[18]], encodedStrings[constants[19]]);
        strings[constants[10]] = decodeXor(encodedStrings[constants[20]], encodedStrings[constants[21]]);
        // The raw table is dropped here, so initStrings cannot be run again.
        encodedStrings = null;
    }

    // The encoded string table is embedded in the class's source file name.
    private static void loadStringTable() {
        // A fresh exception's stack trace supplies the file name recorded for this class. The text
        // between the first and last marker characters, with the opening marker skipped, is split
        // on a third marker to form the table entries.
        String tableData = new Exception().getStackTrace()[constants[0]].getFileName();
        encodedStrings = tableData.substring(tableData.indexOf('ä') + constants[1], tableData.lastIndexOf('ü')).split("ö");
    }

    private static String decodeXor(String data, String key) {
        // The data is Base64-decoded, then each char is XORed with a key char that cycles through
        // the key by modulo. With a three-char key, for example, the indexes run 0, 1, 2, 0, 1 and
        // so on.
        data = new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];
        for (char c : data.toCharArray()) {
            result.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }
        return String.valueOf(result);
    }

    private static String decryptDes(String data, String key) {
        try {
            // The DES key is the MD5 digest of the key text cut down to constants[8] bytes, and
            // the cipher mode is also taken from constants. Any failure prints a stack trace and
            // returns null, which leaves that strings slot null.
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[3], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptAes(String data, String key) {
        try {
            // The AES key is the full SHA-256 digest of the key text, and the transformation uses
            // the provider's default for "AES".
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[3], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptBlowfish(final String data, final String key) {
        try {
            // The Blowfish key is the full MD5 digest of the key text. Errors are handled as in
            // the DES and AES decoders.
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[3], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initConstants() {
        // Twenty-two slots are each computed from a bitwise or arithmetic expression, and every
        // string lookup and cipher call in this class indexes through them.
        constants = new int[22];
        constants[0] = (0x3 << (0x1 << 0x1 << 0x1)) & (~(0x3 << (0x1 << 0x1 << 0x1)));
        constants[1] = 0x1;
        constants[2] = 0x3;
        constants[3] = 0x1 << 0x1;
        constants[4] = 0x1 << (0x1 << 0x1);
        constants[5] = ((0x60 ^ 0x49) << (0x1 << 0x1)) ^ (91 + 81 - 112 + 101);
        constants[6] = 0x3 << 0x1;
        constants[7] = 0xb6 ^ 0xb1;
        constants[8] = 0x1 << 0x3;
        constants[9] = 0xac ^ 0xa5;
        constants[10] = (0xae ^ 0xab) << 0x1;
        constants[11] = (0x1 << (0x1 << (0x1 << 0x1))) ^ (0xaa ^ 0xb1);
        constants[12] = 0x3 << (0x1 << 0x1);
        constants[13] = (0x56 ^ 0x4b) ^ (0x1 << (0x1 << (0x1 << 0x1)));
        constants[14] = ((0x70 ^ 0x9) ^ ((0xfd ^ 0xc2) << 0x1)) << 0x1;
        constants[15] = 0x6f ^ 0x60;
        constants[16] = 0x1 << (0x1 << (0x1 << 0x1));
        constants[17] = ((0x21 ^ 0x60) << 0x1) ^ (30 + 46 - -19 + 52);
        constants[18] = ((113 + 98 - 132 + 74) ^ ((0x51 ^ 0x58) << (0x1 << (0x1 << 0x1)))) << 0x1;
        constants[19] = 0xe ^ 0x1d;
        constants[20] = (0x4d ^ 0x48) << (0x1 << 0x1);
        constants[21] = (69 + 124 - 128 + 98) ^ ((0x6f ^ 0x34) << 0x1);
    }

    private static boolean lessThan(int n, int n2) {
        return n < n2;
    }

    private static boolean isNull(Object object) {
        return object == null;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }

    private static boolean isNotPositive(int n) {
        return n <= 0;
    }
}
