/*
 * Implements an ability that scrambles a victim's hotbar. When a player holding the item hits
 * another player, one item is consumed, the ability goes on cooldown, and the victim's nine hotbar
 * slots are rearranged by a fixed permutation. The left-click handler only reports an active
 * cooldown, so the effect itself comes from the damage event. Neither the disabled branch nor the
 * cooldown branch of the damage handler cancels the hit; both only send messages. The ability name
 * is decrypted once in the static initializer.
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
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Mixer extends Ability {

	private final PandaAbility plugin = PandaAbility.get();

	public Mixer() {
		// abilityNames has one entry, so this expression must evaluate to 0, or construction
		// throws ArrayIndexOutOfBoundsException.
		super(abilityNames[(96 + 140 - 139 + 138 ^ 189 + 86 - 150 + 124) & (0x8C ^ 0xBA ^ (0x79 ^ 0x4B))]);
	}

	@EventHandler
	private void onInteract(PlayerInteractEvent event) {

		final Player player = event.getPlayer();

		if (!isAbility(player.getItemInHand()))
			return;

		// Only left-clicks are handled, and only to block and report an active cooldown; unlike
		// the damage handler, there is no enabled check here.
		if (event.getAction().equals(Action.LEFT_CLICK_AIR)
				|| event.getAction().equals(Action.LEFT_CLICK_BLOCK)) {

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
	private void onDamage(EntityDamageByEntityEvent event) {

		// Both victim and attacker must be players; damage from a projectile or a mob is ignored,
		// because the damager is then not a Player.
		if (!(event.getEntity() instanceof Player))
			return;

		if (!(event.getDamager() instanceof Player))
			return;

		Player player = (Player) event.getDamager();
		Player target = (Player) event.getEntity();

		// The held item checked is the attacker's, so hitting with the ability item is what
		// triggers the effect.
		if (!isAbility(player.getItemInHand()))
			return;

		// These branches leave the event uncancelled, so the hit still deals damage while the
		// attacker is told why nothing else happened.
		if (!plugin.getAbilityManager().isEnable(getAbility())) {
			plugin.getAbilityManager().disable(player,
					plugin.getAbilityManager().getName(getAbility()));
			return;
		}

		if (hasCooldown(player)) {
			plugin.getAbilityManager().stillCooldown(player,
					plugin.getAbilityManager().getName(getAbility()), getCooldown(player));
			return;
		}

		// The item is consumed and the cooldown set before the shuffle, with configured seconds
		// turned into milliseconds, so 20 s becomes 20000 ms.
		PlayerUtil.decrement(player, player.getItemInHand(), false, false);
		setCooldown(player,
				TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));

		mixInventory(target);

		plugin.getAbilityManager().cooldownExpired(player,
				plugin.getAbilityManager().getName(getAbility()), getAbility());
		plugin.getAbilityManager().playerMessage(player, getAbility());
		plugin.getAbilityManager().targetMessage(target, player, getAbility());
	}

	// Rearranges the nine hotbar slots in a fixed order.
	private void mixInventory(Player player) {
		// All nine slots are copied into contents before any setItem, because writing in place
		// would overwrite items that still have to be moved.
		Inventory inv = player.getInventory();

		ItemStack[] contents = new ItemStack[9];
		contents[0] = inv.getItem(0);
		contents[1] = inv.getItem(1);
		contents[2] = inv.getItem(2);
		contents[3] = inv.getItem(3);
		contents[4] = inv.getItem(4);
		contents[5] = inv.getItem(5);
		contents[6] = inv.getItem(6);
		contents[7] = inv.getItem(7);
		contents[8] = inv.getItem(8);

		// New slots 0 to 8 take old slots 3, 2, 5, 7, 8, 0, 1, 4 and 6; for example, slot 0's item
		// moves to slot 5. Each old slot is used once, so no item is lost or duplicated, and empty
		// slots move like any other.
		inv.setItem(0, contents[3]);
		inv.setItem(1, contents[2]);
		inv.setItem(2, contents[5]);
		inv.setItem(3, contents[7]);
		inv.setItem(4, contents[8]);
		inv.setItem(5, contents[0]);
		inv.setItem(6, contents[1]);
		inv.setItem(7, contents[4]);
		inv.setItem(8, contents[6]);
		// Resends the inventory so the target's client shows the new order.
		player.updateInventory();
	}

	private static int[] intConstants;
	private static String[] abilityNames;

	private static void initIntConstants() {
		// 0x49 ^ 0x40 is 9, giving entries 0 to 8, each holding its own index.
		final int[] intArray = new int[0x49 ^ 0x40];
		intArray[0] = 0;
		intArray[1] = 1;
		intArray["  ".length()] = "  ".length();
		intArray["   ".length()] = "   ".length();
		intArray[4] = 4;
		intArray[5] = 5;
		intArray[6] = 6;
		intArray[7] = 7;
		intArray[8] = 8;
		intConstants = intArray;
	}

	// Decrypts an embedded string with a DES key taken from the MD5 digest of the password.
	private static String decryptString(final String s, final String s2) {
		try {
			// The index 0xA9 ^ 0xA1 is 8, so the DES key is the first 8 bytes of the 16-byte MD5
			// digest.
			final SecretKeySpec key = new SecretKeySpec(
					Arrays.copyOf(
							MessageDigest.getInstance("MD5")
									.digest(s2.getBytes(StandardCharsets.UTF_8)),
							intConstants[0xA9 ^ 0xA1]),
					"DES");
			final Cipher instance = Cipher.getInstance("DES");
			// intConstants[2] is 2, the value of Cipher.DECRYPT_MODE.
			instance.init(intConstants[2], key);
			return new String(instance.doFinal(
					Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception ex) {
			// Any failure prints the trace and returns null, which then becomes the ability's
			// name.
			ex.printStackTrace();
			return null;
		}
	}

	private static void initAbilityNames() {
		final String[] stringArray = new String[" ".length()];
		stringArray[0] = decryptString(
				"hwXToP4Ekb4=", "gxnDV");
		abilityNames = stringArray;
	}

	static {
		// initIntConstants must run first, since decryptString reads intConstants, which stays
		// null until then.
		initIntConstants();
		initAbilityNames();
	}

}
