/*
 * Builds a diamond menu button that shows a package's prize amount and changes it through the
 * shared PackageManager according to the click type. A right click adds 1, a creative-action click
 * resets the amount to 1, and a left click subtracts 1 but will not go below 1. The static block
 * fills intConstants first, then loads the payload and decodes it into decodedStrings. Those
 * strings supply the item name and the nine lore lines.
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
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public class PackagePrizeAmountButton extends Button {
	/**
	 * The package whose prize amount this button displays and edits.
	 */
	private final Package pack;
	/**
	 * Looked up from the plugin singleton at construction, so the plugin must be initialised
	 * before buttons exist.
	 */
	private final PackageManager packageManager = PandaAbility.get().getPackageManager();

	public PackagePrizeAmountButton(Package pack) {
		this.pack = pack;
	}

    /**
     * Name is entry 0 and lore is entries 1 to 9. The current prize amount is appended to the
     * fourth lore line, so each render shows the value at that moment.
     */
    @Override
    public ItemStack getButtonItem(Player player) {
        return new ItemBuilder(Material.DIAMOND)
                .name(PackagePrizeAmountButton.decodedStrings[PackagePrizeAmountButton.intConstants[0]])
                .lore(PackagePrizeAmountButton.decodedStrings[1], PackagePrizeAmountButton.decodedStrings[2],
                        PackagePrizeAmountButton.decodedStrings[3], PackagePrizeAmountButton.decodedStrings[4] + this.pack.getPrizeAmount(),
                        PackagePrizeAmountButton.decodedStrings[5], PackagePrizeAmountButton.decodedStrings[6],
                        PackagePrizeAmountButton.decodedStrings[7], PackagePrizeAmountButton.decodedStrings[8],
                        PackagePrizeAmountButton.decodedStrings[9])
                .build();
    }

    /**
     * The three checks are separate ifs rather than else-ifs, so each runs whenever its ClickType
     * predicate is true. intConstants[2] is 1 and is the step or reset value in every branch. Slot
     * and hotbar key are ignored.
     */
    @Override
    public void clicked(Player player, int index, ClickType clickType, int hotbarButton) {
        // Adds 1 with no upper limit checked here; an amount of 5 becomes 6.
        if (clickType.isRightClick()) {
            this.packageManager.setPrizeAmount(this.pack, this.pack.getPrizeAmount() + PackagePrizeAmountButton.intConstants[2]);
            this.playSuccess(player);
        }
        // Sets the amount to 1 whatever its current value, and plays the neutral sound rather than
        // success.
        if (clickType.isCreativeAction()) {
            this.packageManager.setPrizeAmount(this.pack, PackagePrizeAmountButton.intConstants[2]);
            this.playNeutral(player);
        }
        if (clickType.isLeftClick()) {
            // Lower limit for left clicks: 3 becomes 2, 2 becomes 1, and at 1 or below the fail
            // sound plays and the method returns with no change.
            if (this.pack.getPrizeAmount() <= PackagePrizeAmountButton.intConstants[2]) {
                this.playFail(player);
                return;
            }
            this.packageManager.setPrizeAmount(this.pack, this.pack.getPrizeAmount() - PackagePrizeAmountButton.intConstants[2]);
            this.playSuccess(player);
        }
    }
    /**
     * Filled once by initStrings with 10 entries, all read by getButtonItem.
     */
    private static String[] decodedStrings;
    /**
     * Non-null only between loadEncodedParts and the end of initStrings.
     */
    private static String[] encodedParts;
    /**
     * Index table from initConstants; only [0] (0), [2] (1) and [9] (8) are read.
     */
    private static int[] intConstants;

    /**
     * Entry i for i from 0 to 9 comes from encodedParts[2i] and encodedParts[2i+1], so the payload
     * must split into at least 20 parts. Clearing encodedParts afterwards means this runs exactly
     * once, after loadEncodedParts. A decoder that returns null leaves that slot null.
     */
    private static void initStrings() {
        decodedStrings = new String[10];
        decodedStrings[0] = xorDecode(PackagePrizeAmountButton.encodedParts[0], PackagePrizeAmountButton.encodedParts[1]);
        decodedStrings[1] = decryptBlowfish(PackagePrizeAmountButton.encodedParts[2], PackagePrizeAmountButton.encodedParts[3]);
        decodedStrings[2] = xorDecode(PackagePrizeAmountButton.encodedParts[4], PackagePrizeAmountButton.encodedParts[5]);
        decodedStrings[3] = decryptAes(PackagePrizeAmountButton.encodedParts[6], PackagePrizeAmountButton.encodedParts[7]);
        decodedStrings[4] = decryptDes(PackagePrizeAmountButton.encodedParts[8], PackagePrizeAmountButton.encodedParts[9]);
        decodedStrings[5] = decryptDes(PackagePrizeAmountButton.encodedParts[10], PackagePrizeAmountButton.encodedParts[11]);
        decodedStrings[6] = decryptBlowfish(PackagePrizeAmountButton.encodedParts[12], PackagePrizeAmountButton.encodedParts[13]);
        decodedStrings[7] = decryptAes(PackagePrizeAmountButton.encodedParts[14], PackagePrizeAmountButton.encodedParts[15]);
        decodedStrings[8] = decryptBlowfish(PackagePrizeAmountButton.encodedParts[16], PackagePrizeAmountButton.encodedParts[17]);
        decodedStrings[9] = decryptAes(PackagePrizeAmountButton.encodedParts[18], PackagePrizeAmountButton.encodedParts[19]);
        PackagePrizeAmountButton.encodedParts = null;
    }

    // The encoded string parts are carried in the class's source file name attribute.
    private static void loadEncodedParts() {
        // Frame 0 is this method, so the file name is this class's recorded source file name. The
        // parts are the text between the first ä and the last ü, split on ö.
        final String payload = new Exception().getStackTrace()[0].getFileName();
        PackagePrizeAmountButton.encodedParts = payload.substring(payload.indexOf("ä") + 1, payload.lastIndexOf("ü")).split("ö");
    }

    /**
     * The MD5 digest is cut to intConstants[9] = 8 bytes to form the DES key. Any decode or
     * decrypt failure is printed and returns null.
     */
    private static String decryptDes(final String encoded, final String password) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] digestedKey = Arrays.copyOf(md.digest(password.getBytes(StandardCharsets.UTF_8)), PackagePrizeAmountButton.intConstants[9]);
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
     * Each decoded char is XORed with the key char at the same position modulo key length. A
     * 2-char key alternates key chars 0, 1, 0, 1. An empty key with non-empty input throws
     * ArithmeticException, which is not caught here.
     */
    private static String xorDecode(final String encoded, final String key) {
        String decoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder result = new StringBuilder();
        int keyIndex = PackagePrizeAmountButton.intConstants[0];
        final char[] keyChars = key.toCharArray();
        final char[] charArray = decoded.toCharArray();
        final int length = charArray.length;
        int i = PackagePrizeAmountButton.intConstants[0];
        for (; i < length; ++i) {
            char c = charArray[i];
            c ^= keyChars[keyIndex % keyChars.length];
            result.append(c);
            ++keyIndex;
        }
        return String.valueOf(result);
    }

    /**
     * A SHA-256 digest gives a 32-byte AES key. Failures print and return null.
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

    /**
     * The full 16-byte MD5 digest is the Blowfish key. Failures print and return null.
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
     * Must run before the other static steps because the decoders and getButtonItem index into
     * this array.
     */
    private static void initConstants() {
        PackagePrizeAmountButton.intConstants = new int[20];
        PackagePrizeAmountButton.intConstants[0] = 0;
        PackagePrizeAmountButton.intConstants[1] = 9;
        PackagePrizeAmountButton.intConstants[2] = 1;
        PackagePrizeAmountButton.intConstants[3] = 2;
        PackagePrizeAmountButton.intConstants[4] = 3;
        PackagePrizeAmountButton.intConstants[5] = 4;
        PackagePrizeAmountButton.intConstants[6] = 5;
        PackagePrizeAmountButton.intConstants[7] = 6;
        PackagePrizeAmountButton.intConstants[8] = 7;
        PackagePrizeAmountButton.intConstants[9] = 8;
        PackagePrizeAmountButton.intConstants[10] = 10;
        PackagePrizeAmountButton.intConstants[11] = 11;
        PackagePrizeAmountButton.intConstants[12] = 12;
        PackagePrizeAmountButton.intConstants[13] = 13;
        PackagePrizeAmountButton.intConstants[14] = 14;
        PackagePrizeAmountButton.intConstants[15] = 15;
        PackagePrizeAmountButton.intConstants[16] = 16;
        PackagePrizeAmountButton.intConstants[17] = 17;
        PackagePrizeAmountButton.intConstants[18] = 18;
        PackagePrizeAmountButton.intConstants[19] = 19;
    }

    static {
        // Order matters: constants, then payload, then decoding. Any exception here leaves the
        // class unusable.
        initConstants();
        loadEncodedParts();
        initStrings();
    }
}
