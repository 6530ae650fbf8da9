/*
 * Renders a dye button (INK_SACK with data value 1) named by a single label decrypted at class
 * load, and closes the clicking player's inventory. The static initializer fills constants, reads
 * encoded pieces from this class's source file name, then decrypts labels[0] from pieces 0 and 1
 * before dropping the pieces.
 */
package dev.panda.ability.utilities.menu.buttons;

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

public class CloseButton extends Button {

	@Override
	public ItemStack getButtonItem(final Player player) {
		// constants holds {1, 0, 8, 2}, so this applies data(1) and the name labels[0].
		return new ItemBuilder(Material.INK_SACK).data(CloseButton.constants[0]).name(CloseButton.labels[CloseButton.constants[1]]).build();
	}

	@Override
	public void clicked(final Player player, final int slot, final ClickType clickType, final int hotbarButton) {
		Button.playNeutral(player);
		player.closeInventory();
	}
	private static String[] labels;
	private static String[] encodedParts;
	private static int[] constants;

	static {
		initConstants();
		loadEncodedParts();
		initLabels();
	}
	
	private static void initLabels() {
		labels = new String[constants[0]];
		labels[constants[1]] = decryptDes(encodedParts[constants[1]], encodedParts[constants[0]]);
		encodedParts = null;
	}

	// The encoded label data is carried in the source file name of this class.
	private static void loadEncodedParts() {
		final String fileName = new Exception().getStackTrace()[constants[1]].getFileName();
		// Frame 0 is this method; the text after the first ä and before the last ü, split on ö,
		// gives the pieces.
		encodedParts = fileName.substring(fileName.indexOf("ä") + constants[0], fileName.lastIndexOf("ü")).split("ö");
	}

	private static String decryptDes(final String data, final String key) {
		try {
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The MD5 digest is truncated to 8 bytes for DES, and mode constants[3], 2, is
			// Cipher.DECRYPT_MODE; any failure prints the trace and yields a null label.
			final SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(md5.digest(key.getBytes(StandardCharsets.UTF_8)), constants[2]), "DES");
			final Cipher cipher = Cipher.getInstance("DES");
			cipher.init(constants[3], secretKey);
			final byte[] encrypted = cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)));
			return new String(encrypted, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static void initConstants() {
		constants = new int[4];
		CloseButton.constants[0] = " ".length();
		// Both operands of & reduce to 87, the right one XORed with -1, so 87 & ~87 gives 0.
		CloseButton.constants[1] = ((0xCE ^ 0xB5) << " ".length() ^ 102 + 31 - 67 + 95) & ((0x98 ^ 0xA9) << (" ".length() << " ".length()) ^ 117 + 71 - 167 + 126 ^ -" ".length());
		CloseButton.constants[2] = " ".length() << "   ".length();
		CloseButton.constants[3] = " ".length() << " ".length();
	}
}
