/*
 * Renders a redstone menu button whose name and two lore lines are decoded once at class load, and
 * whose click reopens the Menu given to the constructor. The static initializer must run
 * initConstants first, because every later step indexes constants. loadEncodedParts then slices
 * the class's source file name into encoded pieces, and initLabels decrypts them into labels
 * before discarding the pieces. getButtonItem only reads labels, so every build shares the same
 * three strings.
 */
package dev.panda.ability.utilities.menu.buttons;

import dev.panda.ability.utilities.menu.Button;
import dev.panda.ability.utilities.menu.Menu;
import dev.panda.item.ItemBuilder;

import java.beans.ConstructorProperties;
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

public class BackButton extends Button {

	@Override
	public ItemStack getButtonItem(final Player player) {
		// constants holds {0, 2, 1, 3, 4, 5, 8}, so the name is labels[0] and the two lore entries
		// are labels[1] then labels[2].
		final ItemBuilder builder = new ItemBuilder(Material.REDSTONE).name(BackButton.labels[BackButton.constants[0]]);
		final String[] lore = new String[BackButton.constants[1]];
		lore[BackButton.constants[0]] = BackButton.labels[BackButton.constants[2]];
		lore[BackButton.constants[2]] = BackButton.labels[BackButton.constants[1]];
		return builder.lore(lore).build();
	}

	@Override
	public void clicked(final Player player, final int slot, final ClickType clickType, final int hotbarButton) {
		Button.playNeutral(player);
		this.back.openMenu(player);
	}

	@ConstructorProperties({"back"})
	public BackButton(final Menu back) {
		this.back = back;
	}

	private final Menu back;
	private static String[] labels;
	private static String[] encodedParts;
	private static int[] constants;

	static {
		initConstants();
		loadEncodedParts();
		initLabels();
	}
	
	private static void initLabels() {
		labels = new String[constants[3]];
		// Pieces pair up as data then key: 0/1 and 4/5 go through DES, 2/3 through the XOR
		// decoder; a failed DES decrypt leaves null in its slot.
		labels[constants[0]] = decryptDes(encodedParts[constants[0]], encodedParts[constants[2]]);
		labels[constants[2]] = decodeXor(encodedParts[constants[1]], encodedParts[constants[3]]);
		labels[constants[1]] = decryptDes(encodedParts[constants[4]], encodedParts[constants[5]]);
		encodedParts = null;
	}

	// The encoded label data is carried in the source file name of this class.
	private static void loadEncodedParts() {
		// Frame 0 is this method, so getFileName gives this class's recorded source file name; the
		// text after the first ä and before the last ü, split on ö, becomes the pieces.
		final String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
		encodedParts = fileName.substring(fileName.indexOf("ä") + constants[2], fileName.lastIndexOf("ü")).split("ö");
	}

	private static String decodeXor(String encoded, final String key) {
		encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		final StringBuilder result = new StringBuilder();
		final char[] keyChars = key.toCharArray();
		int keyIndex = constants[0];
		for (final char c : encoded.toCharArray()) {
			// The key repeats cyclically: with a three-char key, chars 0, 1, 2, 3 use key chars 0,
			// 1, 2, 0.
			result.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
			++keyIndex;
		}
		return String.valueOf(result);
	}

	private static String decryptDes(final String data, final String key) {
		try {
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The 16-byte MD5 of the key is cut to its first 8 bytes, the DES key size; mode
			// constants[1] is 2, Cipher.DECRYPT_MODE.
			final SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(md5.digest(key.getBytes(StandardCharsets.UTF_8)), constants[6]), "DES");
			final Cipher cipher = Cipher.getInstance("DES");
			cipher.init(constants[1], secretKey);
			final byte[] encrypted = cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)));
			return new String(encrypted, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static void initConstants() {
		constants = new int[7];
		// Evaluates to 0: both operands of & reduce to 18, and the right one is XORed with -1,
		// giving 18 & ~18.
		BackButton.constants[0] = (0x45 ^ 0x30 ^ (0x98 ^ 0x87) << (" ".length() << " ".length())) << " ".length() & (((0x96 ^ 0x8F) << "   ".length() ^ 101 + 18 - 8 + 82) << " ".length() ^ -" ".length());
		BackButton.constants[1] = " ".length() << " ".length();
		BackButton.constants[2] = " ".length();
		BackButton.constants[3] = "   ".length();
		BackButton.constants[4] = " ".length() << (" ".length() << " ".length());
		BackButton.constants[5] = 0xBC ^ 0xB9;
		BackButton.constants[6] = " ".length() << "   ".length();
	}
}
