/*
 * Shows a 36-slot edit menu for the ability named by the constructor string, with one edit button
 * per property and a back button to the ability list. The title appends a suffix that is decrypted
 * once at class load. The static block follows the same order as the other menus: constants, then
 * the string table from the source file name, then Blowfish decryption, after which the table is
 * nulled. Every button gets the same ability string, so they all act on the ability this menu was
 * opened for.
 */
package dev.panda.ability.abilities.menu;

import com.google.common.collect.Maps;

import dev.panda.ability.abilities.menu.buttons.edit.AbilityCooldownButton;
import dev.panda.ability.abilities.menu.buttons.edit.AbilityDisplayButton;
import dev.panda.ability.abilities.menu.buttons.edit.AbilityGlowButton;
import dev.panda.ability.abilities.menu.buttons.edit.AbilityIconButton;
import dev.panda.ability.abilities.menu.buttons.edit.AbilityLoreButton;
import dev.panda.ability.abilities.menu.buttons.edit.AbilityNameButton;
import dev.panda.ability.abilities.menu.buttons.edit.AbilityStatusButton;
import dev.panda.ability.abilities.menu.buttons.edit.AbilityUsesButton;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.ability.utilities.menu.Menu;
import dev.panda.ability.utilities.menu.buttons.BackButton;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.AllArgsConstructor;

import org.bukkit.entity.Player;

@AllArgsConstructor
public class AbilityEditMenu extends Menu {

    private final String ability;

    // obfuscated strings
    private static String[] decodedStrings;
    private static String[] stringTable;
    private static int[] intConstants;

    static {
        initIntConstants();
        loadStringTable();
        initDecodedStrings();
    }

    @Override
    public String getTitle(Player player) {
        // If decryption failed the suffix is null, and string concatenation then appends the text
        // "null".
        return ability + decodedStrings[intConstants[0]];
    }

    @Override
    public int getSize() {
        // 36 slots, four rows of nine.
        return intConstants[1];
    }

    @Override
    public Map<Integer, Button> getButtons(Player player) {
        Map<Integer, Button> buttons = Maps.newHashMap();

        // Display sits in slot 4 of the top row; the seven edit buttons fill slots 19 to 25, the
        // middle seven of the third row (18 to 26).
        buttons.put(intConstants[2], new AbilityDisplayButton(ability));
        buttons.put(intConstants[3], new AbilityStatusButton(ability));
        buttons.put(intConstants[4], new AbilityNameButton(ability));
        buttons.put(intConstants[5], new AbilityIconButton(ability));
        buttons.put(intConstants[6], new AbilityLoreButton(ability));
        buttons.put(intConstants[7], new AbilityGlowButton(ability));
        buttons.put(intConstants[8], new AbilityCooldownButton(ability));
        buttons.put(intConstants[9], new AbilityUsesButton(ability));
        // 36 - 5 = 31, the middle of the bottom row (27 to 35); the back button opens a new
        // AbilityMenu.
        buttons.put(getSize() - intConstants[10], new BackButton(new AbilityMenu()));

        return buttons;
    }

    // obfuscation methods
    private static void initDecodedStrings() {
        // Holds a single string, decrypted from segment 0 with segment 1 as the key.
        decodedStrings = new String[intConstants[11]];

        decodedStrings[intConstants[0]] = blowfishDecrypt(
                stringTable[intConstants[0]], stringTable[intConstants[11]]);

        stringTable = null;
    }

    // the encoded strings are carried in this class's source file name
    private static void loadStringTable() {
        // Frame 0 is this method, so this gives this class's source file name; the part between
        // the first ä and the last ü, split on ö, becomes the table.
        String fileName = new Exception().getStackTrace()[intConstants[0]].getFileName();

        stringTable = fileName.substring(
                fileName.indexOf("ä") + intConstants[11],
                fileName.lastIndexOf("ü")
        ).split("ö");
    }

    private static String blowfishDecrypt(String encryptedData, String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The full 16-byte MD5 digest serves as the Blowfish key.
            byte[] keyBytes = md.digest(key.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "Blowfish");
            Cipher blowfishCipher = Cipher.getInstance("Blowfish");
            // Mode 2 is Cipher.DECRYPT_MODE.
            blowfishCipher.init(intConstants[12], secretKeySpec);

            byte[] decryptedBytes = blowfishCipher.doFinal(
                    Base64.getDecoder().decode(encryptedData.getBytes(StandardCharsets.UTF_8)));
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // On any failure the title suffix stays null.
            e.printStackTrace();
            return null;
        }
    }

    private static void initIntConstants() {
        // Index 0 and 11 act as array positions, 1 as the size, 2 to 9 as button slots, 10 as the
        // back-button offset from the end, and 12 as the cipher mode.
        intConstants = new int[13];
        intConstants[0] = 0;
        intConstants[1] = 36;
        intConstants[2] = 1 << (1 << 1);
        intConstants[3] = 19;
        intConstants[4] = 20;
        intConstants[5] = 21;
        intConstants[6] = 22;
        intConstants[7] = 23;
        intConstants[8] = 24;
        intConstants[9] = 25;
        intConstants[10] = 5;
        intConstants[11] = 1;
        intConstants[12] = 1 << 1;
    }
}
