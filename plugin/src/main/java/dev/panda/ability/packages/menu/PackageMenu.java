/*
 * Builds a chest menu listing every package the shared PackageManager holds, one PackageButton per
 * slot, with an inventory size scaled from the manager's special size. The title comes from a
 * one-entry string table that the static block fills once per class load. That block derives an
 * index table, cuts encoded parts out of the source file name, then AES-decrypts the title from
 * them.
 */
package dev.panda.ability.packages.menu;

import com.google.common.collect.Maps;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.packages.PackageManager;
import dev.panda.ability.packages.menu.buttons.PackageButton;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.ability.utilities.menu.Menu;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class PackageMenu extends Menu {

    private final PackageManager packageManager = PandaAbility.get().getPackageManager();

    private static String[] strings;
    private static String[] encodedParts;
    private static int[] constants;

    static {
        // Order matters here: loadParts and initStrings index through constants, and initStrings
        // reads encodedParts, so each step needs the one before it.
        initConstants();
        loadParts();
        initStrings();
    }

    @Override
    public String getTitle(Player player) {
        // constants[0] evaluates to 0 (90 & ~90), so this is the single decrypted title, which is
        // null if decryption failed.
        return strings[constants[0]];
    }

    @Override
    public int getSize() {
        // constants[1] works out to 9 (158 ^ 151), so a special size of 3 gives 27 slots.
        return packageManager.getSpecialSize() * constants[1];
    }

    @Override
    public Map<Integer, Button> getButtons(Player player) {
        Map<Integer, Button> buttons = Maps.newHashMap();

        // Starts at 0 and gives package i slot i, in list order, reading the list as it stands at
        // each call.
        for (int i = constants[0]; PackageMenu.lessThan(i, packageManager.getPackages().size()); i++) {
            buttons.put(i, new PackageButton(packageManager.getPackages().get(i)));
        }

        return buttons;
    }

    private static void initStrings() {
        strings = new String[constants[2]];
        // Part 0 is the ciphertext and part 1 (constants[2]) its key; the parts array is then
        // dropped because nothing reads it again.
        strings[constants[0]] = decryptAes(encodedParts[constants[0]], encodedParts[constants[2]]);
        encodedParts = null;
    }

    // The encoded string table is carried in the class's source file name.
    private static void loadParts() {
        // Frame 0 is this method itself, so getFileName reports this class's source file. The text
        // between the first ä (skipped by adding 1) and the last ü is split on ö. If either marker
        // is absent the substring call throws and class loading fails.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[2], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptAes(String encoded, String key) {
        try {
            // The key is the 32-byte SHA-256 digest of the UTF-8 key text; constants[3] is 2, the
            // value of Cipher.DECRYPT_MODE. Any failure prints the trace and yields null instead
            // of throwing.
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

    private static void initConstants() {
        constants = new int[4];
        constants[0] = (0x31 ^ 0x1C) << " ".length() & ~((0x8E ^ 0xA3) << " ".length());
        constants[1] = (0x78 ^ 0x37) << " ".length() ^ 30 + 108 - 30 + 43;
        constants[2] = " ".length();
        constants[3] = " ".length() << " ".length();
    }

    private static boolean lessThan(int x, int y) {
        return x < y;
    }
}
