/*
 * Provides the edit-menu button that lets a player change a package's icon by clicking with an
 * item on the cursor. The button itself is an item frame named and described by six labels. The
 * static block decrypts those labels once per class load, using DES, Blowfish and AES over parts
 * cut from the source file name. A click copies the cursor item's material and durability into the
 * package through the PackageManager, then plays the success feedback.
 */
package dev.panda.ability.packages.menu.buttons.edit;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.packages.Package;
import dev.panda.ability.packages.PackageManager;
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

public class PackageIconButton extends Button {

    private final Package pack;
    /**
     * All icon changes go through this manager rather than by setting fields on pack directly.
     */
    private final PackageManager packageManager = PandaAbility.get().getPackageManager();

    private static String[] labels;
    private static String[] encodedParts;
    private static int[] constants;

    static {
        // initConstants must come first, because loadParts and initStrings index through
        // constants, and initStrings consumes the parts loadParts produces.
        initConstants();
        loadParts();
        initStrings();
    }

    public PackageIconButton(Package pack) {
        this.pack = pack;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        return new ItemBuilder(Material.ITEM_FRAME)
                .name(labels[constants[0]])
                .lore(labels[constants[2]], labels[constants[3]], labels[constants[4]], labels[constants[5]], labels[constants[1]])
                .build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        // The current icon is rebuilt from the package so that the cursor item can be compared
        // against it.
        final ItemStack icon = new ItemBuilder(pack.getMaterial())
                .data(pack.getData())
                .build();

        // The change applies only when the cursor holds something that is not AIR and is not
        // similar to the current icon. isZero on the AIR flag and the negated isNonZero on the
        // similarity flag express those two tests. Example: a plain stack of the package's own
        // material and data is similar, so nothing changes.
        if (isNotNull(player.getItemOnCursor()) && isZero(player.getItemOnCursor().getType().equals(Material.AIR) ? 1 : 0) && !isNonZero(player.getItemOnCursor().isSimilar(icon) ? 1 : 0)) {
            packageManager.setMaterial(pack, player.getItemOnCursor().getType());
            // getDurability supplies the data value, matching the data() call used when the icon
            // is built.
            packageManager.setData(pack, player.getItemOnCursor().getDurability());
            playSuccess(player);
        }
    }

    private static void initStrings() {
        // constants[6] is 6, one slot per label. Ciphertext/key part pairs are 0/1 DES, 2/3
        // Blowfish, 4/5 and 6/7 AES, and 8/9 and 10/11 DES, with constants[7] to [11] equal to 7
        // to 11. Twelve parts are therefore needed.
        labels = new String[constants[6]];
        labels[constants[0]] = decryptDes(encodedParts[constants[0]], encodedParts[constants[2]]);
        labels[constants[2]] = decryptBlowfish(encodedParts[constants[3]], encodedParts[constants[4]]);
        labels[constants[3]] = decryptAes(encodedParts[constants[5]], encodedParts[constants[1]]);
        labels[constants[4]] = decryptAes(encodedParts[constants[6]], encodedParts[constants[7]]);
        labels[constants[5]] = decryptDes(encodedParts[constants[8]], encodedParts[constants[9]]);
        labels[constants[1]] = decryptDes(encodedParts[constants[10]], encodedParts[constants[11]]);
        encodedParts = null;
    }

    // The encoded string table is carried in the class's source file name.
    private static void loadParts() {
        // Frame 0 is loadParts itself; the parts lie between the first ä and the last ü and are
        // split on ö, and a missing marker fails class loading.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[2], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptAes(String encoded, String key) {
        try {
            // The SHA-256 digest of the key gives a 256-bit AES key, and constants[3] is 2,
            // Cipher.DECRYPT_MODE. On any error the trace is printed and null is returned.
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

    private static String decryptDes(String encoded, String key) {
        try {
            // MD5 yields 16 bytes; constants[8] is 8, so only the first 8 become the key, the
            // length DES requires.
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String decryptBlowfish(String encoded, String key) {
        try {
            // Blowfish accepts the full 16-byte MD5 digest as its key, so no truncation happens
            // here.
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("MD5")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        constants = new int[12];
        // The left side is 16 ^ 5 = 21 and the right side is 21 ^ -1, its complement, so
        // constants[0] is 0.
        constants[0] = (" ".length() << (" ".length() << (" ".length() << " ".length())) ^ (0x68 ^ 0x6D))
                & ((0xE3 ^ 0xA0) << " ".length() ^ 37 + 100 - 114 + 124 ^ -" ".length());
        // This evaluates to 5 (191 ^ 186); constants[7] below likewise comes to 7 from 86 ^ 81.
        constants[1] = 47 + 119 - 97 + 122 ^ (0x64 ^ 0x39) << " ".length();
        constants[2] = " ".length();
        constants[3] = " ".length() << " ".length();
        constants[4] = "   ".length();
        constants[5] = " ".length() << (" ".length() << " ".length());
        constants[6] = "   ".length() << " ".length();
        constants[7] = (0x1F ^ 0x34) << " ".length() ^ (0x4D ^ 0x1C);
        constants[8] = " ".length() << "   ".length();
        constants[9] = 0xB5 ^ 0xBC;
        constants[10] = (0xAE ^ 0xAB) << " ".length();
        constants[11] = 4 ^ 0xF;
    }

    /**
     * Used only on the cursor item, before its type is read.
     */
    private static boolean isNotNull(Object value) {
        return value != null;
    }

    private static boolean isNonZero(int value) {
        return value != 0;
    }

    private static boolean isZero(int value) {
        return value == 0;
    }
}
