package dev.panda.ability.abilities.nms.fakelogger;

import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

/**
 * Base ability whose subclasses supply hideArmor and showArmor. The ability name passed to super
 * is decoded when the class loads.
 */
public abstract class FakeLogger extends Ability {

    public FakeLogger() {
        super(decryptedStrings[constants[0]]);
    }

    public abstract void hideArmor(Player player);

    public abstract void showArmor(Player player);


    private static String[] decryptedStrings;
    private static String[] encodedStrings;
    private static int[] constants;

    static {
        initConstants();
        initEncodedStrings();
        initDecryptedStrings();
    }

    private static void initDecryptedStrings() {
        decryptedStrings = new String[constants[1]];
        decryptedStrings[constants[0]] = decodeXor(encodedStrings[constants[0]], encodedStrings[constants[1]]);
        // Cleared after use, so nothing may read encodedStrings later.
        encodedStrings = null;
    }

    // The encoded strings are stored in the source file name attribute of this class
    private static void initEncodedStrings() {
        String className = new Exception().getStackTrace()[constants[0]].getFileName();
        encodedStrings = className.substring(className.indexOf("ä") + constants[1], className.lastIndexOf("ü")).split("ö");
    }

    /**
     * Each decoded char is XORed with the key char at its position modulo the key length. With a
     * 3-char key, the fourth char reuses the first key char. An empty key throws
     * ArithmeticException.
     */
    private static String decodeXor(String str, String key) {
        str = new String(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] keyArray = key.toCharArray();
        int n = constants[0];
        char[] charArray;
        int n2 = (charArray = str.toCharArray()).length;
        int n3 = constants[0];
        while (isBefore(n3, n2)) {
            char c = charArray[n3];
            stringBuilder.append((char) (c ^ keyArray[n++ % keyArray.length]));
            ++n3;
        }
        return String.valueOf(stringBuilder);
    }

    private static void initConstants() {
        constants = new int[2];
        constants[0] = (0xa1 ^ 0xb0) << " ".length() & ~((0xa6 ^ 0xb7) << " ".length());
        constants[1] = " ".length();
    }

    private static boolean isBefore(int n, int n2) {
        return n < n2;
    }
}
