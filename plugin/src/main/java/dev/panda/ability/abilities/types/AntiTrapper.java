package dev.panda.ability.abilities.types;

import com.google.common.collect.Maps;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.chat.ChatUtil;
import dev.panda.utilities.CooldownUtil;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Turns a held item into a three-hit ability against other players. Each melee hit by a holder who
 * is off cooldown counts toward the victim in `hits`. On the third hit the ability uses up one
 * item, gives the victim a 15-second named cooldown through CooldownUtil, starts the attacker's
 * cooldown and clears the count. Three more handlers cancel block breaking, block placing and
 * right-clicks on configured block types for any player holding a CooldownUtil cooldown under one
 * of the stored keys, and send configured messages with the time left. The static block fills
 * `intConstants` before `stringConstants`, because the string setup and the decrypt helpers index
 * into `intConstants`.
 */
public class AntiTrapper extends Ability {
    /**
     * Small integers used as array indices, flags and counts across the class;
     * `initStringConstants` sizes and indexes its array from these, so they must exist first.
     */
    private static int[] intConstants;
    /**
     * Holds the ability name, CooldownUtil keys, config path pieces and message placeholders; its
     * length is `intConstants[19]`.
     */
    private static String[] stringConstants;

	private final PandaAbility plugin;

	/**
	 * Hit counts keyed by the victim's UUID, not the attacker's, so hits from different holders on
	 * one victim add up together; an entry is removed only when it reaches the trigger count.
	 */
	private Map<UUID, Integer> hits;

	static {
		// Order matters: `initStringConstants` and the decrypt helpers it calls all read
		// `intConstants`.
		initIntConstants();
		initStringConstants();
	}

	public AntiTrapper() {
		// The ability name comes from the static string table, which the static block has filled
		// by the time any instance is built.
		super(stringConstants[intConstants[0]]);

		this.plugin = PandaAbility.get();
		this.hits = Maps.newHashMap();
	}

	@EventHandler
	private void onBlockBreak(BlockBreakEvent event) {
		final Player player = event.getPlayer();

		// Only players holding the cooldown under `stringConstants[intConstants[5]]` are affected;
		// everyone else breaks blocks normally.
		if (isNonZero(CooldownUtil.hasCooldown(stringConstants[intConstants[5]], player) ? 1 : intConstants[0])) {
			event.setCancelled(intConstants[1] != 0);

			// The config key is prefix + ability name + suffix; each configured line is sent with
			// its placeholder replaced by the remaining time that CooldownUtil reports under
			// another key.
			PandaAbility.get().getAbilitiesConfig().getStringList(String.valueOf(new StringBuilder().append(stringConstants[intConstants[6]]).append(getAbility()).append(stringConstants[intConstants[7]]))).forEach(s -> {
				String string = CooldownUtil.getCooldown(stringConstants[intConstants[15]], player);
				player.sendMessage(ChatUtil.translate(s.replace(stringConstants[intConstants[16]], string)));
			});
		}
	}

	// Decrypts a Base64 string with DES, keyed by a truncated digest of the secret
	private static String decryptDes(String input, String secret) {
		try {
			// The digest is truncated to `intConstants[8]` bytes, since a DES key spec takes a
			// fixed 8-byte key.
			SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), intConstants[8]), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			// `intConstants[3]` is `"  ".length()`, that is 2, which matches
			// `Cipher.DECRYPT_MODE`.
			cipher.init(intConstants[3], secretKeySpec);

			return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure prints the trace and falls through to return null, which leaves that
			// slot of the string table null.
			e.printStackTrace();
		}
		return null;
	}

	private static boolean intNotEquals(int n, int n2) {
		return n != n2;
	}

	@EventHandler
	private void onDamage(EntityDamageByEntityEvent event) {
		// Both sides must be players, so projectile hits and hits on mobs are never counted.
		if (isNonZero(event.getEntity() instanceof Player ? 1 : intConstants[0]) && isNonZero(event.getDamager() instanceof Player ? 1 : intConstants[0])) {
			Player player = (Player) event.getDamager();
			Player entity = (Player) event.getEntity();

            // The attacker must be holding the ability item at the moment of the hit.
            if (isZero(isAbility(player.getItemInHand()) ? 1 : intConstants[0])) {
				return;
			}

            // A disabled ability only sends the disable notice and neither counts nor triggers.
            if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : intConstants[0])) {
				plugin.getAbilityManager().disable(player, plugin.getAbilityManager().getName(getAbility()));
				return;
			}

            // While the attacker is on cooldown the hit is reported and not counted.
            if (isNonZero(hasCooldown(player) ? 1 : intConstants[0])) {
				plugin.getAbilityManager().stillCooldown(player, plugin.getAbilityManager().getName(getAbility()), getCooldown(player));
				return;
			}

            // Seeds a new victim's entry so the increment below has a value to unbox; `get` on a
            // missing key would return null and fail.
            if (isZero(getHits().containsKey(entity.getUniqueId()) ? 1 : intConstants[0])) {
				getHits().put(entity.getUniqueId(), intConstants[0]);
			}

			// Each qualifying hit adds `intConstants[1]`, which is 1.
			getHits().put(entity.getUniqueId(), getHits().get(entity.getUniqueId()) + intConstants[1]);

			// Only the hit that makes the count exactly `intConstants[2]`, which is 3, goes on;
			// for example hits one and two return here and the third triggers.
			if (intNotEquals(getHits().get(entity.getUniqueId()), intConstants[2])) {
				return;
			}

			// Uses up one of the held item when the ability fires.
			PlayerUtil.decrement(player, player.getItemInHand(), false, false);
			// The victim's cooldown is stored under `stringConstants[intConstants[1]]` and lasts
			// 15 seconds.
			CooldownUtil.setCooldown(stringConstants[intConstants[1]], entity, TimeUnit.SECONDS.toMillis(15));

			// The attacker's cooldown is the configured number of seconds converted to
			// milliseconds.
			setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
			// Clears the victim's count so the next use starts from zero.
			getHits().remove(entity.getUniqueId());

			plugin.getAbilityManager().cooldownExpired(player, plugin.getAbilityManager().getName(getAbility()), getAbility());
			plugin.getAbilityManager().playerMessage(player, getAbility());
			plugin.getAbilityManager().targetMessage(entity, player, getAbility());
		}
	}

	private static boolean isNonZero(int n) {
		return n != 0;
	}

	@EventHandler
	private void onBlockInteract(PlayerInteractEvent event) {
		final Player player = event.getPlayer();

		// Right-clicks are restricted only for players holding the cooldown under
		// `stringConstants[intConstants[8]]`.
		if (isNonZero(CooldownUtil.hasCooldown(stringConstants[intConstants[8]], player) ? 1 : intConstants[0])) {
			final Block clickedBlock = event.getClickedBlock();

			PandaAbility.get().getAbilitiesConfig().getStringList(String.valueOf(new StringBuilder().append(stringConstants[intConstants[9]]).append(getAbility()).append(stringConstants[intConstants[10]]))).forEach(s -> {
				// `Material.valueOf` throws IllegalArgumentException for a config entry that is
				// not a material name.
				final Material material = Material.valueOf(s);

				// The action check comes first, so `&&` reaches `clickedBlock.getType()` only on
				// RIGHT_CLICK_BLOCK, when a block is present.
				if (isNonZero(event.getAction().equals(Action.RIGHT_CLICK_BLOCK) ? 1 : intConstants[0]) && isNonZero(clickedBlock.getType().equals(material) ? 1 : intConstants[0])) {
					// Cancels and messages once for every list entry that matches, so a material
					// listed twice sends the messages twice.
					event.setCancelled(intConstants[1] != 0);

					PandaAbility.get().getAbilitiesConfig().getStringList(String.valueOf(new StringBuilder().append(stringConstants[intConstants[11]]).append(getAbility()).append(stringConstants[intConstants[12]]))).forEach(s2 -> {
						String string = CooldownUtil.getCooldown(stringConstants[intConstants[13]], player);

						player.sendMessage(ChatUtil.translate(s2.replace(stringConstants[intConstants[14]], string)));
					});
				}
			});
		}
	}

	private static boolean isLessThan(int n, int n2) {
		return n < n2;
	}

	private static void initStringConstants() {
        // Sized by `intConstants[19]`; the assignments below fill indices 0 through 18.
        stringConstants = new String[intConstants[19]];
        stringConstants[intConstants[0]] = decryptDes("", "");
        stringConstants[intConstants[1]] = decryptBase64Cipher("", "");
        stringConstants[intConstants[3]] = decryptDes("", "");
        stringConstants[intConstants[2]] = xorDecode("", "");
        stringConstants[intConstants[4]] = decryptDes("", "");
        stringConstants[intConstants[5]] = decryptBase64Cipher("", "");
        stringConstants[intConstants[6]] = decryptBase64Cipher("", "");
        stringConstants[intConstants[7]] = decryptDes("", "");
        stringConstants[intConstants[8]] = xorDecode("", "");
        stringConstants[intConstants[9]] = xorDecode("", "");
        stringConstants[intConstants[10]] = decryptDes("", "");
        stringConstants[intConstants[11]] = xorDecode("", "");
        stringConstants[intConstants[12]] = decryptDes("", "");
        stringConstants[intConstants[13]] = decryptBase64Cipher("", "");
        stringConstants[intConstants[14]] = xorDecode("", "");
        stringConstants[intConstants[15]] = decryptDes("", "");
        stringConstants[intConstants[16]] = xorDecode("", "");
        stringConstants[intConstants[17]] = decryptDes("", "");
        stringConstants[intConstants[18]] = xorDecode("", "");
    }

	/**
	 * Returns the live map, not a copy, so callers share the counts with the damage handler.
	 */
	public Map<UUID, Integer> getHits() {
		return hits;
	}

    // Decodes Base64, then XORs each character with the repeating key
    private static String xorDecode(String input, String key) {
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder output = new StringBuilder();
        int i = intConstants[0];
        char[] charArray;
        // `i` walks the key and `i2` walks the input; they advance together, and the key repeats
        // through the modulo.
        for (int length = (charArray = input.toCharArray()).length, i2 = intConstants[0]; isLessThan(i2, length); ++i2) {
            output.append((char) (charArray[i2] ^ key.toCharArray()[i++ % key.toCharArray().length]));
        }
        return String.valueOf(output);
    }

	/**
	 * Swapping the map drops every count held in the old one.
	 */
	public void setHits(Map<UUID, Integer> hits) {
		this.hits = hits;
	}

	@EventHandler
	private void onBlockPlace(BlockPlaceEvent event) {
		final Player player = event.getPlayer();

		// Block placing is blocked for players holding the cooldown under
		// `stringConstants[intConstants[3]]`.
		if (isNonZero(CooldownUtil.hasCooldown(stringConstants[intConstants[3]], player) ? 1 : intConstants[0])) {
			event.setCancelled(intConstants[1] != 0);

			PandaAbility.get().getAbilitiesConfig().getStringList(String.valueOf(new StringBuilder().append(stringConstants[intConstants[2]]).append(getAbility()).append(stringConstants[intConstants[4]]))).forEach(s -> {
				String string = CooldownUtil.getCooldown(stringConstants[intConstants[17]], player);

				player.sendMessage(ChatUtil.translate(s.replace(stringConstants[intConstants[18]], string)));
			});
		}
	}

	public PandaAbility getPlugin() {
		return plugin;
	}

    private static void initIntConstants() {
        // Values 1, 3 and 2 at indices 1, 2 and 3 are the lengths of the space strings; the rest
        // are computed at class load.
        intConstants = new int[20];
        intConstants[0] = (114 + 58 - 28 + 58 ^ 108 + 131 - 54 + 13) & (0x7B ^ 0x36 ^ (0x35 ^ 0x74) ^ -" ".length());
        intConstants[1] = " ".length();
        intConstants[2] = "   ".length();
        intConstants[3] = "  ".length();
        intConstants[4] = 51 + 70 - 39 + 103 ^ 112 + 186 - 253 + 144;
        intConstants[5] = 0x9A ^ 0xAD ^ (0xA3 ^ 0x91);
        intConstants[6] = 0x76 ^ 0x70;
        intConstants[7] = 0x5C ^ 0x5B;
        intConstants[8] = 0xBC ^ 0xB4;
        intConstants[9] = 0x28 ^ 0x21;
        intConstants[10] = 0x97 ^ 0x9D;
        intConstants[11] = 0x92 ^ 0x99;
        intConstants[12] = 0x9E ^ 0x92;
        intConstants[13] = 5 ^ 0x56 ^ (0x2E ^ 0x70);
        intConstants[14] = 66 + 133 - 103 + 51 ^ 47 + 131 - 119 + 98;
        intConstants[15] = 0x52 ^ 0x5D;
        intConstants[16] = 0x52 ^ 0x42;
        intConstants[17] = 3 ^ 0x1B ^ (0x24 ^ 0x2D);
        intConstants[18] = 0xB4 ^ 0xA6;
        intConstants[19] = 149 + 101 - 105 + 70 ^ 61 + 139 - 112 + 108;
    }

	@EventHandler
	private void onInteract(PlayerInteractEvent event) {
		final Player player = event.getPlayer();
        if (isZero(isAbility(player.getItemInHand()) ? 1 : intConstants[0])) {
			return;
		}
        // Either kind of left-click while on cooldown is cancelled; `!isZero` here tests the same
        // thing as `isNonZero`.
        if ((!isZero(event.getAction().equals(Action.LEFT_CLICK_AIR) ? 1 : intConstants[0]) || isNonZero(event.getAction().equals(Action.LEFT_CLICK_BLOCK) ? 1 : intConstants[0])) && isNonZero(hasCooldown(player) ? 1 : intConstants[0])) {
			event.setCancelled(intConstants[1] != 0);

			plugin.getAbilityManager().stillCooldown(player, plugin.getAbilityManager().getName(getAbility()), getCooldown(player));
			// Resends the inventory so the client drops its view of the cancelled action.
			player.updateInventory();
		}
	}

	// Decrypts a Base64 string with a cipher keyed by the full digest of the key
	private static String decryptBase64Cipher(String input, String key) {
		try {
			// Unlike `decryptDes`, the whole digest is used as the key, with no truncation.
			SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(intConstants[3], secretKeySpec);
			return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Together with `isNonZero`, this turns the `? 1 : intConstants[0]` ternaries back into
     * booleans.
     */
    private static boolean isZero(int n) {
        if (n == 0) {
            return true;
        }
        return false;
    }
}
