/*
 * Swaps around the hotbar of a player who is hit by someone holding this ability item. The damage
 * handler checks that the ability is enabled, then the global cooldown, then the personal
 * cooldown. Only then does it spend a use or one item, start the cooldowns, shuffle the target's
 * slots 0–8 and send messages to both players. A left click with the item is cancelled and only
 * reports the enabled and cooldown state; it never triggers the shuffle. The static initializer
 * builds the ability name before the constructor reads it.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Mixer extends Ability {
    /**
     * Holds the decoded ability name; the static initializer fills it before any instance exists,
     * so the constructor can index it.
     */
    private static String[] names;
    /**
     * Raw encoded name and key, kept only until decodeNames has used them.
     */
    private static String[] encodedParts;

    private final PandaAbility plugin;

    public Mixer() {
        super(Mixer.names[0]);
        this.plugin = PandaAbility.get();
    }

    @EventHandler
    private void onDamage(EntityDamageByEntityEvent event) {
        // Both sides must be players; the casts to Player below rely on this check.
        if (event.getEntity() instanceof Player && event.getDamager() instanceof Player) {
            final Player attacker = (Player)event.getDamager();
            if (!this.isAbility(attacker.getItemInHand())) {
                return;
            }
            // The checks run in the order enabled, global cooldown, then personal cooldown, and
            // each one returns early. Nothing is consumed when a hit is rejected.
            if (!this.plugin.getAbilityManager().isEnable(this.getAbility())) {
                this.plugin.getAbilityManager().disable(attacker, this.getName());
                return;
            }
            if (this.plugin.getGlobalCooldownManager().hasGlobalCooldown(attacker)) {
                this.plugin.getAbilityManager().stillGlobalCooldown(attacker);
                // Resyncs the attacker's client inventory view after a rejected use.
                attacker.updateInventory();
                return;
            }
            if (this.hasCooldown(attacker)) {
                this.plugin.getAbilityManager().stillCooldown(attacker, this.getName(), this.getCooldown(attacker));
                attacker.updateInventory();
                return;
            }
            // A use or item is spent only after every check has passed. It goes either through the
            // uses counter or by decrementing the held stack.
            if (this.plugin.getAbilityManager().isUses(this.getAbility())) {
                this.plugin.getUsesManager().checkUses(this.getAbility(), attacker, attacker.getItemInHand());
            } else {
                PlayerUtil.decrement(attacker, attacker.getItemInHand(), false, false);
            }
            if (this.plugin.getGlobalCooldownManager().isGlobalCooldown()) {
                this.plugin.getGlobalCooldownManager().setGlobalCooldown(attacker);
            }
            final Player target = (Player)event.getEntity();
            // The configured cooldown is in seconds and is stored in milliseconds, for example 30
            // becomes 30000.
            this.setCooldown(attacker, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
            this.mixInventory(target);
            this.plugin.getAbilityManager().cooldownExpired(attacker, this.getName(), this.getAbility());
            this.plugin.getAbilityManager().playerMessage(attacker, this.getAbility());
            this.plugin.getAbilityManager().targetMessage(target, attacker, this.getAbility());
        }
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        if (!this.isAbility(event.getItem())) {
            return;
        }
        if (!event.getAction().equals(Action.LEFT_CLICK_AIR) && !event.getAction().equals(Action.LEFT_CLICK_BLOCK)) {
            return;
        }
        // Cancelled before the checks, so a left click with the item never does its normal action,
        // even when only a status message follows.
        event.setCancelled(true);
        if (!this.plugin.getAbilityManager().isEnable(this.getAbility())) {
            this.plugin.getAbilityManager().disable(player, this.getName());
            return;
        }
        if (this.plugin.getGlobalCooldownManager().hasGlobalCooldown(player)) {
            this.plugin.getAbilityManager().stillGlobalCooldown(player);
            player.updateInventory();
            return;
        }
        if (this.hasCooldown(player)) {
            this.plugin.getAbilityManager().stillCooldown(player, this.getName(), this.getCooldown(player));
            player.updateInventory();
            return;
        }
    }

    /**
     * All nine hotbar slots are read before any is written, so no item is overwritten and lost.
     * The mapping is a permutation, so each item ends up in exactly one slot and empty slots move
     * too.
     */
    private void mixInventory(final Player p) {
        final Inventory inventory = p.getInventory();
        final ItemStack itemStack1 = inventory.getItem(0);
        final ItemStack itemStack2 = inventory.getItem(1);
        final ItemStack itemStack3 = inventory.getItem(2);
        final ItemStack itemStack4 = inventory.getItem(3);
        final ItemStack itemStack5 = inventory.getItem(4);
        final ItemStack itemStack6 = inventory.getItem(5);
        final ItemStack itemStack7 = inventory.getItem(6);
        final ItemStack itemStack8 = inventory.getItem(7);
        final ItemStack itemStack9 = inventory.getItem(8);
        // New slot from old slot: 0←3, 1←2, 2←5, 3←7, 4←8, 5←0, 6←1, 7←4, 8←6.
        inventory.setItem(0, itemStack4);
        inventory.setItem(1, itemStack3);
        inventory.setItem(2, itemStack6);
        inventory.setItem(3, itemStack8);
        inventory.setItem(4, itemStack9);
        inventory.setItem(5, itemStack1);
        inventory.setItem(6, itemStack2);
        inventory.setItem(7, itemStack5);
        inventory.setItem(8, itemStack7);
        p.updateInventory();
    }

    private static void decodeNames() {
        Mixer.names = new String[1];
        Mixer.names[0] = decode(Mixer.encodedParts[0], Mixer.encodedParts[1]);
        // Cleared once the name is decoded, since nothing reads the parts again.
        Mixer.encodedParts = null;
    }

    // The encoded name and its key are read from this class's source file name
    private static void loadEncodedParts() {
        final String fileName = new Exception().getStackTrace()[0].getFileName();
        Mixer.encodedParts = fileName.substring(fileName.indexOf("\u00e4") + 1, fileName.lastIndexOf("\u00fc")).split("\u00f6");
    }

    private static String decode(String encoded, final String key) {
        // The Base64 text is first turned back into a UTF-8 string, then each character is XORed
        // with the key.
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder builder = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int keyIndex = 0;
        final char[] chars;
        final int length = (chars = encoded.toCharArray()).length;
        int i = 0;
        while (i < length) {
            final char c = chars[i];
            // The key repeats cyclically; with a 3-character key, character 4 is XORed with
            // keyChars[1].
            builder.append((char)(c ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
            ++i;
        }
        return String.valueOf(builder);
    }

    static {
        // Must run before decodeNames, which reads encodedParts.
        loadEncodedParts();
        decodeNames();
    }
}
