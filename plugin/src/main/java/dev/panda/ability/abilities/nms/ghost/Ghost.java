/*
 * Gives the ability its name when the class loads. A static block reads an encoded name and a key
 * out of this class's own source file name, Base64-decodes the name and XORs it with the key, and
 * the constructor passes the result to Ability. Subclasses supply hideArmor and showArmor.
 */
package dev.panda.ability.abilities.nms.ghost;

import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

public abstract class Ghost extends Ability {

    private static String[] names;
    private static String[] encodedParts;
    private static int[] constants;

    static {
        // Order matters: both loaders below read constants, and initNames needs the encodedParts
        // that loadEncodedParts fills.
        initConstants();
        loadEncodedParts();
        initNames();
    }

    public Ghost() {
        super(names[constants[0]]);
    }

    public abstract void hideArmor(Player player);
    public abstract void showArmor(Player player);

    private static void initNames() {
        names = new String[constants[1]];
        names[constants[0]] = decodeString(encodedParts[constants[0]], encodedParts[constants[1]]);
        encodedParts = null;
    }

    // The encoded name and its key are taken from this class's source file name
    private static void loadEncodedParts() {
        // Frame 0 is this method itself, so the file name is this class's source file.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();

        encodedParts = fileName
                .substring(
                        fileName.indexOf("ä") + constants[1],
                        fileName.lastIndexOf("ü")
                )
                .split("ö");
    }

    /**
     * Key characters repeat in a cycle: with a 3-character key, decoded character 4 is XORed with
     * key character 1 (4 % 3).
     */
    private static String decodeString(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];

        for (char c : encoded.toCharArray()) {
            result.append((char) (c ^ keyChars[keyIndex++ % keyChars.length]));
        }

        return String.valueOf(result);
    }

    private static void initConstants() {
        constants = new int[2];
        constants[0] = 0;

        constants[1] = 1;
    }

}
