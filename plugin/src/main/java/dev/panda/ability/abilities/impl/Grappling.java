/*
 * Implements a grappling-hook ability on a fishing-rod-style item. The right-click handler only
 * blocks a use, reporting why, when the ability is disabled or a global or item cooldown is
 * running; it never starts a cooldown. The fish-event handler does the work. When the hook fails
 * or sticks in the ground and counts as attached, it launches the player toward it, makes the item
 * unbreakable, counts a use and starts both cooldowns. The ability name handed to the base class
 * is produced once, when the class loads.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

public class Grappling extends Ability {
	
	private final PandaAbility plugin = PandaAbility.get();
	private static String[] decodedStrings;
	private static String[] encodedParts;
	
	static {
		loadEncodedParts();
		decodeStrings();
	}
	
	public Grappling() {
		// If decrypt failed, this entry is null and is passed on unchanged.
		super(decodedStrings[0]);
	}
	
	@EventHandler
	private void onInteract(final PlayerInteractEvent event) {
		if (!isAbility(event.getItem())) return;
		if (!event.getAction().equals(Action.RIGHT_CLICK_AIR) && !event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) return;
		final Player player = event.getPlayer();
		if (!plugin.getAbilityManager().isEnable(getAbility())) {
			event.setCancelled(true);
			plugin.getAbilityManager().disable(player, getName());
			return;
		}
		if (plugin.getGlobalCooldownManager().hasGlobalCooldown(player)) {
			event.setCancelled(true);
			plugin.getAbilityManager().stillGlobalCooldown(player);
			player.updateInventory();
			return;
		}
		// This is the last check, so no return is needed; the rod still casts and the cooldown
		// only starts in onGrappling.
		if (hasCooldown(player)) {
			event.setCancelled(true);
			plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
			player.updateInventory();
		}
	}
	
	
	@EventHandler
	public void onGrappling(PlayerFishEvent event) {
		final Player player = event.getPlayer();
		// The held item is checked, not an event item, since PlayerFishEvent does not carry one.
		final ItemStack item = player.getItemInHand();
		if (!isAbility(item)) return;
		if (event.getState() == PlayerFishEvent.State.FAILED_ATTEMPT || event.getState() == PlayerFishEvent.State.IN_GROUND) {
			final Location location = event.getHook().getLocation();
			// A non-air block one above the hook also lets the pull happen.
			final Location above = new Location(location.getWorld(), location.getX(), location.getY() + 1, location.getZ());
			location.getBlock().getLocation().setY(location.getBlock().getLocation().getY() - 1.0);
			final Location start = player.getLocation();
			final int xPlayer = start.getBlockX();
			final int zPlayer = start.getBlockZ();
			final Location end = event.getHook().getLocation();
			final int xHook = end.getBlockX();
			final int zHook = end.getBlockZ();
			end.subtract(0.0, 1.0, 0.0);
			// Both the x and z block coordinates must differ from the player's. For example,
			// player at block x=10,z=10 and hook at x=10,z=15 gives false because x matches.
			final boolean grounded = xPlayer != xHook && zPlayer != zHook && end.getBlock().getType() != Material.AIR && end.getBlock().getType() != Material.STATIONARY_WATER;
			if (grounded || above.getBlock().getType() != Material.AIR || event.getState() == PlayerFishEvent.State.IN_GROUND) {
				// Distance is measured to the point one block below the hook, and end is raised
				// back before the direction is taken.
				double distance = end.distance(start);
				double y = end.getY();
				end.setY(y + 1.0);
				// Pull the player towards the hook, faster the farther away it is
				Vector vel = end.toVector().subtract(start.toVector()).normalize().multiply(distance / 4.5);
				// For example, a distance of 9 gives speed 9 / 4.5 = 2.0 along the unit direction.
				player.setVelocity(vel);
				final ItemMeta meta = item.getItemMeta();
				meta.spigot().setUnbreakable(true);
				item.setItemMeta(meta);
				// When uses are not counted, nothing is consumed, unlike GuardianAngel.
				if (plugin.getAbilityManager().isUses(getAbility())) {
					plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
				}
				if (plugin.getGlobalCooldownManager().isGlobalCooldown()) {
					plugin.getGlobalCooldownManager().setGlobalCooldown(player);
				}
				long cooldown = plugin.getAbilityManager().getCooldown(getAbility());
				// The configured cooldown is in seconds, so 15 becomes 15000 ms.
				setCooldown(player, TimeUnit.SECONDS.toMillis(cooldown));
				plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
        		plugin.getAbilityManager().playerMessage(player, getAbility());
			}
		}
	}
	
	private static void decodeStrings() {
		decodedStrings = new String[1];
		// Part 0 is the ciphertext and part 1 the key; at least two parts are required.
		decodedStrings[0] = decrypt(encodedParts[0], encodedParts[1]);
		encodedParts = null;
	}
	
	// The encoded strings are stored in the class's source file attribute
	private static void loadEncodedParts() {
		// Element 0 of the trace is this method, so the name is this class's recorded source file
		// name.
		String fileName = new Exception().getStackTrace()[0].getFileName();
		// Takes the text between the first ä and the last ü, then splits it on ö; if either marker
		// is missing, substring throws during class initialisation.
		encodedParts = fileName.substring(fileName.indexOf("\u00e4") + 1, fileName.lastIndexOf("\u00fc")).split("\u00f6");
	}
	
	private static String decrypt(String data, String key) {
		try {
			// The DES key is the first 8 bytes of the MD5 digest of the UTF-8 key, and the data is
			// Base64 text.
			SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5")
					.digest(key.getBytes(StandardCharsets.UTF_8)), 8), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			return new String(cipher.doFinal(Base64.getDecoder()
					.decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure is printed and yields null instead of an exception.
			e.printStackTrace();
			return null;
		}
	}
	
}
