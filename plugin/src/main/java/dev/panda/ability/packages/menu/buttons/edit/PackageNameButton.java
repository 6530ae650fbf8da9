/*
 * Builds a name-tag menu button for one package and, when clicked, puts the clicking player into a
 * rename state for that package. The static block runs initConstants, loadEncodedParts and
 * initStrings in that order, because the decoders read intConstants and initStrings reads
 * encodedParts. All fixed text in the item name, lore and chat messages comes from decodedStrings;
 * only the package's names are added at runtime. The per-player edit state lives in the shared
 * PackageManager, not in the button.
 */
package dev.panda.ability.packages.menu.buttons.edit;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.packages.Package;
import dev.panda.ability.packages.PackageManager;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.chat.ChatUtil;
import dev.panda.item.ItemBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public class PackageNameButton extends Button {

    /**
     * Resolved from the plugin singleton each time a button is constructed, so PandaAbility must
     * be initialised before any button is created.
     */
    private final PackageManager packageManager = PandaAbility.get().getPackageManager();
    /**
     * The package this button shows and edits; every click targets this same instance.
     */
    private final Package pack;

	public PackageNameButton(Package pack) {
		this.pack = pack;
	}

    /**
     * Uses decodedStrings[0] as the name (intConstants[0] is 0) and entries 1 to 7 as lore, with
     * the package's display name appended to the fourth lore line.
     */
    @Override
    public ItemStack getButtonItem(Player player) {
        return new ItemBuilder(Material.NAME_TAG)
                .name(PackageNameButton.decodedStrings[PackageNameButton.intConstants[0]])
                .lore(PackageNameButton.decodedStrings[1], PackageNameButton.decodedStrings[2],
                        PackageNameButton.decodedStrings[3], PackageNameButton.decodedStrings[4] + this.pack.getDisplayName(),
                        PackageNameButton.decodedStrings[5], PackageNameButton.decodedStrings[6],
                        PackageNameButton.decodedStrings[7])
                .build();
    }

    /**
     * Click type, slot and hotbar key are ignored. Any click adds the player's UUID to the
     * manager's edit-name collection and maps it to this package before the messages are sent and
     * the menu closes. The first message wraps pack.getName() between entries 8 and 9.
     */
    @Override
    public void clicked(Player player, int index, ClickType clickType, int hotbarButton) {
        this.packageManager.getEditPackageName().add(player.getUniqueId());
        this.packageManager.getEditPackage().put(player.getUniqueId(), this.pack);
        this.playSuccess(player);
        ChatUtil.message(player, PackageNameButton.decodedStrings[8] + this.pack.getName() + PackageNameButton.decodedStrings[9]);
        ChatUtil.message(player, PackageNameButton.decodedStrings[10]);
        player.closeInventory();
    }
    /**
     * Filled once by initStrings; indices 0 to 10 are read by getButtonItem and clicked.
     */
    private static String[] decodedStrings;
    /**
     * Holds the split payload only from loadEncodedParts until the end of initStrings, which sets
     * it back to null.
     */
    private static String[] encodedParts;
    /**
     * Index table filled by initConstants; here only [0] (0) and [8] (8) are read.
     */
    private static int[] intConstants;

    /**
     * Entries 0 to 9 each come from the pair encodedParts[2i] (ciphertext) and encodedParts[2i+1]
     * (password), with the decoder chosen per entry; entry 10 uses an inline pair instead. A
     * payload with fewer than 20 parts throws ArrayIndexOutOfBoundsException during class
     * initialisation. Because encodedParts is cleared at the end, this can run only once, after
     * loadEncodedParts.
     */
    private static void initStrings() {
        decodedStrings = new String[11];
        decodedStrings[0] = decryptDes(PackageNameButton.encodedParts[0], PackageNameButton.encodedParts[1]);
        decodedStrings[1] = decryptDes(PackageNameButton.encodedParts[2], PackageNameButton.encodedParts[3]);
        decodedStrings[2] = decryptDes(PackageNameButton.encodedParts[4], PackageNameButton.encodedParts[5]);
        decodedStrings[3] = decryptDes(PackageNameButton.encodedParts[6], PackageNameButton.encodedParts[7]);
        decodedStrings[4] = decryptAes(PackageNameButton.encodedParts[8], PackageNameButton.encodedParts[9]);
        decodedStrings[5] = decryptAes(PackageNameButton.encodedParts[10], PackageNameButton.encodedParts[11]);
        decodedStrings[6] = decryptAes(PackageNameButton.encodedParts[12], PackageNameButton.encodedParts[13]);
        decodedStrings[7] = decryptBlowfish(PackageNameButton.encodedParts[14], PackageNameButton.encodedParts[15]);
        decodedStrings[8] = decryptDes(PackageNameButton.encodedParts[16], PackageNameButton.encodedParts[17]);
        decodedStrings[9] = xorDecode(PackageNameButton.encodedParts[18], PackageNameButton.encodedParts[19]);
        decodedStrings[10] = decryptBlowfish("PoCxHpSLCTpq2/spsjkRhTtB+mTk2xo6eLeZPoK996BJ7zqL9A+pGbF4dTW1rAcuk0I3fKbpefx1A4O+pdNH3Q==", "zlCHe");
        PackageNameButton.encodedParts = null;
    }

    // The encoded string parts are carried in the class's source file name attribute.
    private static void loadEncodedParts() {
        // Frame 0 of a fresh exception's stack trace is this method, so getFileName returns the
        // class's recorded source file name. The text between the first ä and the last ü is split
        // on ö. If ü is absent, lastIndexOf gives -1 and substring throws.
        final String payload = new Exception().getStackTrace()[0].getFileName();
        PackageNameButton.encodedParts = payload.substring(payload.indexOf("ä") + 1, payload.lastIndexOf("ü")).split("ö");
    }

    /**
     * Hashes the password with MD5 (16 bytes) and keeps the first 8 bytes as the DES key. It then
     * Base64-decodes the input, decrypts it and reads the result as UTF-8. Any failure, such as
     * bad Base64, a wrong key or bad padding, is printed and yields null.
     */
    private static String decryptDes(final String encoded, final String password) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] digestedKey = Arrays.copyOf(md.digest(password.getBytes(StandardCharsets.UTF_8)), PackageNameButton.intConstants[8]);
            final SecretKey secretKey = new SecretKeySpec(digestedKey, "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Follows the DES flow, but uses the whole 16-byte MD5 digest as a 128-bit Blowfish key.
     * Failures also print and return null.
     */
    private static String decryptBlowfish(final String encoded, final String password) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] digestedKey = md.digest(password.getBytes(StandardCharsets.UTF_8));
            final SecretKey secretKey = new SecretKeySpec(digestedKey, "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-decodes to a UTF-8 string, then XORs each char with key[keyIndex % key length]. With
     * a 3-char key, chars 0 to 3 pair with key chars 0, 1, 2, 0. Empty input gives an empty
     * string. An empty key with non-empty input divides by zero. Unlike the cipher helpers, errors
     * here are not caught.
     */
    private static String xorDecode(final String encoded, final String key) {
        String decoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder result = new StringBuilder();
        int keyIndex = PackageNameButton.intConstants[0];
        final char[] keyChars = key.toCharArray();
        final char[] charArray = decoded.toCharArray();
        final int length = charArray.length;
        int i = PackageNameButton.intConstants[0];
        for (; i < length; ++i) {
            char c = charArray[i];
            c ^= keyChars[keyIndex % keyChars.length];
            result.append(c);
            ++keyIndex;
        }
        return String.valueOf(result);
    }

    /**
     * SHA-256 of the password yields a 32-byte AES key. The rest matches the other cipher helpers,
     * including returning null on any failure.
     */
    private static String decryptAes(final String encoded, final String password) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] digestedKey = md.digest(password.getBytes(StandardCharsets.UTF_8));
            final SecretKey secretKey = new SecretKeySpec(digestedKey, "AES");
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        PackageNameButton.intConstants = new int[20];
        PackageNameButton.intConstants[0] = 0;
        PackageNameButton.intConstants[1] = 7;
        PackageNameButton.intConstants[2] = 1;
        PackageNameButton.intConstants[3] = 2;
        PackageNameButton.intConstants[4] = 3;
        PackageNameButton.intConstants[5] = 4;
        PackageNameButton.intConstants[6] = 5;
        PackageNameButton.intConstants[7] = 6;
        PackageNameButton.intConstants[8] = 8;
        PackageNameButton.intConstants[9] = 9;
        PackageNameButton.intConstants[10] = 10;
        PackageNameButton.intConstants[11] = 11;
        PackageNameButton.intConstants[12] = 12;
        PackageNameButton.intConstants[13] = 13;
        PackageNameButton.intConstants[14] = 14;
        PackageNameButton.intConstants[15] = 15;
        PackageNameButton.intConstants[16] = 16;
        PackageNameButton.intConstants[17] = 17;
        PackageNameButton.intConstants[18] = 18;
        PackageNameButton.intConstants[19] = 19;
    }

    static {
        // An exception in any step aborts class initialisation, so later uses of the class fail
        // with ExceptionInInitializerError or NoClassDefFoundError.
        initConstants();
        loadEncodedParts();
        initStrings();
    }
}
