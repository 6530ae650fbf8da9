/*
 * Lists every ability from the plugin's AbilityManager in a 36-slot menu, one AbilityButton per
 * ability starting at slot 0. The title is AES-decrypted once at class load from segments of this
 * class's source file name, using the same static order as the edit menu. Each menu instance looks
 * up the manager through PandaAbility.get() when it is constructed.
 */
package dev.panda.ability.abilities.menu;

import com.google.common.collect.Maps;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.AbilityManager;
import dev.panda.ability.abilities.menu.buttons.AbilityButton;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.ability.utilities.menu.Menu;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class AbilityMenu extends Menu {

    /**
     * Resolved per instance at construction, so the plugin instance must be available whenever
     * this menu is created.
     */
    private final AbilityManager abilityManager = PandaAbility.get().getAbilityManager();

    private static String[] decodedStrings;
    private static String[] stringTable;
    private static int[] intConstants;

    static {
        initIntConstants();
        loadStringTable();
        initDecodedStrings();
    }

    public AbilityMenu() {
        // intConstants[0] is 0, so both flags become false: the menu neither refreshes by itself
        // nor after a click.
        setAutoUpdate(intConstants[0] != 0);
        setUpdateAfterClick(intConstants[0] != 0);
    }

    @Override
    public String getTitle(Player player) {
        // Null if decryption failed.
        return decodedStrings[intConstants[0]];
    }

    @Override
    public int getSize() {
        return intConstants[1];
    }

    @Override
    public Map<Integer, Button> getButtons(Player player) {
        Map<Integer, Button> buttons = Maps.newHashMap();

        // Slot i holds ability i in list order, filling slots 0 to n-1; the list size is read
        // again on every pass.
        for (int i = intConstants[0]; i < abilityManager.getAbilities().size(); i++) {
            buttons.put(i, new AbilityButton(abilityManager.getAbilities().get(i)));
        }

        return buttons;
    }

    // obfuscation methods
    private static void initDecodedStrings() {
        decodedStrings = new String[intConstants[2]];

        // Segment 0 is decrypted with segment 1 as the key; the table is then nulled, so it must
        // have been loaded just before.
        decodedStrings[intConstants[0]] = aesDecrypt(stringTable[intConstants[0]], stringTable[intConstants[2]]);

        stringTable = null;
    }

    // the encoded strings are carried in this class's source file name
    private static void loadStringTable() {
        // Frame 0 is this method, so this gives this class's source file name, which must contain
        // ä before the last ü.
        String fileName = new Exception().getStackTrace()[intConstants[0]].getFileName();

        stringTable = fileName.substring(
                fileName.indexOf("ä") + intConstants[2],
                fileName.lastIndexOf("ü")
        ).split("ö");
    }

    private static String aesDecrypt(String encryptedData, String key) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // SHA-256 yields 32 bytes, so the key is a 256-bit AES key.
            byte[] keyBytes = sha.digest(key.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher aesCipher = Cipher.getInstance("AES");
            // Mode 2 is Cipher.DECRYPT_MODE; the bare "AES" transformation uses the provider's
            // default mode and padding.
            aesCipher.init(intConstants[3], secretKeySpec);

            byte[] decryptedBytes = aesCipher.doFinal(
                    Base64.getDecoder().decode(encryptedData.getBytes(StandardCharsets.UTF_8)));
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure is printed and leaves the title null.
            e.printStackTrace();
            return null;
        }
    }

    private static void initIntConstants() {
        intConstants = new int[4];
        intConstants[0] = 0;
        intConstants[1] = 36;
        intConstants[2] = 1;
        intConstants[3] = 1 << 1;
    }
}
