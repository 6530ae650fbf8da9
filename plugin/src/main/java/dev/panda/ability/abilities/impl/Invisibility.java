/*
 * Implements a right-click ability that makes the user invisible. The static initializer builds
 * numbers first, then cuts a ciphertext and key from the class's source file name and decrypts
 * them into the ability name the constructor hands to Ability. onInteract cancels every right
 * click with the ability item, then stops if the ability is disabled or the player is on a global
 * or personal cooldown. Otherwise it consumes a use, sets the cooldowns, applies the effect and
 * sends a message.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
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
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Invisibility extends Ability {
    private final PandaAbility plugin;
    private static String[] strings;
    private static String[] fileNameParts;
    private static int[] numbers;

    public Invisibility() {
        super(strings[numbers[0]]);
        this.plugin = PandaAbility.get();
    }

    @EventHandler
    private void onInteract(final PlayerInteractEvent event) {
        if (isZero(isAbility(event.getItem()) ? 1 : 0)) {
            return;
        }
        // isNotSame and isSame compare by reference, which is sufficient for enum constants; only
        // right clicks on air or a block continue.
        if (isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR) && !isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            return;
        }
        // The click is cancelled before any check, so the item's normal right-click behavior never
        // runs, whether or not the ability fires.
        event.setCancelled(numbers[1] != 0);
        final Player player = event.getPlayer();
        if (isZero(this.plugin.getAbilityManager().isEnable(this.getAbility()) ? 1 : 0)) {
            this.plugin.getAbilityManager().disable(player, this.getName());
            return;
        }
        if (isNonZero(this.plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
            this.plugin.getAbilityManager().stillGlobalCooldown(player);
            player.updateInventory();
            return;
        }
        if (isNonZero(this.hasCooldown(player) ? 1 : 0)) {
            this.plugin.getAbilityManager().stillCooldown(player, this.getName(), this.getCooldown(player));
            player.updateInventory();
            return;
        }
        // With uses enabled, the uses manager handles the held item; otherwise
        // PlayerUtil.decrement is called with both flags as numbers[0] != 0, which is false.
        if (isNonZero(this.plugin.getAbilityManager().isUses(this.getAbility()) ? 1 : 0)) {
            this.plugin.getUsesManager().checkUses(this.getAbility(), player, player.getItemInHand());
            "".length();
            if (" ".length() << " ".length() == 0) {
                return;
            }
        }
        else {
            PlayerUtil.decrement(player, event.getItem(), numbers[0] != 0, numbers[0] != 0);
        }
        if (isNonZero(this.plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
            this.plugin.getGlobalCooldownManager().setGlobalCooldown(player);
        }
        // The cooldown is configured in seconds and converted to milliseconds, so 45 becomes
        // 45000.
        this.setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
        // Removing first lets the new effect replace any current one: numbers[2] = (0x1A ^ 0x51)
        // << 5 = 75 * 32 = 2400 ticks, at amplifier numbers[1] = 1.
        player.removePotionEffect(PotionEffectType.INVISIBILITY);
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, numbers[2], numbers[1]));
        "".length();
        // This passes getName(), whereas Hook passes the ability manager's getName(getAbility()).
        this.plugin.getAbilityManager().cooldownExpired(player, this.getName(), this.getAbility());
        this.plugin.getAbilityManager().playerMessage(player, this.getAbility());
    }

    private static void decryptStrings() {
        Invisibility.strings = new String[Invisibility.numbers[1]];
        // strings has one slot (numbers[1] = 1). Part 0 is the ciphertext and part 1 the key, and
        // the parts are dropped after use.
        Invisibility.strings[Invisibility.numbers[0]] = decrypt(Invisibility.fileNameParts[Invisibility.numbers[0]], Invisibility.fileNameParts[Invisibility.numbers[1]]);
        Invisibility.fileNameParts = null;
    }

    // The ciphertext and its key are taken from this class's source file name.
    private static void readFileNameParts() {
        // Frame numbers[0] is this method's own frame. Text between the first ä (skipped by + 1)
        // and the last ü is split on ö; a missing marker throws during class initialization.
        final String file = new Exception().getStackTrace()[Invisibility.numbers[0]].getFileName();
        Invisibility.fileNameParts = file.substring(file.indexOf("\u00e4") + Invisibility.numbers[1], file.lastIndexOf("\u00fc")).split("\u00f6");
    }

    // AES-decrypts a Base64 string, keyed by the SHA-256 hash of the secret.
    private static String decrypt(final String strToDecrypt, final String secret) {
        try {
            // The key is the 32-byte SHA-256 digest of the secret; numbers[3] = 2 selects
            // Cipher.DECRYPT_MODE.
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Invisibility.numbers[3], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            // On any failure the trace is printed and null becomes the ability name.
            e.printStackTrace();
            return null;
        }
    }

    private static void initNumbers() {
        (Invisibility.numbers = new int[4])[0] = (" ".length() << (" ".length() << " ".length()) & ~(" ".length() << (" ".length() << " ".length())));
        Invisibility.numbers[1] = " ".length();
        Invisibility.numbers[2] = (0x1A ^ 0x51) << (0x94 ^ 0x91);
        Invisibility.numbers[3] = " ".length() << " ".length();
    }

    static {
        // initNumbers must run first because both later steps index numbers, and decryption needs
        // the parts read from the file name.
        initNumbers();
        readFileNameParts();
        decryptStrings();
    }

    private static boolean isNonZero(final int n) {
        return n != 0;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }

    private static boolean isNotSame(final Object first, final Object second) {
        return first != second;
    }

    private static boolean isSame(final Object first, final Object second) {
        return first == second;
    }
}
