/*
 * Builds a menu button that shows a fixed item frame icon; when clicked, it replaces an ability's
 * stored material and data with the item on the player's cursor. The icon's name and lore come
 * from a static string table that is decoded once, at class load. initConstants fills an index
 * table, loadEncodedParts splits data and key parts out of a stack frame's file name, and
 * decryptStrings turns each pair into text. Instances hold only the ability key and work through
 * the shared AbilityManager.
 */
package dev.panda.ability.abilities.menu.buttons.edit;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.AbilityManager;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.item.ItemBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public class AbilityIconButton extends Button {

    private final String ability;
    /**
     * Read from the plugin singleton at construction, so the plugin must already be loaded when a
     * button is created.
     */
    private final AbilityManager abilityManager = PandaAbility.get().getAbilityManager();

    /**
     * Decoded name and lore texts shared by all instances; an entry whose decode failed stays null
     * and is passed on as is.
     */
    private static String[] decryptedStrings;
    private static String[] encodedParts;
    private static int[] constants;

    static {
        // Order matters: both later steps index through constants, and decryptStrings consumes the
        // parts loaded just before it, then clears them.
        initConstants();
        loadEncodedParts();
        decryptStrings();
    }

    public AbilityIconButton(String ability) {
        this.ability = ability;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        // The name, the lore array length and each lore line all come from the decoded table
        // through constant indices.
        ItemBuilder itemBuilder = new ItemBuilder(Material.ITEM_FRAME).name(decryptedStrings[constants[0]]);
        String[] lore = new String[constants[1]];
        lore[constants[0]] = decryptedStrings[constants[2]];
        lore[constants[2]] = decryptedStrings[constants[3]];
        lore[constants[3]] = decryptedStrings[constants[4]];
        lore[constants[4]] = decryptedStrings[constants[5]];
        lore[constants[5]] = decryptedStrings[constants[1]];
        return itemBuilder.lore(lore).build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        ItemStack itemStack = new ItemBuilder(this.abilityManager.getMaterial(this.ability)).data(this.abilityManager.getData(this.ability)).build();

        // Proceeds only for a non-null, non-AIR cursor that is not similar to the current icon.
        // The helpers turn each boolean into 1 or 0, so an AIR cursor gives 1 and fails isZero,
        // and a matching item gives 1 and is negated to false.
        if (isNotNull(player.getItemOnCursor())
                && isZero(player.getItemOnCursor().getType().equals(Material.AIR) ? 1 : 0)
                && !isNonZero(player.getItemOnCursor().isSimilar(itemStack) ? 1 : 0)) {
            // Material is saved by enum name together with the cursor's durability as data; the
            // next click rebuilds its comparison item from this pair.
            this.abilityManager.setMaterial(this.ability, player.getItemOnCursor().getType().name());
            this.abilityManager.setData(this.ability, player.getItemOnCursor().getDurability());
            playSuccess(player);
        }
    }

    /**
     * Each slot is decoded from one data part and one key part chosen through constants, using one
     * of four decoders; the table size is constants[6].
     */
    private static void decryptStrings() {
        decryptedStrings = new String[constants[6]];

        decryptedStrings[constants[0]] = decryptBlowfish(encodedParts[constants[0]], encodedParts[constants[2]]);
        decryptedStrings[constants[2]] = decodeXor(encodedParts[constants[3]], encodedParts[constants[4]]);
        decryptedStrings[constants[3]] = decryptBlowfish(encodedParts[constants[5]], encodedParts[constants[1]]);
        decryptedStrings[constants[4]] = decryptDes(encodedParts[constants[6]], encodedParts[constants[7]]);
        decryptedStrings[constants[5]] = decryptDes(encodedParts[constants[8]], encodedParts[constants[9]]);
        decryptedStrings[constants[1]] = decryptAes(encodedParts[constants[10]], encodedParts[constants[11]]);

        encodedParts = null;
    }

    /**
     * Takes the file name of a stack frame from a fresh exception, keeps the text between the
     * first and last marker positions, skipping constants[2] chars after the first, and splits it
     * into parts.
     */
    private static void loadEncodedParts() {
        // The encoded parts are taken from the source file name recorded in the stack trace
        StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
        String fileName = stackTraceElements[constants[0]].getFileName();

        encodedParts = fileName.substring(fileName.indexOf("") + constants[2], fileName.lastIndexOf("")).split("");
    }

    /**
     * Uses the whole digest of the key's UTF-8 bytes as a Blowfish key, Base64-decodes the data,
     * runs the cipher in the mode held in constants[3] and reads the output as UTF-8. Any
     * exception is printed and null is returned, so class loading goes on.
     */
    private static String decryptBlowfish(String data, String key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data
                    .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-decodes the data, then XORs char i with key char (k + i) modulo the key length, k
     * being the starting keyIndex; with a three-char key, the key chars repeat every three data
     * chars. The key must be non-empty when the data has chars, or the modulo divides by zero.
     */
    private static String decodeXor(String data, String key) {
        data = new String(Base64.getDecoder().decode(data
                .getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder decoded = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];

        char[] dataChars;
        for (int length = (dataChars = data.toCharArray()).length, index = constants[0]; isLessThan(index, length); ++index) {
            char c = dataChars[index];
            decoded.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            "".length();
            ++keyIndex;
            "".length();
            if (" ".length() << " ".length() <= 0) {
                return null;
            }
        }
        return String.valueOf(decoded);
    }

    /**
     * Same steps as decryptBlowfish, except Arrays.copyOf trims or zero-pads the digest to the
     * length in constants[8] before it becomes a DES key.
     */
    private static String decryptDes(String data, String key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data
                    .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * The 32-byte SHA-256 digest of the key serves as the AES key; failures print a trace and give
     * null.
     */
    private static String decryptAes(String data, String key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key
                    .getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data
                    .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Fills the table every other step reads, so it must run before anything else in the static
     * block.
     */
    private static void initConstants() {
        constants = new int[12];
        constants[0] = (0xF9 ^ 0xB4 ^ (0xBB ^ 0xA6) << (" ".length() << " ".length())) & (0xE3 ^ 0x8A ^ (0x7F ^ 0x7A) << (" ".length() << " ".length()) ^ -" ".length());
        constants[1] = 4 ^ 1;
        constants[2] = " ".length();
        constants[3] = " ".length() << " ".length();
        constants[4] = "   ".length();
        constants[5] = " ".length() << (" ".length() << " ".length());
        constants[6] = "   ".length() << " ".length();
        constants[7] = 0x90 ^ 0x97;
        constants[8] = " ".length() << "   ".length();
        constants[9] = 0x4D ^ 0x44;
        constants[10] = (21 + 13 - -73 + 58 ^ (0xC6 ^ 0xC3) << (0x49 ^ 0x4C)) << " ".length();
        constants[11] = 0x11 ^ 0x1A;
    }

    private static boolean isLessThan(int a, int b) {
        return a < b;
    }

    private static boolean isNotNull(Object object) {
        return object != null;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }
}
