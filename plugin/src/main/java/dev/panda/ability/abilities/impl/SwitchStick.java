/*
 * Turns a player around when another player hits them while holding this ability's item. On a
 * player-on-player hit, the item must be held, the ability enabled and no global or personal
 * cooldown running. A use is then consumed and the cooldowns are set. The hit player is teleported
 * in place with their yaw turned 180 degrees, and both players get messages. Left-clicks with the
 * item are cancelled and only report cooldowns. The static block reads the ability name from the
 * class's source file name before any instance is built, and the constructor passes it to the
 * superclass.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class SwitchStick extends Ability {

    private final PandaAbility plugin = PandaAbility.get();
    private static String[] names;
    private static String[] encodedParts;

    static {
        // Must run before decodeNames, which reads encodedParts and then sets it to null.
        loadEncodedParts();
        decodeNames();
    }

    public SwitchStick() {
        super(names[0]);
    }

    @EventHandler
    private void onDamage(EntityDamageByEntityEvent event) {
        // Both sides must be players, so projectile hits and mob hits are ignored here.
        if (nonZero(event.getEntity() instanceof Player) && nonZero(event.getDamager() instanceof Player)) {
            Player damaged = (Player) event.getEntity();
            Player damager = (Player) event.getDamager();

            // The damager's held item is checked, since that is who used the ability.
            if (zero(isAbility(damager.getItemInHand()))) return;

            // A disabled ability only messages the damager, and the hit itself still goes through.
            if (zero(plugin.getAbilityManager().isEnable(getAbility()))) {
                plugin.getAbilityManager().disable(damager, getName()); return;
            }

            if (nonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(damager))) {
                plugin.getAbilityManager().stillGlobalCooldown(damager); return;
            }

            if (nonZero(hasCooldown(damager))) {
                plugin.getAbilityManager().stillCooldown(damager, getName(), getCooldown(damager)); return;
            }

            // Use-tracked abilities go through checkUses; otherwise one item is taken from the
            // damager's hand.
            if (nonZero(plugin.getAbilityManager().isUses(getAbility()))) {
                plugin.getUsesManager().checkUses(getAbility(), damager, damager.getItemInHand());
            } else {
                PlayerUtil.decrement(damager, damager.getItemInHand(), false, false);
            }

            if (nonZero(plugin.getGlobalCooldownManager().isGlobalCooldown())) {
                plugin.getGlobalCooldownManager().setGlobalCooldown(damager);
            }

            // The configured cooldown is in seconds, so 15 becomes 15000 ms.
            setCooldown(damager, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));

            // The position stays the same and only the facing changes, so the player spins on the
            // spot; a yaw of 90 becomes 270.
            Location loc = damaged.getLocation();
            loc.setYaw(loc.getYaw() + 180);

            damaged.teleport(loc);

            // Called after setCooldown so the new cooldown is already recorded for this player.
            plugin.getAbilityManager().cooldownExpired(damager, getName(), getAbility());
            plugin.getAbilityManager().playerMessage(damager, getAbility());
            plugin.getAbilityManager().targetMessage(damaged, damager, getAbility());
        }
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if (zero(isAbility(event.getItem()))) return;

        // Only left-clicks are handled, and they are cancelled so the item's normal left-click
        // does nothing.
        if (nonZero(event.getAction().equals(Action.LEFT_CLICK_AIR)) || nonZero(event.getAction().equals(Action.LEFT_CLICK_BLOCK))) {
            event.setCancelled(true);

            Player player = event.getPlayer();

            if (nonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player))) {
                plugin.getAbilityManager().stillGlobalCooldown(player);
                // Resends the inventory so the client's view matches the server after the
                // cancelled click.
                player.updateInventory(); return;
            }

            if (nonZero(hasCooldown(player))) {
                plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                player.updateInventory();
            }
        }
    }

    private static void decodeNames() {
        names = new String[1];
        names[0] = decode(encodedParts[0], encodedParts[1]);
        // Cleared once used, because only the decoded name is kept.
        encodedParts = null;
    }

    // The ability name is stored encoded inside this class's source file name.
    private static void loadEncodedParts() {
        // Frame 0 is this method, so this is the source file name recorded for this class.
        String fileName = new Exception().getStackTrace()[0].getFileName();
        // Keeps the text between the first and last marker characters and splits it on the third
        // marker; decodeNames uses piece 0 as the text and piece 1 as the key.
        encodedParts = fileName.substring(fileName.indexOf("\u00e4") + 1, fileName.lastIndexOf("\u00fc"))
                .split("\u00f6");
    }

    // Base64-decodes the text and XORs it with the repeating key.
    private static String decode(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = 0;
        char[] cs = encoded.toCharArray();
        int length = cs.length;
        int i = 0;
        while (i < length) {
            char c = cs[i];
            // The key repeats: with a two-char key, char index 2 uses key char 0. As an example,
            // 'A' (65) XOR 'a' (97) gives 32.
            builder.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
            i++;
        }
        return String.valueOf(builder);
    }

    private static boolean nonZero(boolean value) {
        return value;
    }

    private static boolean zero(boolean value) {
        return !value;
    }
}
