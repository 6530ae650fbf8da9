/*
 * Implements a bow-based teleport ability. Arrows fired by a player holding the ability item are
 * tagged with metadata keyed by the ability name. Right-clicking with the item checks the enabled
 * state and cooldown, then fires such an arrow and starts the cooldown. When a tagged arrow hits a
 * player, the shooter is later teleported to that player. The static block must fill the integer
 * table before the string table, because string setup indexes into it.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.metadata.FixedMetadataValue;

public class BowTeleport extends Ability {
    /**
     * Holds 0 and 1, used throughout both as array indexes and as false/true when compared with
     * zero.
     */
    private static int[] intConstants;
    private static String[] stringConstants;
    private final PandaAbility plugin;

	static {
		initIntConstants();
		initStringConstants();
	}

	public BowTeleport() {
		// The ability name comes from the decoded string table, so the static initializer must
		// have run first.
		super(stringConstants[intConstants[0]]);

		this.plugin = PandaAbility.get();
	}

	@EventHandler
	public void onLaunch(ProjectileLaunchEvent event) {
		if (isNonZero(event.getEntity().getShooter() instanceof Player ? 1 : intConstants[0])) {
			Player player = (Player) event.getEntity().getShooter();

			if (isNonZero(isAbility(player.getItemInHand()) ? 1 : intConstants[0])) {
				// The stored value is true, but onDamage only checks whether the metadata key is
				// present.
				event.getEntity().setMetadata(getAbility(), new FixedMetadataValue(plugin, intConstants[1] != 0));
			}
		}
	}

	private static boolean isNonZero(int n) {
		return n != 0;
	}

	@EventHandler
	public void onInteract(PlayerInteractEvent event) {
		Player player = event.getPlayer();

		if (isZero(isAbility(player.getItemInHand()) ? 1 : intConstants[0])) {
			return;
		}

        // Passes on a right-click into the air or on a block; other actions fall through and do
        // nothing.
        if (!isZero(event.getAction().equals(Action.RIGHT_CLICK_AIR) ? 1 : intConstants[0]) || isNonZero(event.getAction().equals(Action.RIGHT_CLICK_BLOCK) ? 1 : intConstants[0])) {
            // A disabled ability cancels the click and notifies the player without firing or
            // touching the cooldown.
            if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : intConstants[0])) {
				event.setCancelled(intConstants[1] != 0);
				plugin.getAbilityManager().disable(player, plugin.getAbilityManager().getName(getAbility()));
				return;
			}

            if (isNonZero(hasCooldown(player) ? 1 : intConstants[0])) {
				event.setCancelled(intConstants[1] != 0);
				plugin.getAbilityManager().stillCooldown(player, plugin.getAbilityManager().getName(getAbility()), getCooldown(player));
				player.updateInventory();
				return;
			}


			// A player-launched projectile raises ProjectileLaunchEvent, so onLaunch can tag this
			// arrow while the item is still held.
			Arrow arrow = player.launchProjectile(Arrow.class);
			arrow.setFallDistance(100F);

			// The manager's cooldown is in seconds and is stored in milliseconds, e.g. 15 becomes
			// 15000.
			setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
			plugin.getAbilityManager().cooldownExpired(player, plugin.getAbilityManager().getName(getAbility()), getAbility());
			plugin.getAbilityManager().playerMessage(player, getAbility());
		}
	}

    private static void initIntConstants() {
        intConstants = new int[2];
        // Both XOR terms are equal, so this evaluates to 0.
        intConstants[0] = (0xB9 ^ 0xA8) & ~(0xB5 ^ 0xA4);
        intConstants[1] = " ".length();
    }

	private static boolean isLessThan(int n, int n2) {
		return n < n2;
	}
    // Decodes Base64, then XORs each character with the repeating key
    private static String xorDecode(String input, String key) {
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder output = new StringBuilder();
        int i = intConstants[0];
        char[] charArray;
        // The key position wraps with modulo, so a key shorter than the text repeats from its
        // start.
        for (int length = (charArray = input.toCharArray()).length, i2 = intConstants[0]; isLessThan(i2, length); ++i2) {
            output.append((char)(charArray[i2] ^ key.toCharArray()[i++ % key.toCharArray().length]));
        }
        return String.valueOf(output);
    }

    private static void initStringConstants() {
        stringConstants = new String[intConstants[1]];
        stringConstants[intConstants[0]] = xorDecode("", "");
    }

	@EventHandler
	public void onDamage(EntityDamageByEntityEvent event) {
		if (isNonZero(event.getEntity() instanceof Player ? 1 : intConstants[0]) && isNonZero(event.getDamager() instanceof Projectile ? 1 : intConstants[0])) {
			final Player player = (Player) event.getEntity();
			final Projectile projectile = (Projectile) event.getDamager();

			if (isNonZero(projectile instanceof Arrow ? 1 : intConstants[0]) && isNonZero(projectile.hasMetadata(getAbility()) ? 1 : intConstants[0])) {
				// The cast relies on onLaunch tagging only arrows whose shooter is a player.
				final Player shooter = (Player) projectile.getShooter();

				// The target's location is read when the delayed task runs, not at the moment of
				// the hit.
				PandaAbility.get().getTaskManager().runLaterAsync(() -> shooter.teleport(player.getLocation().clone()), 60L);

				plugin.getAbilityManager().targetMessage(player, shooter, getAbility());
			}
		}
	}

    private static boolean isZero(int n) {
        if (n == 0) {
            return true;
        }
        return false;
    }


}
