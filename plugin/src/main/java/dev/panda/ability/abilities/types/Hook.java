/*
 * Implements a fishing-rod ability that pulls a hooked player to the holder. When the holder's
 * hook catches another player, that player is teleported to the holder, the holder gains a short
 * Strength effect, and the ability goes on cooldown. The right-click handler only blocks use while
 * the ability is disabled or cooling down, and tells the player why. The ability name comes from a
 * string decrypted in the static initializer, which runs before any constructor reads it.
 */
package dev.panda.ability.abilities.types;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;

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
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Hook extends Ability {

	private final PandaAbility plugin = PandaAbility.get();

	public Hook() {
		// abilityNames holds a single entry, so this index expression has to evaluate to 0; any
		// other value throws ArrayIndexOutOfBoundsException when the ability is constructed.
		super(abilityNames[(0x71 ^ 0x64 ^ (0x1f ^ 0x1b)) & (261 + 83 - 87 + 32 ^ 121 + 141 - 118 + 87
				& (0x1b ^ 0x12 ^ (0xb ^ 0x3c) ^ -(" ".length())))]);
	}

	@EventHandler
	private void onInteract(PlayerInteractEvent event) {

		final Player player = event.getPlayer();

		// Players not holding this ability's item are ignored entirely.
		if (!isAbility(player.getItemInHand()))
			return;

		// Only right-clicks are checked here, and when the ability is ready nothing happens on
		// this path; the pull itself comes from onFishPlayer.
		if (event.getAction().equals(Action.RIGHT_CLICK_AIR)
				|| event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
			if (!plugin.getAbilityManager().isEnable(getAbility())) {
				event.setCancelled(true);
				plugin.getAbilityManager().disable(player,
						plugin.getAbilityManager().getName(getAbility()));
				return;
			}

			// After cancelling the use, updateInventory resends the inventory so the client view
			// matches the server.
			if (hasCooldown(player)) {
				event.setCancelled(true);
				plugin.getAbilityManager().stillCooldown(player,
						plugin.getAbilityManager().getName(getAbility()), getCooldown(player));
				player.updateInventory();
				return;
			}
	
		}

	}

	@EventHandler
	public void onFishPlayer(PlayerFishEvent event) {

		// Catches that are empty or are not players end here before any other check, so only a
		// hooked player can trigger the ability.
		if (event.getCaught() == null)
			return;

		if (!(event.getCaught() instanceof Player))
			return;

		final Player player = event.getPlayer();

		if (!isAbility(player.getItemInHand()))
			return;

		// The enabled check runs before the cooldown check, so a disabled ability reports being
		// disabled even while it is cooling down.
		if (!plugin.getAbilityManager().isEnable(getAbility())) {
			event.setCancelled(true);
			plugin.getAbilityManager().disable(player,
					plugin.getAbilityManager().getName(getAbility()));
			return;
		}

		if (hasCooldown(player)) {
			event.setCancelled(true);
			plugin.getAbilityManager().stillCooldown(player,
					plugin.getAbilityManager().getName(getAbility()), getCooldown(player));
			player.updateInventory();
			return;
		}

		final Player target = (Player) event.getCaught();
		
		// The caught player is moved to the holder's current location, facing included.
		target.teleport(player.getLocation());
		"".length();

		// Removing first replaces any Strength effect the holder already had, even a stronger or
		// longer one; 120 ticks is six seconds at 20 ticks per second, and amplifier 1 is level
		// II.
		player.removePotionEffect(PotionEffectType.INCREASE_DAMAGE);
		player.addPotionEffect(
				new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 120, " ".length()));
		"".length();

		// The configured cooldown is in seconds and is stored in milliseconds, so 15 s becomes
		// 15000 ms; no item is consumed by this ability.
		setCooldown(player,
				TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));

		plugin.getAbilityManager().cooldownExpired(player,
				plugin.getAbilityManager().getName(getAbility()), getAbility());
		plugin.getAbilityManager().playerMessage(player, getAbility());
		plugin.getAbilityManager().targetMessage(player, target, getAbility());
	}

	private static int[] lootIntConstants;
	private static String[] abilityNames;

	/**
	 * decryptString reads lootIntConstants, so initIntConstants must have run before this method.
	 */
	private static void initAbilityNames() {
		final String[] lootStringArray = new String[1];
		lootStringArray[0] = decryptString("G/eBJPYpavo=", "ItIMR");
		abilityNames = lootStringArray;
	}

	private static void initIntConstants() {
		final int[] lootIntArray = new int[5];
		lootIntArray[0] = 0;
		lootIntArray[1] = 1;
		lootIntArray[2] = 120;
		lootIntArray[3] = 8;
		lootIntArray[4] = 2;
		lootIntConstants = lootIntArray;
	}

	// Decrypts an embedded string with a DES key taken from the MD5 digest of the password.
	private static String decryptString(final String s, final String s2) {
		try {
			// MD5 yields 16 bytes, and copyOf keeps the first lootIntConstants[3] = 8, the key
			// length DES requires.
			final SecretKeySpec key = new SecretKeySpec(
					Arrays.copyOf(
							MessageDigest.getInstance("MD5")
									.digest(s2.getBytes(StandardCharsets.UTF_8)),
							lootIntConstants[3]),
					"DES");
			final Cipher instance = Cipher.getInstance("DES");
			// lootIntConstants[4] is 2, the value of Cipher.DECRYPT_MODE.
			instance.init(lootIntConstants[4], key);
			return new String(instance.doFinal(
					Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception ex) {
			// Any failure, such as bad Base64 or a padding error, prints the trace and yields
			// null, which then becomes the name handed to the constructor.
			ex.printStackTrace();
			return null;
		}
	}

	static {
		// The order matters: initAbilityNames decrypts through decryptString, which indexes
		// lootIntConstants, so calling it first would throw NullPointerException during class
		// initialization.
		initIntConstants();
		initAbilityNames();
	}

}
