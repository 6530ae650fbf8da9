/*
 * Implements a fishing-rod ability that pulls a hooked player to the user and buffs the user. The
 * static initializer builds the numbers table first. It then reads a ciphertext and key from the
 * class's own source file name and decrypts the ability name, which the constructor passes to
 * Ability; a failure there aborts class loading. onInteract cancels a right click with the ability
 * item only when the ability is disabled or on a global or personal cooldown. Otherwise the cast
 * goes ahead, and onFishPlayer applies the effects, uses, cooldowns and messages once a player is
 * caught.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Hook extends Ability {
    private final PandaAbility plugin;
    private static String[] strings;
    private static String[] fileNameParts;
    private static int[] numbers;

    public Hook() {
        super(strings[numbers[0]]);
        this.plugin = PandaAbility.get();
    }

    @EventHandler
    private void onInteract(final PlayerInteractEvent event) {
        // isZero(x ? 1 : 0) is true exactly when x is false, so this returns for any item that is
        // not the ability item.
        if (isZero(isAbility(event.getItem()) ? 1 : 0)) {
            return;
        }
        // Returns unless the action is a right click on air or on a block.
        if (isZero(event.getAction().equals(Action.RIGHT_CLICK_AIR) ? 1 : 0) && isZero(event.getAction().equals(Action.RIGHT_CLICK_BLOCK) ? 1 : 0)) {
            return;
        }
        final Player player = event.getPlayer();
        // When the ability is turned off, the click is cancelled (numbers[1] is 1, so
        // setCancelled(true)) and the player is notified through disable.
        if (isZero(this.plugin.getAbilityManager().isEnable(this.getAbility()) ? 1 : 0)) {
            event.setCancelled(numbers[1] != 0);
            this.plugin.getAbilityManager().disable(player, this.getName());
            return;
        }
        if (isNonZero(this.plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
            event.setCancelled(numbers[1] != 0);
            this.plugin.getAbilityManager().stillGlobalCooldown(player);
            player.updateInventory();
            return;
        }
        // No return follows this check, so when nothing blocks the click the event stays
        // uncancelled and the rod is cast; cooldowns are only set later in onFishPlayer.
        if (isNonZero(this.hasCooldown(player) ? 1 : 0)) {
            event.setCancelled(numbers[1] != 0);
            this.plugin.getAbilityManager().stillCooldown(player, this.getName(), this.getCooldown(player));
            player.updateInventory();
        }
    }

    @EventHandler
    public void onFishPlayer(final PlayerFishEvent event) {
        // Runs only when the caught entity is a player. This handler checks no cooldown itself and
        // relies on onInteract to cancel blocked casts.
        if (isNotNull(event.getCaught()) && isNonZero(event.getCaught() instanceof Player ? 1 : 0)) {
            final Player player = event.getPlayer();
            if (isZero(isAbility(player.getItemInHand()) ? 1 : 0)) {
                return;
            }
            final Player target = (Player)event.getCaught();
            target.teleport(player.getLocation());
            "".length();
            // The old Strength effect is removed first so the new one replaces it: numbers[2] =
            // (0x6f ^ 0x60) << 3 = 15 * 8 = 120 ticks, and amplifier numbers[1] = 1, which is
            // level II.
            player.removePotionEffect(PotionEffectType.INCREASE_DAMAGE);
            player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, numbers[2], numbers[1]));
            "".length();
            final ItemMeta meta = player.getItemInHand().getItemMeta();
            // The rod is set unbreakable on every catch, and the meta is written back because
            // getItemMeta returns a copy.
            meta.spigot().setUnbreakable(numbers[1] != 0);
            player.getItemInHand().setItemMeta(meta);
            if (isNonZero(this.plugin.getAbilityManager().isUses(this.getAbility()) ? 1 : 0)) {
                this.plugin.getUsesManager().checkUses(this.getAbility(), player, player.getItemInHand());
            }
            if (isNonZero(this.plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
                this.plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            }
            // The configured cooldown is in seconds and is converted to milliseconds, so 30
            // becomes 30000.
            this.setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
            this.plugin.getAbilityManager().cooldownExpired(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
            this.plugin.getAbilityManager().playerMessage(player, this.getAbility());
            this.plugin.getAbilityManager().targetMessage(player, target, this.getAbility());
        }
    }

    private static void decryptStrings() {
        Hook.strings = new String[Hook.numbers[1]];
        // strings has length numbers[1] = 1, so numbers[0] must index its only slot. Part 0 of the
        // file name is the ciphertext and part 1 the key; fileNameParts is cleared once used.
        Hook.strings[Hook.numbers[0]] = decrypt(Hook.fileNameParts[Hook.numbers[0]], Hook.fileNameParts[Hook.numbers[1]]);
        Hook.fileNameParts = null;
    }

    // The ciphertext and its key are taken from this class's source file name.
    private static void readFileNameParts() {
        // Stack frame numbers[0] is this method's own frame. The name is cut from just after the
        // first ä (hence + numbers[1]) up to the last ü, then split on ö; a missing marker makes
        // substring throw and class initialization fail.
        final String file = new Exception().getStackTrace()[Hook.numbers[0]].getFileName();
        Hook.fileNameParts = file.substring(file.indexOf("\u00e4") + Hook.numbers[1], file.lastIndexOf("\u00fc")).split("\u00f6");
    }

    // AES-decrypts a Base64 string, keyed by the SHA-256 hash of the secret.
    private static String decrypt(final String strToDecrypt, final String secret) {
        try {
            // The key is the full 32-byte SHA-256 digest, so AES-256 is used; numbers[3] = 1 << 1
            // = 2, which is Cipher.DECRYPT_MODE.
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Hook.numbers[3], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            // Any failure is printed and yields null, which decryptStrings then stores as the
            // ability name.
            e.printStackTrace();
            return null;
        }
    }

    private static void initNumbers() {
        (Hook.numbers = new int[4])[0] = (71 + 37 - 50 + 107 ^ (0x6c ^ 0x3d) << " ".length()) << "   ".length() & ((0xb4 ^ 0xa3
                ^ " ".length() << (" ".length() << (" ".length() << " ".length()))) << "   ".length() ^ -" ".length());
        Hook.numbers[1] = " ".length();
        Hook.numbers[2] = (0x6f ^ 0x60) << "   ".length();
        Hook.numbers[3] = " ".length() << " ".length();
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }

    static {
        // Order matters: every later step indexes numbers, and decryption needs the parts read
        // from the file name.
        initNumbers();
        readFileNameParts();
        decryptStrings();
    }

    private static boolean isNonZero(final int n) {
        return n != 0;
    }

    private static boolean isNotNull(final Object o) {
        return o != null;
    }
}
