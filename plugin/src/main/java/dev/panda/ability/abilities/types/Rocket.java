/*
 * Turns a right-click with the ability item into an upward launch. onInteract checks the item, the
 * action, whether the ability is enabled and the per-player cooldown. It then consumes one item,
 * starts the ability cooldown plus a 10-second CooldownUtil entry, and sets the player's velocity.
 * onFallDamage separately cancels fall damage for players that CooldownUtil reports under a key
 * from the same decrypted table. The static block fills intConstants before stringConstants
 * because decrypt and the table size read intConstants, and the constructor needs the table filled
 * to pass the ability name to Ability.
 */
package dev.panda.ability.abilities.types;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.CooldownUtil;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.util.Vector;

public class Rocket extends Ability {
    private final PandaAbility plugin = PandaAbility.get();
    /**
     * Holds small indices and the cipher mode; after initIntConstants the values are 0, 1, 2 and
     * 3.
     */
    private static int[] intConstants;
    /**
     * Decrypted names: index 0 goes to the Ability constructor, index 1 keys the CooldownUtil
     * entry set on launch, and index 2 keys the fall-damage check.
     */
    private static String[] stringConstants;

    static {
        initIntConstants();
        initStringConstants();
    }
    private static boolean isZero(final int n) {
        return n == 0;
    }
    
    private static void initIntConstants() {
        intConstants = new int[4];
        // Both parenthesised parts XOR to 0x49 and the second is then XORed with -1, giving 0x49 &
        // ~0x49, which is 0.
        intConstants[0] = (0xCA ^ 0xBA ^ (0x98 ^ 0xA1)) & (0x13 ^ 0x7A ^ (0x9E ^ 0xBE) ^ -" ".length());
        intConstants[1] = " ".length();
        intConstants[2] = "  ".length();
        intConstants[3] = "   ".length();
    }

    @EventHandler
    private void onInteract(final PlayerInteractEvent playerInteractEvent) {
        final Player player = playerInteractEvent.getPlayer();
        if (isZero(this.isAbility(player.getItemInHand()) ? 1 : 0))
            return;
        // True only for RIGHT_CLICK_AIR or RIGHT_CLICK_BLOCK; left clicks and physical actions
        // fall through with the event untouched.
        if (!isNotSame(playerInteractEvent.getAction(), Action.RIGHT_CLICK_AIR) || isSame(playerInteractEvent.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            // Cancelled before the enable and cooldown checks, so a right-click with the item
            // never does its normal use, even when the ability is refused.
            playerInteractEvent.setCancelled(intConstants[1] != 0);
            if (isZero(this.plugin.getAbilityManager()
					.isEnable(this.getAbility()) ? 1 : 0)) {
				this.plugin.getAbilityManager()
						.disable(player,
								this.plugin.getAbilityManager()
										.getName(this.getAbility()));
				return;
			}

			if (isNonZero(this.hasCooldown(player)
					? 1
					: 0)) {
				this.plugin.getAbilityManager()
						.stillCooldown(player,
								this.plugin.getAbilityManager()
										.getName(this.getAbility()),
								this.getCooldown(player));
				player.updateInventory();
				return;
			}

			// The item is consumed and the cooldown started only after both checks pass; the
			// config cooldown is in seconds, so 30 becomes 30000 ms.
			PlayerUtil.decrement(player, player.getItemInHand(), false, false);
			this.setCooldown(player,
					TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager()
							.getCooldown(this.getAbility())));
			CooldownUtil.setCooldown(stringConstants[intConstants[1]],
					player, TimeUnit.SECONDS.toMillis(10L));
			// Replaces the current velocity outright with a y of 2, so any horizontal motion the
			// player had is dropped.
			player.setVelocity(new Vector(0.00d, 2.00d, 0.00d));
			this.plugin.getAbilityManager()
					.cooldownExpired(player,
							this.plugin.getAbilityManager()
									.getName(this.getAbility()),
							this.getAbility());
			this.plugin.getAbilityManager()
					.playerMessage(player, this.getAbility());
        }
    }
    
    // Decodes a Base64 Blowfish-encrypted string using an MD5 hash of the given key.
    private static String decrypt(final String encoded, final String key) {
        try {
            final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            // intConstants[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            // On any failure the table entry becomes null, so a failed name reaches the Ability
            // constructor as null.
            return null;
        }
    }
    
    private static boolean isSame(final Object first, final Object second) {
        return first == second;
    }
    
    public Rocket() {
        super(stringConstants[intConstants[0]]);
    }
    
    private static boolean isNotSame(final Object first, final Object second) {
        return first != second;
    }
    
    private static boolean isNonZero(final int n) {
        return n != 0;
    }

    @EventHandler
    public void onFallDamage(final EntityDamageEvent entityDamageEvent) {
        if (isNonZero(entityDamageEvent.getEntity() instanceof Player ? 1 : 0)) {
            final Player player = (Player)entityDamageEvent.getEntity();
            // Only fall damage is cancelled; damage from other causes still reaches the player
            // while the CooldownUtil entry exists.
            if (isNonZero(entityDamageEvent.getCause().equals(EntityDamageEvent.DamageCause.FALL) ? 1 : 0) && isNonZero(CooldownUtil.hasCooldown(stringConstants[intConstants[2]], player) ? 1 : 0)) {
                entityDamageEvent.setCancelled(intConstants[1] != 0);
            }
        }
    }
    
    private static void initStringConstants() {
        // Sized 3 by intConstants[3]; this has to run after initIntConstants, otherwise every
        // intConstants read here would hit a null array.
        stringConstants = new String[intConstants[3]];
        stringConstants[intConstants[0]] = decrypt("xa5uRVg/lsM=", "NyNNp");
        stringConstants[intConstants[1]] = decrypt("c4VKLjQDp5Z8nPJwIz+CNg==", "jYVOC");
        stringConstants[intConstants[2]] = decrypt("/F+jYr/+BZqQIXtK8KeCWg==", "haldj");
    }
}
