/*
 * Implements a right-click ability that gives the player potions. Its display name is recovered
 * when the class loads, from text packed into the source file name recorded for the class. The
 * static block fills the constants table, slices that name into a ciphertext part and a key part,
 * and DES-decrypts the first part into decodedStrings for the constructor to read. Each qualifying
 * click passes the enable, global-cooldown and per-ability cooldown checks in that order, consumes
 * a use or an item, starts the cooldowns, then calls getRefill and sends the messages.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Refill extends Ability {

    private final PandaAbility plugin = PandaAbility.get();

    /*
    ===== String Encryption Stuff =====
     */
    private static String[] decodedStrings;
    /**
     * Lives only between loadEncodedParts and decryptStrings; index 0 is the ciphertext and index
     * 1 the key text.
     */
    private static String[] encodedParts;
    /**
     * Lookup table used in place of literals: 0, 1, the potion data value, the DES key length 8
     * and the cipher mode.
     */
    private static int[] constants;
    /*
    ===================================
     */

    static {
        // Order matters: the other two steps index constants, and decryptStrings reads the parts
        // that loadEncodedParts fills.
        initConstants();
        loadEncodedParts();
        decryptStrings();
    }

    public Refill() {
        // The ability name is the single decrypted string; it is null here if decrypt failed.
        super(decodedStrings[constants[0]]);
    }

	@EventHandler
	private void onInteract(PlayerInteractEvent event) {
		// Ignores interactions whose held item is not this ability's item.
		if (isZero(isAbility(event.getItem()) ? 1 : 0)) return;
		// The first test is true exactly when the action is RIGHT_CLICK_AIR, so only the two
		// right-click actions get through.
		if (!isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR) || isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
			// constants[1] is 1, so every right-click with the item that reaches this point is
			// cancelled.
			event.setCancelled(constants[1] != 0);

			Player player = event.getPlayer();
			if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
				plugin.getAbilityManager().disable(player, getName());
				return;
			}

			if (isNonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
				plugin.getAbilityManager().stillGlobalCooldown(player);
				player.updateInventory();
				return;
			}

			if (isNonZero(hasCooldown(player) ? 1 : 0)) {
				plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
				player.updateInventory();
				return;
			}

			if (isNonZero(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) {
				plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
			} else {
                // Both flags are false because constants[0] is 0.
                PlayerUtil.decrement(player, event.getItem(), constants[0] != 0, constants[0] != 0);
			}

			if (isNonZero(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
				plugin.getGlobalCooldownManager().setGlobalCooldown(player);
			}

			// The configured cooldown is in seconds and is converted to milliseconds, so 60
			// becomes 60000.
			setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
			this.getRefill(player);
			plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
			plugin.getAbilityManager().playerMessage(player, getAbility());
		}
	}

	private void getRefill(Player p) {
		ItemStack[] items = p.getInventory().getContents();
		ItemStack hand = p.getItemInHand();
		// One potion whose data value comes from constants[2]; the same stack object is reused for
		// every insertion below.
		ItemStack refill = new ItemStack(Material.POTION, constants[1], (short) constants[2]);
		// An empty hand gets the potion directly; a hand that holds anything else is left as it
		// is.
		if (isNotNull(hand) && isNonZero(hand.getType().equals(Material.AIR) ? 1 : 0)) {
			p.getInventory().setItemInHand(refill);
		}
		// One refill potion is added per inventory slot
		for (int i = constants[0]; isLessThan(i, items.length); i++) {
			PlayerInventory inventory = p.getInventory();
			inventory.addItem(new ItemStack[]{refill});
			p.updateInventory();
		}
	}












    private static boolean isLessThan(int a, int b) {
        return a < b;
    }

    private static boolean isNotSame(Object a, Object b) {
        return a != b;
    }

    private static boolean isSame(Object a, Object b) {
        return a == b;
    }

    private static boolean isNotNull(Object value) {
        return value != null;
    }

    private static boolean isNonZero(int value) {
        return value != 0;
    }

    private static boolean isZero(int value) {
        return value == 0;
    }

    /*
    ===== String Encryption Stuff =====
     */

    private static void decryptStrings() {
        // A single slot, because constants[1] is 1.
        decodedStrings = new String[constants[1]];

        decodedStrings[constants[0]] = decrypt(encodedParts[constants[0]], encodedParts[constants[1]]);

        // Remove this. We are done with it.
        encodedParts = null;
    }

    private static void loadEncodedParts() {
        // Stack element 0 is this method, so getFileName yields the source file name stored for
        // this class, which carries the packed text.
        String className = new Exception().getStackTrace()[constants[0]].getFileName();

        // This is the beginning index of the encoded strings.
        int firstIndex = className.indexOf("\u00e4") + constants[1];

        // This is the end index of the encoded strings.
        int lastIndex = className.lastIndexOf("\u00fc");

        encodedParts = className.substring(firstIndex, lastIndex).split("\u00f6");
    }

    private static String decrypt(String strToDecrypt, String secret) {
        try {
            // The key is the first 8 bytes of the MD5 digest of the secret, the size a DES key
            // takes.
            SecretKeySpec key = new SecretKeySpec(
                    Arrays.copyOf(
                            MessageDigest.getInstance("MD5").digest(
                                    secret.getBytes(StandardCharsets.UTF_8)
                            ),
                            constants[3]),
                    "DES");
            // "DES" alone uses the provider's default mode and padding, which must match how the
            // ciphertext was produced.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[4], key);
            // The ciphertext is Base64 text, and the decrypted bytes are read as UTF-8.
            return new String(
                    cipher.doFinal(
                            Base64.getDecoder().decode(
                                    strToDecrypt.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as bad Base64, a wrong key or bad padding, ends here with null.
        return null;
    }

    private static void initConstants() {
        constants = new int[5];
        constants[0] = 0;
        constants[1] = 1;
        constants[2] = 16421;
        constants[3] = 8;
        // Cipher.DECRYPT_MODE
        constants[4] = 2;
    }

}
