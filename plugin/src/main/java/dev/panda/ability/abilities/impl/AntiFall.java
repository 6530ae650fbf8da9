/*
 * Handles right-clicks with the AntiFall item. The click is cancelled and checked against
 * enablement, the global cooldown and the player's own cooldown. A use is then consumed or the
 * item decremented, and both cooldowns are set. A separate 10-second CooldownUtil entry under
 * FALL_PROTECTION is the only state onFallDamage reads.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.CooldownUtil;
import dev.panda.utilities.PlayerUtil;

import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Right-click ability item that keeps its user from taking fall damage for ten seconds.
 */
public class AntiFall extends Ability {

    private static final String FALL_PROTECTION = "AntiFall";

    private final PandaAbility plugin = PandaAbility.get();

    public AntiFall() {
        super("AntiFall");
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if (!isAbility(event.getItem())) {
            return;
        }

        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // Cancelled before the checks, so refused clicks also skip the item's normal
            // right-click use.
            event.setCancelled(true);

            Player player = event.getPlayer();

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
                // With uses enabled the held item is checked for uses; otherwise one item is
                // removed from the stack.
                plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
            } else {
                PlayerUtil.decrement(player, event.getItem(), false, false);
            }

            if (plugin.getGlobalCooldownManager().isGlobalCooldown()) {
                plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            }

            // The configured cooldown is in seconds, e.g. 30 becomes 30000 ms.
            setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
            // Kept under its own key, separate from the ability cooldown set just above.
            CooldownUtil.setCooldown(FALL_PROTECTION, player, TimeUnit.SECONDS.toMillis(10));

            plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
            plugin.getAbilityManager().playerMessage(player, getAbility());
        }
    }

    @EventHandler
    public void onFallDamage(EntityDamageEvent event) {
        // Any player's fall damage is checked, not only damage to players holding the item.
        // Protection lasts 10 seconds from activation, whatever the player holds later.
        if (event.getEntity() instanceof Player && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            if (CooldownUtil.hasCooldown(FALL_PROTECTION, (Player) event.getEntity())) {
                event.setCancelled(true);
            }
        }
    }
}
