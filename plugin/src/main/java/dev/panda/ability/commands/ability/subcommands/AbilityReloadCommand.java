/*
 * Handles the reload subcommand: it reloads the plugin's three config files and its packages, then
 * sends the sender one confirmation message. That message is decoded once at class load, following
 * the same static order as the list command: build the index table, read the encoded table from
 * the source file name, then Blowfish-decode entry 0 with entry 1 as its key.
 */
package dev.panda.ability.commands.ability.subcommands;

import dev.panda.ability.PandaAbility;
import dev.panda.chat.ChatUtil;
import dev.panda.command.BaseCommand;
import dev.panda.command.Command;
import dev.panda.command.CommandArgs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AbilityReloadCommand extends BaseCommand {

    /**
     * Resolved when the command object is built, so the singleton must already exist at that
     * point.
     */
    private final PandaAbility plugin = PandaAbility.get();

    private static String[] messages;
    private static String[] encodedStrings;
    private static int[] constantIndices;
    static {
        initIntConstants();
        loadStringTable();
        initStrings();
    }

    @Override
    @Command(name = "pandaability.reload", permission = "pandaability.ability.reload",
            aliases = {"pability.reload", "ability.reload", "pa.reload"}, inGameOnly = false)
    public void onCommand(CommandArgs args) {
        // The reply is sent only after reload returns, so an exception during reloading stops the
        // confirmation from being sent.
        this.reload();
        ChatUtil.sender(args.getSender(), messages[constantIndices[0]]);
    }

    private void reload() {
        this.plugin.getMainConfig().reload();
        this.plugin.getAbilitiesConfig().reload();
        this.plugin.getPackagesConfig().reload();
        // The package manager reload runs last, after all three configs have been re-read.
        this.plugin.getPackageManager().loadPackage();
    }


    private static void initStrings() {
        // The array holds one message, since constantIndices[1] = 1. Its ciphertext and key come
        // from table entries 0 and 1.
        messages = new String[constantIndices[1]];
        messages[constantIndices[0]] = decryptBlowfish(encodedStrings[constantIndices[0]], encodedStrings[constantIndices[1]]);
        encodedStrings = null;
    }

    /**
     * Uses the same marker slicing as the list command: the text between the first "ä" and the
     * last "ü", split on "ö".
     */
    private static void loadStringTable() {
        // The encoded strings are carried in the source file name between marker characters
        String fileName = new Exception().getStackTrace()[constantIndices[0]].getFileName();
        encodedStrings = fileName.substring(fileName.indexOf("ä") + constantIndices[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptBlowfish(String encrypted, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            // constantIndices[2] = 1 << 1 = 2, which matches Cipher.DECRYPT_MODE. On failure the
            // method returns null, and that null is then sent as the message.
            cipher.init(constantIndices[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initIntConstants() {
        constantIndices = new int[3];
        constantIndices[0] = (0xa8 ^ 0x83) << " ".length() & ~((0x65 ^ 0x4e) << " ".length());
        constantIndices[1] = " ".length();
        constantIndices[2] = " ".length() << " ".length();
    }
}
