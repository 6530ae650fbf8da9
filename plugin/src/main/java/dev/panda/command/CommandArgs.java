/*
 * Wraps one command call after some leading arguments have been used up as sub-command names. It
 * keeps the sender, the command, a label extended with those used-up arguments, and the remaining
 * arguments. Two static initializers run in source order: the first fills the int table, and the
 * second decrypts the one separator string from text held in the class's recorded source file
 * name. Every constructor call depends on both having finished.
 */
package dev.panda.command;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandArgs {

    private final CommandSender sender;
    private final org.bukkit.command.Command command;
    private final String label;
    private final String[] args;

    // ==================== Constants Arrays ====================
    private static int[] constants;

    static {
        initConstants();
    }

    private static boolean lessThan(int a, int b) {
        return a < b;
    }
    private static boolean isTrue(int a) {
        return a != 0;
    }

    // ==================== Encrypted strings ====================
    private static String[] labelPrefixes;
    private static String[] encodedParts;

    static {
        // This block must stay after the one that calls initConstants, because the lookup reads
        // constants for its indices and array size, and static blocks run in textual order.
        initLabelPrefixes();
    }

    private static void initLabelPrefixes() {
        initEncodedParts();
        labelPrefixes = new String[constants[1]];
        labelPrefixes[constants[0]] = decryptBlowfish(encodedParts[constants[0]], encodedParts[constants[1]]);
        encodedParts = null;
    }

    // The encrypted parts are read from the source file name recorded in the class.
    private static void initEncodedParts() {
        // Frame 0 is this method, so getFileName gives this class's source file name. The payload
        // is the text after the first ä up to the last ü, split on ö.
        String className = new Exception().getStackTrace()[constants[0]].getFileName();
        int start = className.indexOf("\u00e4") + constants[1];
        int end = className.lastIndexOf("\u00fc");
        String seq = className.substring(start, end);
        encodedParts = seq.split("\u00f6");
    }

    private static String decryptBlowfish(String ciphertextB64, String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The key is the 16-byte MD5 digest of the password, and constants[2] is 2, which is
            // Cipher.DECRYPT_MODE. Any failure prints the stack trace and returns null.
            byte[] digest = md5.digest(password.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(digest, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[2], keySpec);
            byte[] decoded = Base64.getDecoder().decode(ciphertextB64.getBytes(StandardCharsets.UTF_8));
            byte[] plainBytes = cipher.doFinal(decoded);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        constants = new int[3];
        constants[0] = 0;
        constants[1] = 1;
        constants[2] = 2;
    }

    /**
     * subCommand counts the leading args that name the sub-command and must lie between 0 and
     * args.length, or the array size goes negative. Example: label "base", args [x, y, z] and
     * subCommand 1 give args [y, z] and label "base", then the separator, then "x".
     */
    protected CommandArgs(CommandSender sender, org.bukkit.command.Command command, String label, String[] args, int subCommand) {
        String[] subArgs = new String[args.length - subCommand];
        for (int i = constants[0]; lessThan(i, args.length - subCommand); i++) {
            subArgs[i] = args[i + subCommand];
        }
        StringBuffer lbl = new StringBuffer();
        lbl.append(label);
        for (int i = constants[0]; lessThan(i, subCommand); i++) {
            lbl.append(labelPrefixes[constants[0]] + args[i]);
        }
        String commandLabel = lbl.toString();
        this.sender = sender;
        this.command = command;
        this.label = commandLabel;
        this.args = subArgs;
    }

    /**
     * The index refers only to the remaining arguments; outside 0 to length()-1 this throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getArgs(int index) {
        return args[index];
    }

    public int length() {
        return args.length;
    }

    public boolean isPlayer() {
        return (sender instanceof Player);
    }

    /**
     * Returns null for any sender that is not a Player, such as the console.
     */
    public Player getPlayer() {
        if (isTrue(sender instanceof Player ? 1 : 0)) {
            return (Player) sender;
        }
        return null;
    }

    public CommandSender getSender() {
        return sender;
    }

    public org.bukkit.command.Command getCommand() {
        return command;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the array built in the constructor itself, so a caller's writes change what
     * getArgs(int) returns.
     */
    public String[] getArgs() {
        return args;
    }
}
