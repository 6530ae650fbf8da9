/*
 * Gives a player Strength on right-click with the ability item. onInteract cancels the click and
 * refuses it with a message if the ability is disabled or the player's cooldown is still running.
 * Otherwise it consumes one item, starts the cooldown, replaces any existing Strength with a fresh
 * one and sends the use messages. The static block fills intConstants before stringConstants
 * because decrypt's cipher mode and the table size come from intConstants, and the constructor
 * reads the table for the name passed to Ability.
 */
package dev.panda.ability.abilities.types;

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

public class Strength extends Ability {
    private static String[] stringConstants;
    private final PandaAbility plugin = PandaAbility.get();
    /**
     * After initIntConstants: 0, 1, 120 (the effect duration) and 2 (Cipher.DECRYPT_MODE).
     */
    private static int[] intConstants;

    static {
        initIntConstants();
        initStringConstants();
    }
    
    @EventHandler
    private void onInteract(final PlayerInteractEvent playerInteractEvent) {
        final Player player = playerInteractEvent.getPlayer();
        if (isZero(this.isAbility(player.getItemInHand()) ? 1 : 0)) {
            return;
        }
        // True only for RIGHT_CLICK_AIR or RIGHT_CLICK_BLOCK.
        if (!isNotSame(playerInteractEvent.getAction(), Action.RIGHT_CLICK_AIR) || isSame(playerInteractEvent.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            // Cancelled before any check, so the item's normal use never happens, whether or not
            // the ability fires.
            playerInteractEvent.setCancelled(intConstants[1] != 0);
            if (isZero(this.plugin.getAbilityManager().isEnable(this.getAbility()) ? 1 : 0)) {
                this.plugin.getAbilityManager().disable(player, this.plugin.getAbilityManager().getName(this.getAbility()));
                return;
            }
            if (isNonZero(this.hasCooldown(player) ? 1 : 0)) {
                this.plugin.getAbilityManager().stillCooldown(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getCooldown(player));
                player.updateInventory();
                return;
            }
            // The item is consumed before the effect is given; the config cooldown in seconds
            // becomes milliseconds, so 60 becomes 60000.
            PlayerUtil.decrement(player, player.getItemInHand(), false, false);
            this.setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
            // Removing first makes the new effect override an existing Strength of any level or
            // duration.
            player.removePotionEffect(PotionEffectType.INCREASE_DAMAGE);
            // INCREASE_DAMAGE is Strength; amplifier 1 for 120 ticks means Strength II for 6
            // seconds.
            player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, intConstants[2], intConstants[1]));
            this.plugin.getAbilityManager().cooldownExpired(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
            this.plugin.getAbilityManager().playerMessage(player, this.getAbility());
        }
    }
    
    public Strength() {
        super(stringConstants[intConstants[0]]);
    }
    
    private static boolean isSame(final Object first, final Object second) {
        return first == second;
    }
    
    // Decodes a Base64 Blowfish-encrypted string using an MD5 hash of the given key.
    private static String decrypt(final String encoded, final String key) {
        try {
            final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(intConstants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            // On failure the name becomes null and is passed as such to the Ability constructor.
            return null;
        }
    }
    
    private static void initStringConstants() {
        // Size 1, holding just the ability name at index 0; intConstants must already be filled
        // for this read to work.
        stringConstants = new String[intConstants[1]];
        stringConstants[intConstants[0]] = decrypt("+Xvx7eRKeI3IRPlZ8kHyVA==", "SDaTH");
    }
    
    private static boolean isNotSame(final Object first, final Object second) {
        return first != second;
    }
    
    private static boolean isNonZero(final int n) {
        return n != 0;
    }
    
    private static void initIntConstants() {
        intConstants = new int[4];
        // Both parenthesised parts reduce to 0x62 and the second is XORed with -1, so this is 0x62
        // & ~0x62, which is 0.
        intConstants[0] = (0xC4 ^ 0xA9 ^ (0x60 ^ 0x6F)) & (0x67 ^ 0xA ^ (0x2F ^ 0x20) ^ -" ".length());
        intConstants[1] = " ".length();
        // Additions bind tighter than ^, so this is 246 ^ 142, which is 120.
        intConstants[2] = 241 + 103 - 291 + 193 ^ 110 + 56 - 151 + 127;
        intConstants[3] = "  ".length();
    }
    
    private static boolean isZero(final int n) {
        return n == 0;
    }
}
