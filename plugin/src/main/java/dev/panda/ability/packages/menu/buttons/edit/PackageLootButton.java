/*
 * Builds the chest icon for a package edit menu. Clicking it opens the loot menu for the package,
 * and a left click also marks the player as editing that package's loot. The static initializer
 * fills a static labels array with the icon's display text, once per class load. It runs three
 * steps in order, each reading the array the one before it filled: initIndices builds the index
 * table, initKeyParts splits stored data into keyParts, and initLabels decodes pairs of those
 * parts with AES, DES or an XOR routine.
 */
package dev.panda.ability.packages.menu.buttons.edit;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.packages.PackageManager;
import dev.panda.ability.packages.menu.PackageLootMenu;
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

public class PackageLootButton extends Button {
    /**
     * The package this button edits, fixed at construction and passed both to the loot menu and to
     * the edit map.
     */
    private final dev.panda.ability.packages.Package pack;
    /**
     * Read from the plugin singleton whenever a button is created, so the plugin must be loaded
     * before any instance exists.
     */
    private final PackageManager packageManager = PandaAbility.get().getPackageManager();
    /**
     * Decoded text: slot 0 is the item name and slots 1 to 6 are the lore lines.
     */
    private static String[] labels;
    /**
     * Holds undecoded text pairs only from initKeyParts until the end of initLabels.
     */
    private static String[] keyParts;
    /**
     * Every entry k holds the value k, except entry 1, which holds 6.
     */
    private static int[] indices;

    static {
        initIndices();
        initKeyParts();
        initLabels();
    }

    public PackageLootButton(dev.panda.ability.packages.Package packageToEdit) {
        this.pack = packageToEdit;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        ItemBuilder builder = new ItemBuilder(Material.CHEST).name(labels[indices[0]]);
        // The lore has indices[1] = 6 entries, filled with labels[1] to labels[6]; for example,
        // s[indices[5]] = s[4] gets labels[indices[6]] = labels[5].
        String[] s = new String[indices[1]];
        s[indices[0]] = labels[indices[2]];
        s[indices[2]] = labels[indices[3]];
        s[indices[3]] = labels[indices[4]];
        s[indices[4]] = labels[indices[5]];
        s[indices[5]] = labels[indices[6]];
        s[indices[6]] = labels[indices[1]];
        return builder.lore(s).build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        // The loot menu opens on every click type; only the edit state below depends on which
        // button was used.
        new PackageLootMenu(pack).openMenu(player);

        // The left-click flag is turned into 1 or 0, so only a left click passes isNonZero.
        if (isNonZero(clickType.isLeftClick() ? 1 : 0)) {
            // Both collections are keyed by the player's UUID, so a repeated left click replaces
            // the mapped package.
            packageManager.getEditPackage().put(player.getUniqueId(), pack);
            "".length();
            packageManager.getEditPackageLoot().add(player.getUniqueId());
            "".length();
        }
    }

    private static void initLabels() {
        // The array has indices[7] = 7 slots, and slots 0 to 6 are decoded from consecutive
        // keyParts pairs (0,1), (2,3) up to (12,13).
        labels = new String[indices[7]];
        labels[indices[0]] = decryptAes(keyParts[indices[0]], keyParts[indices[2]]);
        labels[indices[2]] = xorDecode(keyParts[indices[3]], keyParts[indices[4]]);
        labels[indices[3]] = xorDecode(keyParts[indices[5]], keyParts[indices[6]]);
        labels[indices[4]] = decryptDes(keyParts[indices[1]], keyParts[indices[7]]);
        labels[indices[5]] = xorDecode(keyParts[indices[8]], keyParts[indices[9]]);
        labels[indices[6]] = xorDecode(keyParts[indices[10]], keyParts[indices[11]]);
        labels[indices[1]] = xorDecode(keyParts[indices[12]], keyParts[indices[13]]);
        // With keyParts cleared, a second run of initLabels would throw a NullPointerException, so
        // it runs once per class load.
        keyParts = null;
    }

    // The encoded label data is taken from this class's source file name
    private static void initKeyParts() {
        // Frame 0 of a new exception is this method, so getFileName returns the file name of this
        // class's source.
        String fileName = new Exception().getStackTrace()[indices[0]].getFileName();
        keyParts = fileName.substring(fileName.indexOf("") + indices[2], fileName.lastIndexOf("")).split("");
    }

    private static String decryptDes(String encoded, String key) {
        try {
            // The key text is hashed and the hash is cut to indices[8] = 8 bytes, the key length
            // DES takes.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), indices[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // indices[3] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(indices[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (final Exception ex) {
            // On any failure the stack trace is printed and null is returned, so that label slot
            // stays null.
            ex.printStackTrace();
            return null;
        }
    }

    private static String decryptAes(String encoded, String key) {
        try {
            // The 32-byte SHA-256 hash of the key string is used as the AES key, which makes this
            // AES-256.
            SecretKeySpec secretKeySpec =
                    new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                            .digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(indices[3], secretKeySpec);
            return (new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8));
        } catch (final Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static String xorDecode(String input, String key) {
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
            // The key repeats through s modulo its length; with a 3-character key, input
            // characters 0, 3 and 6 all use key character 0.
            stringBuilder.append((char) (c ^ iter[s % iter.length]));
            "".length();
            ++s;
            i++;
            "".length();
            // The constant works out to 0x45 & ~0x45 = 0, so this return is never taken and the
            // whole input is processed.
            if (((0xBA ^ 0xFF) & ~(0xA5 ^ 0xE0)) != 0) {
                return null;
            }
        }

        return String.valueOf(stringBuilder);
    }

    private static void initIndices() {
        indices = new int[14];
        // Both shifts are by 5, so the value is 32 & ~32 = 0.
        indices[0] = " ".length() << (0x27 ^ 0x22) & ~(" ".length() << (0xA5 ^ 0xA0));
        indices[1] = "   ".length() << " ".length();
        indices[2] = " ".length();
        indices[3] = " ".length() << " ".length();
        indices[4] = "   ".length();
        indices[5] = " ".length() << (" ".length() << " ".length());
        // (0x1F << 2) ^ 0x79 = 124 ^ 121 = 5.
        indices[6] = (0x8d ^ 0x92) << (" ".length() << " ".length()) ^ (0x11 ^ 0x68);
        indices[7] = 0xb6 ^ 0xab ^ (0x86 ^ 0x8b) << " ".length();
        indices[8] = " ".length() << "   ".length();
        // 139 ^ (65 << 1) = 139 ^ 130 = 9.
        indices[9] = 58 + 88 - 93 + 86 ^ (0xc0 ^ 0x81) << " ".length();
        indices[10] = (0xc ^ 9) << " ".length();
        indices[11] = 0x75 ^ 0x7e;
        indices[12] = "   ".length() << (" ".length() << " ".length());
        indices[13] = 119 + 45 - 114 + 93 ^ (0x7c ^ 0x3d) << " ".length();
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }
}
