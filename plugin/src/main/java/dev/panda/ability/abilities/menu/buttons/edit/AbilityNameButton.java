/*
 * Builds a menu button that shows a name tag and, when clicked, puts the player into renaming the
 * ability it was created for. getButtonItem and clicked read their display and chat text from a
 * static string table. The class's static initializer fills that table when the class loads,
 * before either method can run. It first builds an int table, then cuts encoded parts out of the
 * class's recorded source file name, then decrypts data and key pairs of those parts with
 * Blowfish, DES or AES. The click records the player's UUID and the chosen ability in the
 * AbilityManager's edit collections.
 */
package dev.panda.ability.abilities.menu.buttons.edit;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.AbilityManager;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.chat.ChatUtil;
import dev.panda.item.ItemBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.RequiredArgsConstructor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

@RequiredArgsConstructor
public class AbilityNameButton extends Button {

    /**
     * Ability key: it looks up the display name in getButtonItem, becomes the edit target in
     * clicked, and is also placed raw into the chat message.
     */
    private final String ability;
    /**
     * A field initializer, so it runs on every construction; PandaAbility.get() must already
     * return the plugin by then.
     */
    private final AbilityManager abilityManager = PandaAbility.get().getAbilityManager();

    @Override
    public ItemStack getButtonItem(Player player) {
        // Entries 0 to 7 of the table form the name and lore; the fifth lore line adds the
        // manager's current name for the ability, read anew on each call.
        return new ItemBuilder(Material.NAME_TAG)
                .name(decryptedStrings[0])
                .lore(decryptedStrings[1],
                        decryptedStrings[2],
                        decryptedStrings[3],
                        decryptedStrings[4] + abilityManager.getName(ability),
                        decryptedStrings[5],
                        decryptedStrings[6],
                        decryptedStrings[7]).build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType type, int hotbarKey) {
        // Both edit collections are keyed by the player's UUID: one marks the player as renaming,
        // the other records which ability is being renamed.
        abilityManager.getEditAbilityName().add(player.getUniqueId());
        abilityManager.getEditAbility().put(player.getUniqueId(), ability);
        playSuccess(player);
        // Uses the raw ability key, not its display name, between two table strings; a null entry
        // would print as "null" through string concatenation.
        ChatUtil.message(player, decryptedStrings[8] + ability + decryptedStrings[9]);
        ChatUtil.message(player, decryptedStrings[10]);
        player.closeInventory();
    }

    /**
     * Filled once during class loading and read by both instance methods; an entry is null if its
     * decryption threw.
     */
    private static String[] decryptedStrings;
    /**
     * Only needed while the class loads; initDecryptedStrings clears it at the end.
     */
    private static String[] encodedStrings;
    /**
     * Supplies every array index, array size, cipher mode argument and DES key length used in this
     * class.
     */
    private static int[] constants;

    static {
        // The order is required: both later steps index the constants, and decryption reads the
        // parts that initEncodedStrings produces.
        initConstants();
        initEncodedStrings();
        initDecryptedStrings();
    }

    private static void initDecryptedStrings() {
        // The array length comes from the constants table; each slot takes one data part and one
        // key part, passed to the cipher its line names.
        decryptedStrings = new String[constants[11]];
        decryptedStrings[constants[0]] = decryptBlowfish(encodedStrings[constants[0]], encodedStrings[constants[2]]);
        decryptedStrings[constants[2]] = decryptBlowfish(encodedStrings[constants[3]], encodedStrings[constants[4]]);
        decryptedStrings[constants[3]] = decryptBlowfish(encodedStrings[constants[5]], encodedStrings[constants[6]]);
        decryptedStrings[constants[4]] = decryptDes(encodedStrings[constants[7]], encodedStrings[constants[1]]);
        decryptedStrings[constants[5]] = decryptDes(encodedStrings[constants[8]], encodedStrings[constants[9]]);
        decryptedStrings[constants[6]] = decryptBlowfish(encodedStrings[constants[10]], encodedStrings[constants[11]]);
        decryptedStrings[constants[7]] = decryptAes(encodedStrings[constants[12]], encodedStrings[constants[13]]);
        decryptedStrings[constants[1]] = decryptDes(encodedStrings[constants[14]], encodedStrings[constants[15]]);
        decryptedStrings[constants[8]] = decryptDes(encodedStrings[constants[16]], encodedStrings[constants[17]]);
        decryptedStrings[constants[9]] = decryptDes(encodedStrings[constants[18]], encodedStrings[constants[19]]);
        // This last entry's data and key are literals in the code rather than parts taken from the
        // file name.
        decryptedStrings[constants[10]] = decryptDes("SKeL7MaVIAaigdPkOL2f3CFNivpRguGaSs7pWsL6qR8ZBtcfhzrdx4TpKHcCuXzVc6lmP1JKmRGx8QQPSZJmPA==", "bZKmT");
        encodedStrings = null;
    }

    // The encoded strings are stored in the source file name attribute of this class
    private static void initEncodedStrings() {
        // If the frame has no file name, getFileName returns null, and the calls on the next line
        // throw during static init, which fails class loading.
        String className = new Exception().getStackTrace()[constants[0]].getFileName();
        // Keeps the text after the first "ä", moved by constants[2], up to the last "ü", then
        // splits it on "ö"; the pieces are then used as data and key pairs.
        encodedStrings = className.substring(className.indexOf("ä") + constants[2], className.lastIndexOf("ü")).split("ö");
    }

    /**
     * The key is the MD5 digest of the UTF-8 key text, giving 16 bytes. The data is
     * Base64-decoded, run through the cipher and read as UTF-8. Any exception is printed and null
     * is returned.
     */
    private static String decryptBlowfish(String data, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Same steps as decryptBlowfish, but the key is a SHA-256 digest, so it is 32 bytes long.
     */
    private static String decryptAes(String data, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private static String decryptDes(String data, String key) {
        try {
            // The 16-byte MD5 digest is cut to the length in constants[8] by Arrays.copyOf; DES
            // reads the first 8 bytes of a key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private static void initConstants() {
        // Each entry is built from XOR, shift and string-length expressions and stays fixed once
        // the class has loaded.
        constants = new int[20];
        constants[0] = (0x7f ^ 0x5e) & ~(0x18 ^ 0x39);
        constants[1] = 0xc4 ^ 0xc3;
        constants[2] = " ".length();
        constants[3] = " ".length() << " ".length();
        constants[4] = "   ".length();
        constants[5] = " ".length() << (" ".length() << " ".length());
        constants[6] = (0x50 ^ 0xb) << " ".length() ^ 122 + 117 - 167 + 107;
        constants[7] = "   ".length() << " ".length();
        constants[8] = " ".length() << "   ".length();
        constants[9] = 0x84 ^ 0x8d;
        constants[10] = ((0x34 ^ 0x7f) << " ".length() ^ 117 + 134 - 245 + 141) << " ".length();
        constants[11] = 0xa6 ^ 0xad;
        constants[12] = "   ".length() << (" ".length() << " ".length());
        constants[13] = 0xad ^ 0xa0;
        constants[14] = ((0x6f ^ 0x62) << " ".length() ^ (0xb2 ^ 0xaf)) << " ".length();
        constants[15] = 0x59 ^ 0x56;
        constants[16] = " ".length() << (" ".length() << (" ".length() << " ".length()));
        constants[17] = 0x33 ^ 0x2e ^ "   ".length() << (" ".length() << " ".length());
        constants[18] = (0x58 ^ 0x51) << " ".length();
        constants[19] = (0x8e ^ 0x85) << (" ".length() << " ".length()) ^ (0x2e ^ 0x11);
    }
}
