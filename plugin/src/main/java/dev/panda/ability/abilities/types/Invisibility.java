/*
 * Implements a consumable invisibility ability. Right-clicking with the item uses up one from the
 * stack, puts the ability on cooldown and grants Invisibility for two minutes. Every right-click
 * with the item is cancelled up front, whether or not the ability then fires. When the ability is
 * disabled or cooling down, the player gets a message instead. The name passed to the superclass
 * is decrypted in the static initializer before any instance exists.
 */
package dev.panda.ability.abilities.types;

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

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Invisibility extends Ability {

	private final PandaAbility plugin = PandaAbility.get();

	public Invisibility() {
		// abilityNames has exactly one entry, filled during class initialization.
		super(abilityNames[0]);
	}

	@EventHandler
	private void onInteract(PlayerInteractEvent event) {

		final Player player = event.getPlayer();

		if (!isAbility(player.getItemInHand())) {
			return;
		}
		// isSameRef compares by identity, which works here because Action values are enum
		// constants.
		if (isSameRef(event.getAction(), Action.RIGHT_CLICK_AIR)
				|| isSameRef(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {

			// Cancelling before the checks means the item's normal right-click behaviour never
			// happens, even when the ability is disabled or on cooldown.
			event.setCancelled(true);

			if (!plugin.getAbilityManager().isEnable(getAbility())) {
				plugin.getAbilityManager().disable(player,
						plugin.getAbilityManager().getName(getAbility()));
				return;
			}

			if (hasCooldown(player)) {
				plugin.getAbilityManager().stillCooldown(player,
						plugin.getAbilityManager().getName(getAbility()), getCooldown(player));
				player.updateInventory();
				return;
			}

			// One item is used up from the held stack before the cooldown and effect are applied.
			PlayerUtil.decrement(player, player.getItemInHand(), false, false);

			setCooldown(player, TimeUnit.SECONDS
					.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
			// Removing the old effect first resets its duration: 2400 ticks is 120 seconds at 20
			// ticks per second, with amplifier 1.
			player.removePotionEffect(PotionEffectType.INVISIBILITY);
			player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 2400,
					" ".length()));
			"".length();

			plugin.getAbilityManager().cooldownExpired(player,
					plugin.getAbilityManager().getName(getAbility()), getAbility());
			plugin.getAbilityManager().playerMessage(player, getAbility());
		}
	}

	private static int[] intConstants;
	private static String[] abilityNames;

	private static void initAbilityNames() {
		// The length comes from a one-character string, so the array holds exactly one name.
		final String[] stringArray = new String[" ".length()];
		stringArray[0] = decryptString(
				"9kVyIiAoCRUU8cIb/yA6iA==", "QqcAC");
		abilityNames = stringArray;
	}

	private static void initIntConstants() {
		final int[] intArray = new int[5];
		intArray[0] = 0;
		intArray[1] = 1;
		intArray[2] = 2400;
		intArray[3] = 8;
		intArray[4] = "  ".length();
		intConstants = intArray;
	}

	private static boolean isSameRef(final Object o, final Object obj) {
		return o == obj;
	}

	// Decrypts an embedded string with a DES key taken from the MD5 digest of the password.
	private static String decryptString(final String s, final String s2) {
		try {
			final SecretKeySpec key = new SecretKeySpec(
					Arrays.copyOf(
							MessageDigest.getInstance("MD5")
									.digest(s2.getBytes(StandardCharsets.UTF_8)),
							intConstants[3]),
					"DES");
			final Cipher instance = Cipher.getInstance("DES");
			// The index 0xA9 ^ 0xAD is 4, whose entry is "  ".length() = 2, Cipher.DECRYPT_MODE;
			// the key is the first 8 of MD5's 16 bytes.
			instance.init(intConstants[0xA9 ^ 0xAD], key);
			return new String(instance.doFinal(
					Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception ex) {
			// On failure, null is returned and becomes the name given to the superclass.
			ex.printStackTrace();
			return null;
		}
	}

	static {
		// intConstants must be filled before initAbilityNames calls decryptString, which reads
		// entries 3 and 4.
		initIntConstants();
		initAbilityNames();
	}

}
