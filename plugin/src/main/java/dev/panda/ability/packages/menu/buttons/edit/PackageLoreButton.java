/*
 * Builds the book-and-quill icon for a package edit menu. Clicking it records the player as
 * editing that package's lore, calls playSuccess, sends nine chat lines and closes the inventory.
 * The static initializer fills a static labels array with the icon text and chat text once when
 * the class loads. initIndices fills the index table, initKeyParts splits stored data into
 * keyParts, and initLabels turns pairs of those parts into text with AES, DES, Blowfish or an XOR
 * routine. The three steps must keep this order, because each reads the array the one before it
 * filled.
 */
package dev.panda.ability.packages.menu.buttons.edit;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.packages.PackageManager;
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

public class PackageLoreButton extends Button {
    /**
     * Fixed at construction; the package's name is placed into the first chat line.
     */
    private final dev.panda.ability.packages.Package pack;
    private final PackageManager packageManager = PandaAbility.get().getPackageManager();
    /**
     * Slot 0 is the item name, slots 1 to 5 are the lore lines, and slots 6 to 14 are the chat
     * text sent on a click.
     */
    private static String[] labels;
    private static String[] keyParts;
    /**
     * Every entry k holds the value k, except entry 1, which holds 5.
     */
    private static int[] indices;

    static {
        initIndices();
        initKeyParts();
        initLabels();
    }

    public PackageLoreButton(dev.panda.ability.packages.Package packageToEdit) {
        this.pack = packageToEdit;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        ItemBuilder builder = new ItemBuilder(Material.BOOK_AND_QUILL).name(labels[indices[0]]);
        // The lore has indices[1] = 5 lines, with s[0] to s[4] taking labels[1] to labels[5].
        String[] s = new String[indices[1]];
        s[indices[0]] = labels[indices[2]];
        s[indices[2]] = labels[indices[3]];
        s[indices[3]] = labels[indices[4]];
        s[indices[4]] = labels[indices[5]];
        s[indices[5]] = labels[indices[1]];
        return builder.lore(s).build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        // Both edit collections are keyed by the player's UUID, and the map entry replaces any
        // earlier package for that player.
        packageManager.getEditPackageLore().add(player.getUniqueId());
        "".length();
        packageManager.getEditPackage().put(player.getUniqueId(), pack);
        "".length();

        playSuccess(player);

        // The package name sits between labels[6] and labels[7]; a null label is joined as the
        // text "null" by string concatenation.
        ChatUtil.message(player, labels[indices[6]] + pack.getName() + labels[indices[7]]);
        ChatUtil.message(player, labels[indices[8]]);
        ChatUtil.message(player, labels[indices[9]]);
        ChatUtil.message(player, labels[indices[10]]);
        ChatUtil.message(player, labels[indices[11]]);
        ChatUtil.message(player, labels[indices[12]]);
        ChatUtil.message(player, labels[indices[13]]);
        ChatUtil.message(player, labels[indices[14]]);
        // The inventory closes only after the edit state is recorded and every message is sent.
        player.closeInventory();
    }

    private static void initLabels() {
        // The array has indices[15] = 15 slots; slots 0 to 10 come from keyParts pairs (0,1)
        // through (20,21), and slots 11 to 14 come from literals.
        labels = new String[indices[15]];
        labels[indices[0]] = decryptBlowfish(keyParts[indices[0]], keyParts[indices[2]]);
        labels[indices[2]] = decryptBlowfish(keyParts[indices[3]], keyParts[indices[4]]);
        labels[indices[3]] = decryptAes(keyParts[indices[5]], keyParts[indices[1]]);
        labels[indices[4]] = xorDecode(keyParts[indices[6]], keyParts[indices[7]]);
        labels[indices[5]] = decryptAes(keyParts[indices[8]], keyParts[indices[9]]);
        labels[indices[1]] = decryptAes(keyParts[indices[10]], keyParts[indices[11]]);
        labels[indices[6]] = xorDecode(keyParts[indices[12]], keyParts[indices[13]]);
        labels[indices[7]] = decryptDes(keyParts[indices[14]], keyParts[indices[15]]);
        labels[indices[8]] = decryptDes(keyParts[indices[16]], keyParts[indices[17]]);
        labels[indices[9]] = xorDecode(keyParts[indices[18]], keyParts[indices[19]]);
        labels[indices[10]] = decryptDes(keyParts[indices[20]], keyParts[indices[21]]);
        labels[indices[11]] = decryptDes("", "");
        labels[indices[12]] = decryptBlowfish("", "npsce");
        labels[indices[13]] = xorDecode("", "");
        labels[indices[14]] = xorDecode("", "");
        // Once keyParts is cleared, initLabels cannot run a second time without throwing a
        // NullPointerException.
        keyParts = null;
    }

    // The encoded label data is taken from this class's source file name
    private static void initKeyParts() {
        // Frame 0 of a new exception is this method, so the file name is that of this class's
        // source.
        String fileName = new Exception().getStackTrace()[indices[0]].getFileName();
        keyParts = fileName.substring(fileName.indexOf("") + indices[2], fileName.lastIndexOf("")).split("");
    }

    private static String xorDecode(String input, String key) {
        // The input is decoded from Base64 and read as UTF-8 before the XOR step.
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] iter = key.toCharArray();
        int s = indices[0];
        char[] chars = input.toCharArray();
        int length = chars.length;
        int i = indices[0];

        while (isLessThan(i, length)) {
            char c = chars[i];
            // The key repeats through s modulo its length; each output character is the input
            // character XORed with one key character.
            stringBuilder.append((char) (c ^ iter[s % iter.length]));
            "".length();
            ++s;
            i++;
            "".length();
            // The constant is 0x5D ^ (0x0B << 2) = 0x5D ^ 0x2C = 113, which is above zero, so null
            // is never returned here.
            if ((0x4A ^ 0x17 ^ (0x17 ^ 0x1C) << " ".length() + " ".length()) <= 0) {
                return null;
            }
        }

        return String.valueOf(stringBuilder);
    }

    private static String decryptAes(String encoded, String key) {
        try {
            SecretKeySpec secretKeySpec =
                    new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)),
                            "AES");
            Cipher cipher = Cipher.getInstance("AES");
            // indices[3] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(indices[3], secretKeySpec);
            return (new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8));
        } catch (final Exception ex) {
            // On any failure the trace is printed and null is returned, leaving that label null.
            ex.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(String encoded, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), indices[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(indices[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static String decryptBlowfish(String encoded, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(indices[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (final Exception ex) {
            // A failure is printed and gives null, as in the other decoders.
            ex.printStackTrace();
            return null;
        }
    }

    private static void initIndices() {
        indices = new int[22];
        // Both shifts are by 0x31 = 49; Java masks int shift counts to 5 bits, so each shift is by
        // 17 and the result is (1 << 17) & ~(1 << 17) = 0.
        indices[0] = " ".length() << (0x63 ^ 0x52) & ~(" ".length() << (0x72 ^ 0x43));
        indices[1] = 0x3d ^ 0x38;
        indices[2] = " ".length();
        indices[3] = " ".length() << " ".length();
        indices[4] = "   ".length();
        indices[5] = " ".length() << (" ".length() << " ".length());
        indices[6] = "   ".length() << " ".length();
        indices[7] = 0x64 ^ 0x63;
        indices[8] = " ".length() << "   ".length();
        // (41 << 2) ^ 173 = 164 ^ 173 = 9.
        indices[9] = (0xa6 ^ 0x8f) << (" ".length() << " ".length()) ^ 163 + 114 - 192 + 88;
        indices[10] = (0x1A ^ 0x1F) << " ".length();
        indices[11] = 0x9c ^ 0x97;
        indices[12] = "   ".length() << (" ".length() << " ".length());
        indices[13] = (0x24 ^ 0x71) << " ".length() ^ 104 + 82 - 133 + 114;
        // ((0x5B ^ (23 << 2)) << 1) = (91 ^ 92) << 1 = 7 << 1 = 14.
        indices[14] = (0x33 ^ 0x68 ^ (0x43 ^ 0x54) << (" ".length() << " ".length())) << " ".length();
        // 175 ^ (5 << 5) = 175 ^ 160 = 15.
        indices[15] = 79 + 83 - 24 + 37 ^ (0x7e ^ 0x7b) << (0x6d ^ 0x68);
        indices[16] = " ".length() << (" ".length() << (" ".length() << " ".length()));
        indices[17] = 0x7e ^ 0x6f;
        // (165 ^ (43 << 2)) << 1 = (165 ^ 172) << 1 = 9 << 1 = 18.
        indices[18] = (133 + 68 - 200 + 164 ^ (4 ^ 0x2f) << (" ".length() << " ".length())) << " ".length();
        indices[19] = 0x13 ^ 0;
        // (23 ^ (9 << 1)) << 2 = (23 ^ 18) << 2 = 5 << 2 = 20.
        indices[20] = (0x28 ^ 0x3f ^ (0x75 ^ 0x7c) << " ".length()) << (" ".length() << " ".length());
        indices[21] = 0x6a ^ 0x7f;
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }
}
