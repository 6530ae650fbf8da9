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

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Runs configured console commands for a player who right-clicks with the ability item while it is
 * enabled and off cooldown. It first starts the cooldown, then reads a command list from the
 * abilities config under a key built from the ability name. Each command is dispatched as the
 * console, with a placeholder replaced by the player's name. On success the event is not
 * cancelled; when disabled or on cooldown it is.
 */
public class FastPearl extends Ability {

	private final PandaAbility plugin = PandaAbility.get();
	private static String[] stringConstants;
	private static int[] intConstants;

	public FastPearl() {
		// The name comes from the static string table, which the static block fills first.
		super(stringConstants[intConstants[0]]);
	}

	@EventHandler
	public void onInteract(PlayerInteractEvent event) {
		Player player = event.getPlayer();
		if (isZero(isAbility(player.getItemInHand()) ? 1 : 0))
			return;
		// Returns unless the action is RIGHT_CLICK_AIR or RIGHT_CLICK_BLOCK.
		if (notSame(event.getAction(), Action.RIGHT_CLICK_AIR)
				&& !isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK))
			return;
		if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
			event.setCancelled(intConstants[1] != 0);
			plugin.getAbilityManager().disable(player,
					plugin.getAbilityManager().getName(getAbility()));
			return;
		}
		if (isNonZero(hasCooldown(player) ? 1 : 0)) {
			event.setCancelled(intConstants[1] != 0);
			plugin.getAbilityManager().stillCooldown(player,
					plugin.getAbilityManager().getName(getAbility()), getCooldown(player));
			// Resends the inventory after the cancelled use so the client view matches the server.
			player.updateInventory();
			return;
		}
		// Set before the commands run, so their effects cannot start a second use first.
		this.setCooldown(player,
				TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
		// The config key is prefix + ability name + suffix; an absent path gives an empty list,
		// and then no command runs.
		PandaAbility.get().getAbilitiesConfig()
				.getStringList(stringConstants[intConstants[1]] + getAbility()
						+ stringConstants[intConstants[2]])
				.forEach(command -> {
					String playerName = player.getName();
					// Commands run with console permissions, not the player's.
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
							command.replace(stringConstants[intConstants[3]], playerName));
				});
		plugin.getAbilityManager().cooldownExpired(player,
				plugin.getAbilityManager().getName(getAbility()), this.getAbility());
		plugin.getAbilityManager().playerMessage(player, this.getAbility());
	}

	private static boolean isSame(Object o1, Object o2) {
		return o1 == o2;
	}

	private static boolean notSame(Object o1, Object o2) {
		return o1 != o2;
	}

	private static boolean isZero(int n) {
		return n == 0;
	}

	private static boolean isNonZero(int n) {
		return n != 0;
	}

	private static void initInts() {
		intConstants = new int[6];
		intConstants[0] = 0;
		intConstants[1] = 1;
		intConstants[2] = 2;
		intConstants[3] = 3;
		intConstants[4] = 4;
		// Used as the byte length the key digest is cut to in `desDecrypt`.
		intConstants[5] = 33 ^ 41;
	}

	private static void initStrings() {
		// Sized by `intConstants[4]`, which is 4, for indices 0 to 3.
		stringConstants = new String[intConstants[4]];
		stringConstants[intConstants[0]] = desDecrypt("", "");
		stringConstants[intConstants[1]] = desDecrypt("", "");
		stringConstants[intConstants[2]] = xorDecode("", "");
		stringConstants[intConstants[3]] = desDecrypt("", "");
	}

	static {
		initInts();
		initStrings();
	}

	private static String xorDecode(String input, String key) {
		input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
		StringBuilder decoded = new StringBuilder();
		char[] keyArray = key.toCharArray();
		int keyIndex = intConstants[0];
		for (char character : input.toCharArray()) {
			// The key char index wraps through the modulo, so the key repeats over the input.
			decoded.append((char) (character ^ keyArray[keyIndex % keyArray.length]));
			keyIndex++;
		}
		return String.valueOf(decoded);
	}

	private static String desDecrypt(String encodedText, String key) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(
					MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[5]), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			// `intConstants[2]` is 2, matching `Cipher.DECRYPT_MODE`.
			cipher.init(intConstants[2], keySpec);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encodedText.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

}
