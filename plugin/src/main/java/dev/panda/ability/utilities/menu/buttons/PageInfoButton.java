/*
 * Renders a nether star showing the paginated menu's current page against its page count; clicks
 * on it are cancelled and it defines no click action. Three labels are decrypted once at class
 * load from pieces sliced out of this class's source file name: pieces 0/1 and 4/5 through DES,
 * 2/3 through Blowfish. initConstants must run before the other steps, which all index constants,
 * and the pieces are dropped once labels are set.
 */
package dev.panda.ability.utilities.menu.buttons;

import dev.panda.ability.utilities.menu.Button;
import dev.panda.ability.utilities.menu.pagination.PaginatedMenu;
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

public class PageInfoButton extends Button {

	@Override
	public ItemStack getButtonItem(final Player player) {
		final ItemBuilder builder = new ItemBuilder(Material.NETHER_STAR).name(PageInfoButton.labels[PageInfoButton.constants[0]]);
		final String[] lore = new String[PageInfoButton.constants[1]];
		// The single lore line joins labels[1], the page, labels[2] and the page count; for page 2
		// of 5 that is labels[1] + "2" + labels[2] + "5".
		lore[PageInfoButton.constants[0]] = String.valueOf(new StringBuilder().append(PageInfoButton.labels[PageInfoButton.constants[1]]).append(this.paginatedMenu.getPage()).append(PageInfoButton.labels[PageInfoButton.constants[2]]).append(this.paginatedMenu.getPages(player)));
		return builder.lore(lore).build();
	}

	@Override
	public boolean shouldCancel(final Player player, final int slot, final ClickType clickType) {
		// constants[1] is 1, so this always returns true.
		return PageInfoButton.constants[1] != 0;
	}

	@ConstructorProperties({"paginatedMenu"})
	public PageInfoButton(final PaginatedMenu paginatedMenu) {
		this.paginatedMenu = paginatedMenu;
	}
	private final PaginatedMenu paginatedMenu;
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
		labels[constants[0]] = decryptDes(encodedParts[constants[0]], encodedParts[constants[1]]);
		labels[constants[1]] = decryptBlowfish(encodedParts[constants[2]], encodedParts[constants[3]]);
		labels[constants[2]] = decryptDes(encodedParts[constants[4]], encodedParts[constants[5]]);
		encodedParts = null;
	}

	// The encoded label data is carried in the source file name of this class.
	private static void loadEncodedParts() {
		final String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
		// Frame 0 is this method; the text after the first ä and before the last ü, split on ö,
		// yields the pieces.
		encodedParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
	}

	private static String decryptDes(final String data, final String key) {
		try {
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			// DES uses the first 8 bytes of the key's MD5 digest; mode constants[2], 2, is
			// Cipher.DECRYPT_MODE.
			final SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(md5.digest(key.getBytes(StandardCharsets.UTF_8)), constants[6]), "DES");
			final Cipher cipher = Cipher.getInstance("DES");
			cipher.init(constants[2], secretKey);
			final byte[] encrypted = cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)));
			return new String(encrypted, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static String decryptBlowfish(final String data, final String key) {
		try {
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Unlike decryptDes, the full 16-byte MD5 digest serves as the Blowfish key.
			final SecretKeySpec secretKey = new SecretKeySpec(md5.digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
			final Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(constants[2], secretKey);
			final byte[] encrypted = cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)));
			return new String(encrypted, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			// A failed decrypt prints the trace and leaves a null label.
			ex.printStackTrace();
			return null;
		}
	}

	private static void initConstants() {
		constants = new int[7];
		// Evaluates to 0: each operand of & reduces to 62, the right one XORed with -1, so 62 &
		// ~62.
		PageInfoButton.constants[0] = (138 + 75 - 163 + 101 ^ (0xA5 ^ 0xB4) << "   ".length()) << " ".length() & ((64 + 45 - -25 + 11 ^ (0xF1 ^ 0xB6) << " ".length()) << " ".length() ^ -" ".length());
		PageInfoButton.constants[1] = " ".length();
		PageInfoButton.constants[2] = " ".length() << " ".length();
		PageInfoButton.constants[3] = "   ".length();
		PageInfoButton.constants[4] = " ".length() << (" ".length() << " ".length());
		// 3 ^ 6 is 5, shifted left by 2 gives 20, and 0x31 ^ 0x20 is 17, so 20 ^ 17 gives 5.
		PageInfoButton.constants[5] = (3 ^ 6) << (" ".length() << " ".length()) ^ (0x31 ^ 0x20);
		PageInfoButton.constants[6] = " ".length() << "   ".length();
	}
}
