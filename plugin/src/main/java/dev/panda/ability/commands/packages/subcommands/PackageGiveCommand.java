/*
 * Handles the package-give console or player command, which hands a configured package item to one
 * named online player or to every online player. onCommand checks that enough arguments were
 * given, then branches on the first argument: a keyword selects broadcast delivery, and anything
 * else is looked up as a player name. Both paths validate the package name and the amount before
 * building items through PackageManager and Package. All literal text the command uses comes from
 * the static strings table. The static initializer fills that table once, at class load, from the
 * intArr index table and the encodedStrings parts.
 */
package dev.panda.ability.commands.packages.subcommands;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.packages.Package;
import dev.panda.ability.packages.PackageManager;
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

public class PackageGiveCommand extends BaseCommand {

    /**
     * Both fields are read from the plugin singleton when the command object is built, so the
     * plugin's config and package manager must already exist before this command is created.
     */
    private final FileConfig mainConfig = PandaAbility.get().getMainConfig();
    private final PackageManager packageManager = PandaAbility.get().getPackageManager();

    @Command(
            name = "pandapackage.give",
            permission = "pandaability.package.give",
            aliases = {
                    "package.give", "pack.give", "pp.give"
            },
            inGameOnly = false
    )
    @Override
    public void onCommand(CommandArgs command) {
        CommandSender sender = command.getSender();
        String[] args = command.getArgs();
        // The label is rewritten with one table string replaced by another before it is put into
        // the usage message.
        String label = command.getLabel().replace(
                strings[intArr[0]], strings[intArr[1]]
        );

        // Too few arguments gets a usage message that embeds the rewritten label, and the command
        // stops there.
        if (args.length < intArr[2]) {
            sender.sendMessage(ChatUtil.translate(
                    "" + strings[intArr[3]] + label + strings[intArr[2]] + ""
            ));
            return;
        }

        // A first argument that matches the table keyword, ignoring case, selects the path that
        // gives the package to everyone online. Any other value is treated as a player name
        // further down.
        if (args[intArr[0]].equalsIgnoreCase(strings[intArr[4]])) {
            // The name is capitalized before lookup, so the package manager must store names in
            // the same capitalized form for a lookup to succeed.
            String packageName = ChatUtil.capitalize(args[intArr[1]]);
            if (!packageManager.isPackageExist(packageName)) {
                ChatUtil.sender(sender, mainConfig.getString(strings[intArr[5]])
                        .replace(strings[intArr[6]], packageName));
                return;
            }

            // A null result means the amount argument did not parse as an integer. Zero and
            // negative amounts are rejected next, so only amounts of at least one reach addItem.
            Integer amount = JavaUtil.tryParseInt(args[intArr[3]]);
            if (amount == null) {
                ChatUtil.sender(sender, strings[intArr[7]]);
                return;
            } else if (amount <= 0) {
                ChatUtil.sender(sender, strings[intArr[8]]);
                return;
            }

            Package pack = packageManager.getPackageByName(packageName);
            // Each online player gets a fresh item from getPackageItem and a personal message from
            // the config with the amount and display name filled in. The sender gets no summary on
            // this path.
            Bukkit.getServer().getOnlinePlayers().forEach(target -> {
                        target.getInventory().addItem(pack.getPackageItem(amount));
                        ChatUtil.message(target, mainConfig.getString(
                                        strings[intArr[22]])
                                .replace(strings[intArr[23]], amount.toString())
                                .replace(strings[intArr[24]], pack.getDisplayName()));
                    }
            );
            return;
        }

        // Bukkit.getPlayer matches only players who are online, so an offline or unknown name gets
        // the not-found message built around the raw argument.
        Player player = Bukkit.getPlayer(args[intArr[0]]);
        if (player == null) {
            ChatUtil.sender(sender, "" + strings[intArr[9]] + args[intArr[0]] + strings[intArr[10]] + "");
            return;
        }

        // The single-player path repeats the same name and amount checks as the broadcast path,
        // with its own message keys.
        String packageName = ChatUtil.capitalize(args[intArr[1]]);
        if (!packageManager.isPackageExist(packageName)) {
            ChatUtil.sender(sender, mainConfig.getString(strings[intArr[11]])
                    .replace(strings[intArr[12]], packageName));
            return;
        }

        Integer amount = JavaUtil.tryParseInt(args[intArr[3]]);
        if (amount == null) {
            ChatUtil.sender(sender, strings[intArr[13]]);
            return;
        } else if (amount <= 0) {
            ChatUtil.sender(sender, strings[intArr[14]]);
            return;
        }

        Package pack = packageManager.getPackageByName(packageName);
        // Only after every check passes is the item built and added to the target's inventory.
        player.getInventory().addItem(pack.getPackageItem(amount));

        // The sender is told the amount, the package and the receiver's name. The receiver then
        // gets a separate message without the sender's name.
        ChatUtil.sender(sender, mainConfig.getString(strings[intArr[15]])
                .replace(strings[intArr[16]], amount.toString())
                .replace(strings[intArr[17]], pack.getDisplayName())
                .replace(strings[intArr[18]], player.getName()));
        ChatUtil.message(player, mainConfig.getString(strings[intArr[19]])
                .replace(strings[intArr[20]], amount.toString())
                .replace(strings[intArr[21]], pack.getDisplayName()));
    }

    /**
     * Turns Base64 text back into a string. It digests the UTF-8 key bytes into an AES key,
     * decodes the Base64 input and runs the cipher in the mode stored in the index table. Any
     * exception is printed and turns into a null result, so the matching table slot ends up null
     * instead of stopping class loading.
     */
    private static String decryptAesBase64(String encryptedText, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(intArr[3], keySpec);

            byte[] decodedBytes = Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8));
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Index table filled first by initIntArr. Every other array access in the class goes through
     * it.
     */
    private static int[] intArr;
    /**
     * Holds the parts split out by initEncodedStrings. It is set to null once initStrings has used
     * it.
     */
    private static String[] encodedStrings;
    /**
     * Works the same way as decryptAesBase64, with the key algorithm and transformation given
     * separately. Failure is printed and returns null.
     */
    private static String decryptAesEcb(String encryptedText, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intArr[3], keySpec);

            byte[] decodedBytes = Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8));
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lookup table of the decoded texts that onCommand uses for messages, keys and placeholders.
     */
    private static String[] strings;

    static {
        // The order matters: the other two initializers index through intArr, and initStrings
        // reads encodedStrings, so each step must follow the one before it.
        initIntArr();
        initEncodedStrings();
        initStrings();
    }

    private static void initIntArr() {
        // The array gets one slot more than its highest assigned index so that index 27 fits.
        intArr = new int[27 + 1];
        intArr[0] = (0x7 ^ 0xE) << " ".length() & ~((0x36 ^ 0x3F) << " ".length());
        intArr[1] = " ".length();
        intArr[2] = "   ".length();
        intArr[3] = " ".length() << " ".length();
        intArr[4] = " ".length() << (" ".length() << " ".length());
        intArr[5] = 5;
        intArr[6] = "   ".length() << " ".length();
        intArr[7] = 7;
        intArr[8] = " ".length() << "   ".length();
        intArr[9] = 9;
        intArr[10] = 10;
        intArr[11] = 11;
        intArr[12] = "   ".length() << (" ".length() << " ".length());
        intArr[13] = 13;
        intArr[14] = 14;
        intArr[15] = 15;
        intArr[16] = " ".length() << (" ".length() << (" ".length() << " ".length()));
        intArr[17] = 17;
        intArr[18] = 18;
        intArr[19] = 19;
        intArr[20] = 20;
        intArr[21] = 21;
        intArr[22] = 22;
        intArr[23] = 23;
        intArr[24] = "   ".length() << "   ".length();
        intArr[25] = 25;
        intArr[26] = 26;
        intArr[27] = 27;
    }
    private static void initStrings() {
        // Each slot is filled by one of four decoders from a pair of parts, a payload and its key.
        // A decoder that fails leaves null in its slot.
        strings = new String[intArr[25]];
        strings[intArr[0]] = decryptAesEcb(encodedStrings[intArr[0]], encodedStrings[intArr[1]]);
        strings[intArr[1]] = decodeXor(encodedStrings[intArr[3]], encodedStrings[intArr[2]]);
        strings[intArr[3]] = decryptAesEcb(encodedStrings[intArr[4]], encodedStrings[intArr[5]]);
        strings[intArr[2]] = decodeXor(encodedStrings[intArr[6]], encodedStrings[intArr[7]]);
        strings[intArr[4]] = decryptAesBase64(encodedStrings[intArr[8]], encodedStrings[intArr[9]]);
        strings[intArr[5]] = decodeXor(encodedStrings[intArr[10]], encodedStrings[intArr[11]]);
        strings[intArr[6]] = decodeXor(encodedStrings[intArr[12]], encodedStrings[intArr[13]]);
        strings[intArr[7]] = decryptAesBase64(encodedStrings[intArr[14]], encodedStrings[intArr[15]]);
        strings[intArr[8]] = decryptAesEcb(encodedStrings[intArr[16]], encodedStrings[intArr[17]]);
        strings[intArr[9]] = decodeXor(encodedStrings[intArr[18]], encodedStrings[intArr[19]]);
        strings[intArr[10]] = decryptAesEcb(encodedStrings[intArr[20]], encodedStrings[intArr[21]]);
        strings[intArr[11]] = decryptDes(encodedStrings[intArr[22]], encodedStrings[intArr[23]]);
        strings[intArr[12]] = decryptAesEcb(encodedStrings[intArr[24]], encodedStrings[intArr[25]]);
        strings[intArr[13]] = decryptAesEcb(encodedStrings[intArr[26]], encodedStrings[intArr[27]]);
        strings[intArr[14]] = decryptDes("", "");

        strings[intArr[15]] = decryptDes("", "");
        strings[intArr[16]] = decryptAesEcb("", "");
        strings[intArr[17]] = decryptAesBase64("", "");
        strings[intArr[18]] = decryptDes("", "");
        strings[intArr[19]] = decodeXor("", "");

        strings[intArr[20]] = decryptAesBase64("", "");
        strings[intArr[21]] = decodeXor("", "");

        strings[intArr[22]] = decryptAesBase64("", "");
        strings[intArr[23]] = decryptAesBase64("", "");
        strings[intArr[24]] = decryptDes("", "");

        // The parts are dropped once decoded, so initStrings cannot be run a second time.
        encodedStrings = null;
    }

    private static void initEncodedStrings() {
        // Takes the source file name of a stack frame and uses it as the raw input for the parts.
        String source = new Exception().getStackTrace()[intArr[0]].getFileName();
        // The text between the first and last marker is cut out and split into the payload and key
        // parts.
        encodedStrings = source.substring(source.indexOf("") + intArr[1], source.lastIndexOf("")).split("");
    }

    /**
     * Base64-decodes the input, then XORs each character with the key character at the running
     * index modulo the key length. With a three-character key, the fourth input character reuses
     * the first key character. An empty key would make the modulo divide by zero.
     */
    private static String decodeXor(String encodedStr, String key) {
        encodedStr = new String(Base64.getDecoder().decode(encodedStr.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = intArr[0];

        for (char c : encodedStr.toCharArray()) {
            result.append((char) (c ^ keyChars[keyIndex++ % keyChars.length]));
        }

        return String.valueOf(result);
    }

    private static String decryptDes(String encryptedBase64, String key) {
        try {
            // The digest is cut down with Arrays.copyOf, because a DES key spec needs a fixed key
            // length that differs from the digest output.
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), intArr[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intArr[3], keySpec);

            byte[] decodedBytes = Base64.getDecoder().decode(encryptedBase64.getBytes(StandardCharsets.UTF_8));
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8); // Retorna el texto descifrado
        } catch (Exception e) {
            // As with the AES helpers, a failure is printed and yields null.
            e.printStackTrace();
            return null;
        }
    }
}
