/*
 * Builds a book-and-quill menu button that starts lore editing for one ability. A click flags the
 * player for lore editing, records which ability they are editing, sends a series of chat lines
 * and closes the inventory. All display and chat text comes from a static table decoded once at
 * class load, in the same three steps as the icon button: initConstants, then loadEncodedParts,
 * then decryptStrings. Instances hold only the ability key and act through the shared
 * AbilityManager.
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

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public class AbilityLoreButton extends Button {

    /**
     * Ability key stored in the manager's edit map and inserted into the first chat line.
     */
    private final String ability;
    /**
     * Taken from the plugin singleton at construction, so the plugin must already be loaded when a
     * button is created.
     */
    private final AbilityManager abilityManager = PandaAbility.get().getAbilityManager();

    /**
     * Decoded name, lore and chat texts shared by all instances; a failed decode leaves a null
     * entry that is passed on as is.
     */
    private static String[] decryptedStrings;
    private static String[] encodedParts;
    private static int[] constants;

    static {
        // Order matters: later steps index through constants, and decryptStrings consumes the
        // parts loaded just before it.
        initConstants();
        loadEncodedParts();
        decryptStrings();
    }

    public AbilityLoreButton(String ability) {
        this.ability = ability;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        // Name and lore lines are read from the decoded table through constant indices, so the
        // table must be filled before any item is built.
        ItemBuilder itemBuilder = new ItemBuilder(Material.BOOK_AND_QUILL).name(decryptedStrings[constants[0]]);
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
        // Both edit records are keyed by the player's UUID and are written before any message is
        // sent or the menu closes, so the pending edit is registered even as the player leaves the
        // menu.
        this.abilityManager.getEditAbilityLore().add(player.getUniqueId());
        "".length();
        this.abilityManager.getEditAbility().put(player.getUniqueId(), this.ability);
        "".length();
        playSuccess(player);
        // The first message wraps the ability key between two decoded fragments; the following
        // lines are sent unchanged, one per table entry, in this order.
        ChatUtil.message(player, decryptedStrings[constants[6]] + this.ability + decryptedStrings[constants[7]]);
        ChatUtil.message(player, decryptedStrings[constants[8]]);
        ChatUtil.message(player, decryptedStrings[constants[9]]);
        ChatUtil.message(player, decryptedStrings[constants[10]]);
        ChatUtil.message(player, decryptedStrings[constants[11]]);
        ChatUtil.message(player, decryptedStrings[constants[12]]);
        ChatUtil.message(player, decryptedStrings[constants[13]]);
        ChatUtil.message(player, decryptedStrings[constants[14]]);
        player.closeInventory();
    }

    /**
     * Fills a table sized by constants[15]. The first ten entries pair a data part with a key part
     * read from the file name, the last five take literal arguments, and each slot uses one of
     * four decoders.
     */
    private static void decryptStrings() {
        decryptedStrings = new String[constants[15]];

        decryptedStrings[constants[0]] = decryptCipherDefault(encodedParts[constants[0]], encodedParts[constants[2]]);
        decryptedStrings[constants[2]] = decryptDes(encodedParts[constants[3]], encodedParts[constants[4]]);
        decryptedStrings[constants[3]] = decryptAes(encodedParts[constants[5]], encodedParts[constants[1]]);
        decryptedStrings[constants[4]] = decryptCipherDefault(encodedParts[constants[6]], encodedParts[constants[7]]);
        decryptedStrings[constants[5]] = decryptDes(encodedParts[constants[8]], encodedParts[constants[9]]);
        decryptedStrings[constants[1]] = decryptCipherDefault(encodedParts[constants[10]], encodedParts[constants[11]]);
        decryptedStrings[constants[6]] = decryptCipherDefault(encodedParts[constants[12]], encodedParts[constants[13]]);
        decryptedStrings[constants[7]] = decryptDes(encodedParts[constants[14]], encodedParts[constants[15]]);
        decryptedStrings[constants[8]] = decryptDes(encodedParts[constants[16]], encodedParts[constants[17]]);
        decryptedStrings[constants[9]] = decryptDes(encodedParts[constants[18]], encodedParts[constants[19]]);
        decryptedStrings[constants[10]] = decryptCipherDefault("", "");
        decryptedStrings[constants[11]] = decryptCipherDefault("", "");
        decryptedStrings[constants[12]] = decryptDes("", "");
        decryptedStrings[constants[13]] = decryptAes("", "");
        decryptedStrings[constants[14]] = decodeXor("", "");

        // Releases the parts once every slot is filled; nothing reads them after class
        // initialization.
        encodedParts = null;
    }

    /**
     * Same extraction as the icon button: the frame's source file name is cut between the markers,
     * offset by constants[2], and split into parts.
     */
    private static void loadEncodedParts() {
        // The encoded parts are taken from the source file name recorded in the stack trace
        StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
        String fileName = stackTraceElements[constants[0]].getFileName();

        encodedParts = fileName.substring(fileName.indexOf("") + constants[2], fileName.lastIndexOf("")).split("");
    }

    /**
     * Hashes the key's UTF-8 bytes and uses the hash as a key for the algorithm named in the spec.
     * It then Base64-decodes the data, runs the cipher in the mode from constants[3] and reads the
     * bytes back as UTF-8; any exception is printed and null returned.
     */
    private static String decryptCipherDefault(String data, String key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data
                    .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Same steps, but Arrays.copyOf trims or zero-pads the digest to the length in constants[8]
     * before it is used as a DES key.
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
     * Same steps with the full digest as an AES key; an error prints a trace and yields null.
     */
    private static String decryptAes(String data, String key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key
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
     * Base64-decodes the data, then XORs char i with key char (k + i) modulo the key length, where
     * k is the starting keyIndex, so a two-char key alternates between its chars. A non-empty key
     * is needed whenever the decoded data has chars, or the modulo divides by zero.
     */
    private static String decodeXor(String data, String key) {
        data = new String(Base64.getDecoder().decode(data
                .getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder decoded = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];

        char[] dataChars;
        // Index and keyIndex advance together, so the key position always stays a fixed offset
        // ahead of the data position.
        for (int length = (dataChars = data.toCharArray()).length, index = constants[0]; isLessThan(index, length); ++index) {
            char c = dataChars[index];
            decoded.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            "".length();
            ++keyIndex;
            "".length();
            if ((((0xB6 ^ 0xBB) << " ".length() ^ (0x24 ^ 0x19)) & ((0x49 ^ 0x5E) << " ".length() ^ (0x48 ^ 0x41) ^ -" ".length())) != 0) {
                return null;
            }
        }
        return String.valueOf(decoded);
    }

    /**
     * Runs first, since every index, size, key length and cipher mode used in this class comes
     * from these twenty entries; nothing else in the class writes them.
     */
    private static void initConstants() {
        constants = new int[20];
        constants[0] = (0x4B ^ 0x40) << "   ".length() & ~((0x44 ^ 0x4F) << "   ".length());
        constants[1] = 0x39 ^ 0x3C;
        constants[2] = " ".length();
        constants[3] = " ".length() << " ".length();
        constants[4] = "   ".length();
        constants[5] = " ".length() << (" ".length() << " ".length());
        constants[6] = "   ".length() << " ".length();
        constants[7] = (0xDD ^ 0xC4) << " ".length() ^ (0x1A ^ 0x2F);
        constants[8] = " ".length() << "   ".length();
        constants[9] = (0x72 ^ 0x6B) << " ".length() ^ (0x43 ^ 0x78);
        constants[10] = (0x9E ^ 0x9B) << " ".length();
        constants[11] = 90 + 127 - 53 + 19 ^ (0x70 ^ 0x5F) << (" ".length() << " ".length());
        constants[12] = "   ".length() << (" ".length() << " ".length());
        constants[13] = 0x66 ^ 0x43 ^ (0xB4 ^ 0xB1) << "   ".length();
        constants[14] = (0x57 ^ 0xE ^ (0x9C ^ 0xB3) << " ".length()) << " ".length();
        constants[15] = 0xB3 ^ 0x90 ^ (0xB4 ^ 0xBF) << (" ".length() << " ".length());
        constants[16] = " ".length() << (" ".length() << (" ".length() << " ".length()));
        constants[17] = (0x50 ^ 0x41) << "   ".length() ^ 131 + 7 - 47 + 62;
        constants[18] = ((0xBF ^ 0x9A) << (" ".length() << " ".length()) ^ 17 + 106 - 7 + 41) << " ".length();
        constants[19] = 0x5B ^ 0x48;
    }

    private static boolean isLessThan(int a, int b) {
        return a < b;
    }
}
