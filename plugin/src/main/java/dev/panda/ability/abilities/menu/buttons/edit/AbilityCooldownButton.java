/*
 * Builds the clock-icon button that shows an ability's cooldown and starts a cooldown edit when
 * clicked. Rendering joins a fixed name and seven fixed lore lines, and one of those lines also
 * gets the current value from AbilityManager.getCooldown. A click adds the player's unique id to
 * the manager's cooldown-edit collection and maps that id to this ability in the manager's edit
 * map. It then sends two chat messages and closes the inventory. All fixed texts come from labels,
 * which is filled once at class load from cipher-text and key pieces cut out of the source file
 * name, decrypted with AES, DES, Blowfish or a repeating-key XOR.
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

public class AbilityCooldownButton
extends Button {
    private final String ability;
    private final AbilityManager abilityManager;
    /**
     * Holds eleven decrypted texts. Index 0 names the item, and 1 to 7 fill lore slots 0 to 6.
     * Indexes 8 and 9 wrap the ability name in the first chat message, and 10 is the second
     * message.
     */
    private static String[] labels;
    private static String[] encodedStrings;
    /**
     * The twenty entries work out to 0 through 19 in order, so constants[k] is k for each k used.
     */
    private static int[] constants;

    public AbilityCooldownButton(String ability) {
        this.abilityManager = PandaAbility.get().getAbilityManager();
        this.ability = ability;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        ItemBuilder builder = new ItemBuilder(Material.WATCH).name(labels[constants[0]]);
        // constants[1] is 7, so there are seven lore lines.
        String[] lore = new String[constants[1]];
        lore[constants[0]] = labels[constants[2]];
        lore[constants[2]] = labels[constants[3]];
        lore[constants[3]] = labels[constants[4]];
        // Slot 3 is labels[4] followed by whatever getCooldown returns, turned into text by
        // StringBuilder.append.
        lore[constants[4]] = String.valueOf(new StringBuilder().append(labels[constants[5]]).append(this.abilityManager.getCooldown(this.ability)));
        lore[constants[5]] = labels[constants[6]];
        lore[constants[6]] = labels[constants[7]];
        lore[constants[7]] = labels[constants[1]];
        return builder.lore(lore).build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        // Both manager collections are shared state keyed by the player's unique id, and both are
        // written before the inventory closes.
        this.abilityManager.getEditAbilityCooldown().add(player.getUniqueId());
        this.abilityManager.getEditAbility().put(player.getUniqueId(), this.ability);
        this.playSuccess(player);
        // The message is labels[8], then the ability name, then labels[9], with no separators
        // added.
        ChatUtil.message(player, String.valueOf(new StringBuilder().append(labels[constants[8]]).append(this.ability).append(labels[constants[9]])));
        ChatUtil.message(player, labels[constants[10]]);
        player.closeInventory();
    }

    static {
        // initConstants must run first, because the other two steps index every array through
        // constants.
        AbilityCooldownButton.initConstants();
        AbilityCooldownButton.loadEncodedStrings();
        AbilityCooldownButton.decodeStrings();
    }

    private static void decodeStrings() {
        // Label n comes from pair n, where pair n is the cipher-text at index 2n and its key at
        // 2n+1. Pairs 0 and 9 use DES, pairs 1 to 4 use AES, pairs 5 to 7 use Blowfish and pair 8
        // uses XOR.
        AbilityCooldownButton.labels = new String[constants[11]];
        AbilityCooldownButton.labels[AbilityCooldownButton.constants[0]] = AbilityCooldownButton.decryptDes(encodedStrings[constants[0]], encodedStrings[constants[2]]);
        AbilityCooldownButton.labels[AbilityCooldownButton.constants[2]] = AbilityCooldownButton.decryptAes(encodedStrings[constants[3]], encodedStrings[constants[4]]);
        AbilityCooldownButton.labels[AbilityCooldownButton.constants[3]] = AbilityCooldownButton.decryptAes(encodedStrings[constants[5]], encodedStrings[constants[6]]);
        AbilityCooldownButton.labels[AbilityCooldownButton.constants[4]] = AbilityCooldownButton.decryptAes(encodedStrings[constants[7]], encodedStrings[constants[1]]);
        AbilityCooldownButton.labels[AbilityCooldownButton.constants[5]] = AbilityCooldownButton.decryptAes(encodedStrings[constants[8]], encodedStrings[constants[9]]);
        AbilityCooldownButton.labels[AbilityCooldownButton.constants[6]] = AbilityCooldownButton.decryptBlowfish(encodedStrings[constants[10]], encodedStrings[constants[11]]);
        AbilityCooldownButton.labels[AbilityCooldownButton.constants[7]] = AbilityCooldownButton.decryptBlowfish(encodedStrings[constants[12]], encodedStrings[constants[13]]);
        AbilityCooldownButton.labels[AbilityCooldownButton.constants[1]] = AbilityCooldownButton.decryptBlowfish(encodedStrings[constants[14]], encodedStrings[constants[15]]);
        AbilityCooldownButton.labels[AbilityCooldownButton.constants[8]] = AbilityCooldownButton.decryptXor(encodedStrings[constants[16]], encodedStrings[constants[17]]);
        AbilityCooldownButton.labels[AbilityCooldownButton.constants[9]] = AbilityCooldownButton.decryptDes(encodedStrings[constants[18]], encodedStrings[constants[19]]);
        // Only this label carries its cipher-text and key inline, so it uses no file-name piece.
        AbilityCooldownButton.labels[AbilityCooldownButton.constants[10]] = AbilityCooldownButton.decryptAes("FnSOs5X53LN+7ROe+FjcCshjNxq/iXX0yut8BlJ8/tk+kVCQGt9oktsMvL7rDw3WPHJmzdbTzpQwuveMJ2yO1Q==", "aofaO");
        encodedStrings = null;
    }

    // The encoded strings and their keys are stored in the source file name between marker characters.
    private static void loadEncodedStrings() {
        // Frame 0 is this method, so getFileName returns the source file name recorded for this
        // class.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // decodeStrings reads pieces 0 to 19, so fewer than twenty pieces makes class loading
        // fail.
        AbilityCooldownButton.encodedStrings = fileName.substring(fileName.indexOf("ä") + constants[2], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptBlowfish(String encoded, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            // constants[3] is 2, which is Cipher.DECRYPT_MODE.
            cipher.init(constants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String decryptAes(String encoded, String key) {
        try {
            // The SHA-256 digest gives a 32-byte key, so this is AES-256 with the provider's
            // default mode and padding.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(String encoded, String key) {
        try {
            // DES needs 8 key bytes, so the 16-byte MD5 digest is cut to its first constants[8] =
            // 8 bytes.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // Base64-decodes the input and XORs it with the repeating key.
    private static String decryptXor(String encoded, String key) {
        // The Base64 bytes are turned back into UTF-8 text before the XOR, so the key is applied
        // per char, not per raw byte.
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = constants[0];
        while (AbilityCooldownButton.isLess(i, length)) {
            char c = chars[i];
            // keyIndex modulo the key length cycles through the key: with a 3-char key, chars 0,
            // 1, 2 and 3 use key chars 0, 1, 2 and 0. An empty key makes the modulo throw
            // ArithmeticException for any non-empty input.
            stringBuilder.append((char)(c ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
            ++i;
            if ("   ".length() < 0) {
                return null;
            }
        }
        return String.valueOf(stringBuilder);
    }

    private static void initConstants() {
        constants = new int[20];
        // 20 & ~20 = 0 leaves 27 ^ 48 = 43, which shifts to 86. The mask is (88 ^ 115) << 1 = 86
        // XORed with -1, which is ~86, so the entry is 86 & ~86 = 0.
        AbilityCooldownButton.constants[0] = (27 ^ 48 ^ (159 ^ 154) << (" ".length() << " ".length()) & ~((172 ^ 169) << (" ".length() << " ".length()))) << " ".length() & (((152 ^ 147) << "   ".length() ^ (112 ^ 3)) << " ".length() ^ -" ".length());
        // 136 + 44 - 77 + 34 = 137 and (81 ^ 22) << 1 = 142, so the entry is 137 ^ 142 = 7.
        AbilityCooldownButton.constants[1] = (136 + 44 - 77 + 34 ^ (81 ^ 22) << " ".length());
        AbilityCooldownButton.constants[2] = " ".length();
        AbilityCooldownButton.constants[3] = " ".length() << " ".length();
        AbilityCooldownButton.constants[4] = "   ".length();
        AbilityCooldownButton.constants[5] = " ".length() << (" ".length() << " ".length());
        AbilityCooldownButton.constants[6] = 177 ^ 180;
        AbilityCooldownButton.constants[7] = "   ".length() << " ".length();
        AbilityCooldownButton.constants[8] = " ".length() << "   ".length();
        AbilityCooldownButton.constants[9] = 108 ^ 101;
        // 27 ^ 126 = 101 and 3 << 5 = 96, so the entry is (101 ^ 96) << 1 = 5 << 1 = 10.
        AbilityCooldownButton.constants[10] = (27 ^ 126 ^ "   ".length() << (65 ^ 68)) << " ".length();
        AbilityCooldownButton.constants[11] = (156 ^ 171) << " ".length() ^ (81 ^ 52);
        AbilityCooldownButton.constants[12] = "   ".length() << (" ".length() << " ".length());
        AbilityCooldownButton.constants[13] = 4 ^ 9;
        AbilityCooldownButton.constants[14] = (((92 ^ 81) << (" ".length() << " ".length()) ^ (119 ^ 68)) << " ".length());
        // 115 + 60 - 123 + 79 = 131 and (88 ^ 123) << 2 = 140, giving 131 ^ 140 = 15.
        AbilityCooldownButton.constants[15] = (115 + 60 - 123 + 79 ^ (88 ^ 123) << (" ".length() << " ".length()));
        AbilityCooldownButton.constants[16] = " ".length() << (" ".length() << (" ".length() << " ".length()));
        AbilityCooldownButton.constants[17] = 165 ^ 180;
        AbilityCooldownButton.constants[18] = (9 ^ 0) << " ".length();
        AbilityCooldownButton.constants[19] = (126 ^ 17 ^ (98 ^ 125) << (" ".length() << " ".length()));
    }

    /**
     * A plain less-than test, used as the XOR loop's condition.
     */
    private static boolean isLess(int n, int limit) {
        return n < limit;
    }
}
