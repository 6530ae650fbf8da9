/*
 * Shows one package as a clickable item carrying its material and data, the package name after a
 * decrypted prefix, and three decrypted lore lines. Clicking it opens a PackageEditMenu for that
 * package. The labels come from a static table filled once per class load. Constants are derived
 * first, then encoded parts are cut from the source file name. Each label is then decrypted with
 * AES or a Base64-plus-XOR scheme, and the parts are dropped.
 */
package dev.panda.ability.packages.menu.buttons;

import dev.panda.ability.packages.Package;
import dev.panda.ability.packages.menu.PackageEditMenu;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.item.ItemBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.AllArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

@AllArgsConstructor
public class PackageButton extends Button {

    /**
     * Set through the Lombok all-args constructor; this button both renders this package and opens
     * it for editing.
     */
    private final Package pack;

    private static String[] labels;
    private static String[] encodedParts;
    private static int[] constants;

    static {
        initConstants();
        // Runs after initConstants and before initStrings, since it indexes through constants and
        // initStrings consumes its result.
        loadParts();
        initStrings();
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        return new ItemBuilder(pack.getMaterial())
                .data(pack.getData())
                .name(labels[constants[0]] + pack.getName())
                .lore(labels[constants[2]], labels[constants[3]], labels[constants[1]])
                .build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        new PackageEditMenu(pack).openMenu(player);
        playSuccess(player);
    }

    private static void initStrings() {
        // constants[4] is 4, one slot per label. Parts pair up as ciphertext then key: 0/1, 2/3,
        // 4/5 (constants[5] is 5) and 6/7 (constants[6] and [7] are 6 and 7). The file name must
        // therefore carry at least eight parts.
        labels = new String[constants[4]];
        labels[constants[0]] = decryptAes(encodedParts[constants[0]], encodedParts[constants[2]]);
        labels[constants[2]] = xorDecode(encodedParts[constants[3]], encodedParts[constants[1]]);
        labels[constants[3]] = decryptAes(encodedParts[constants[4]], encodedParts[constants[5]]);
        labels[constants[1]] = decryptAes(encodedParts[constants[6]], encodedParts[constants[7]]);
        encodedParts = null;
    }

    // The encoded string table is carried in the class's source file name.
    private static void loadParts() {
        // Frame 0 is loadParts itself; the parts lie between the first ä and the last ü and are
        // split on ö.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[2], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptAes(String encoded, String key) {
        try {
            // The SHA-256 digest of the UTF-8 key gives a 256-bit AES key, and constants[3] is 2,
            // Cipher.DECRYPT_MODE. Errors are printed and return null, which leaves that label
            // null.
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String xorDecode(String encoded, String key) {
        // The Base64 bytes are read back as UTF-8 text first, so the XOR runs on chars rather than
        // bytes.
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder builder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        // keyIndex starts at 0 and wraps by modulo, reusing the key cyclically: with a 3-char key,
        // the fourth char is XORed with key char 0. An empty key makes the modulo throw
        // ArithmeticException.
        int keyIndex = constants[0];

        for (char c : encoded.toCharArray()) {
            builder.append((char) (c ^ keyChars[keyIndex++ % keyChars.length]));
        }

        return String.valueOf(builder);
    }

    private static void initConstants() {
        constants = new int[8];
        // Both halves evaluate to 56, and the trailing ^ -1 flips every bit of the right one, so
        // 56 & ~56 gives 0.
        constants[0] = ((0x20 ^ 0x15) << " ".length() ^ (0x60 ^ 0xD)) << "   ".length()
                & (((0x11 ^ 0xA) << " ".length() ^ (0x45 ^ 0x74)) << "   ".length() ^ -" ".length());
        constants[1] = "   ".length();
        constants[2] = " ".length();
        constants[3] = " ".length() << " ".length();
        constants[4] = " ".length() << (" ".length() << " ".length());
        constants[5] = (0x41 ^ 0x46) << (" ".length() << (" ".length() << " ".length())) ^ 0xB6 ^ 0xC3;
        constants[6] = "   ".length() << " ".length();
        constants[7] = 0x85 ^ 0x8C ^ (0xAF ^ 0xA8) << " ".length();
    }
}
