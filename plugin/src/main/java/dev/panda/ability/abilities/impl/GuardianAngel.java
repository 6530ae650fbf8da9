/*
 * Implements a one-shot saving ability. A right-click with the item first checks the enable flag
 * and both cooldowns, then consumes a use or one item, starts the cooldowns and arms the player by
 * adding their UUID to guardians. While armed, the first damage event that would leave the player
 * at 5 health or less is cancelled, health is reset to 20 and the player is disarmed. The armed
 * set belongs to this listener instance. The ability name is decoded when the class loads.
 */
package dev.panda.ability.abilities.impl;

import com.google.common.collect.Sets;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class GuardianAngel extends Ability {
	
	private final PandaAbility plugin = PandaAbility.get();
	
	/**
	 * A set, so activating again while already armed leaves a single entry.
	 */
	private final Set<UUID> guardians = Sets.newHashSet();
	
	private static String[] decodedStrings;
	private static String[] encodedParts;
	
	static {
		loadEncodedParts();
		decodeStrings();
	}
	
	public GuardianAngel() {
		super(decodedStrings[0]);
	}
	
	@EventHandler
	private void onInteract(final PlayerInteractEvent event) {
		if (!isAbility(event.getItem())) return;
		if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
		// Every right-click with the item is cancelled, including denied ones.
		event.setCancelled(true);
		final Player player = event.getPlayer();
		if (!plugin.getAbilityManager().isEnable(getAbility())) {
			plugin.getAbilityManager().disable(player, getName());
			return;
		}
		if (plugin.getGlobalCooldownManager().hasGlobalCooldown(player)) {
			plugin.getAbilityManager().stillGlobalCooldown(player);
			player.updateInventory();
			return;
		}
		if (hasCooldown(player)) {
			plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
			player.updateInventory();
			return;
		}
		if (plugin.getAbilityManager().isUses(getAbility())) {
			plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
		} else {
			// Without use counting, the item is passed to PlayerUtil.decrement instead.
			PlayerUtil.decrement(player, event.getItem(), false, false);
		}
		if (plugin.getGlobalCooldownManager().isGlobalCooldown()) {
			plugin.getGlobalCooldownManager().setGlobalCooldown(player);
		}
		setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
		// The player is armed only after every check has passed and the cooldown is set.
		guardians.add(player.getUniqueId());
		plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
		plugin.getAbilityManager().playerMessage(player, getAbility());
	}
	
	@EventHandler
	private void onDamage(final EntityDamageEvent event) {
		if (event.getEntity() instanceof Player && guardians.contains(event.getEntity().getUniqueId())) {
			Player player = (Player) event.getEntity();
			// Health here is read before this hit's damage lands, so the damage is taken off first;
			// a save cancels the hit.
			if (player.getHealth() - event.getFinalDamage() <= 5.0) {
				// For example, health 12 and final damage 8 leave 4, which is 5 or less, so the
				// hit is cancelled. Damage 6 leaves 6, so the hit lands and the player stays
				// armed.
				event.setCancelled(true);
				useGuardian(player);
			}
		}
	}
	
	private void useGuardian(final Player player) {
		// Health is set to a fixed 20.0, whatever the damage was.
		player.setHealth(20.0);
		player.playSound(player.getLocation(), Sound.DRINK, 1.0f, 1.0f);
		// Removing the UUID limits each activation to one save.
		guardians.remove(player.getUniqueId());
	}
	
	private static void decodeStrings() {
		decodedStrings = new String[1];
		decodedStrings[0] = decrypt(encodedParts[0], encodedParts[1]);
		encodedParts = null;
	}
	
	// The encoded strings are stored in the class's source file attribute
	private static void loadEncodedParts() {
		String fileName = new Exception().getStackTrace()[0].getFileName();
		encodedParts = fileName.substring(fileName.indexOf("\u00e4") + 1, fileName.lastIndexOf("\u00fc"))
				.split("\u00f6");
	}
	
	private static String decrypt(String data, String key) {
		// Base64-decodes the data, then XORs each character with the key character at index modulo
		// key length. With a 3-character key, character 4 uses keyChars[1]. There is no catch
		// here, so a failure escapes the static block as a class initialisation error.
		data = new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		StringBuilder builder = new StringBuilder();
		char[] keyChars = key.toCharArray();
		int index = 0;
		for (char c : data.toCharArray()) {
			builder.append((char) (c ^ keyChars[index % keyChars.length]));
			index++;
		}
		return String.valueOf(builder);
	}
	
}
