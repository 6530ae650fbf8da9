/*
 * Makes a consumable item grant its user one random potion effect on right-click. onInteract
 * cancels every right-click with the item and refuses, with a message, when the ability is
 * disabled or on cooldown. Otherwise it consumes one item, starts the cooldown, calls
 * giveRandomEffect and sends the manager's notice. giveRandomEffect picks one of four effects with
 * even odds and replaces any active effect of that type. The static block fills constants before
 * strings, and the constructor reads the ability name from strings.
 */
package dev.panda.ability.abilities.types;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PocketBard extends Ability {
    private final PandaAbility plugin;
    private static int[] constants;
    private static String[] strings;

    /**
     * Returns the plugin instance captured in the constructor.
     */
    public PandaAbility getPlugin() {
        return this.plugin;
    }

    public PocketBard() {
        // constants[0] is 0 and strings has one slot, so this reads the only name entry.
        super(PocketBard.strings[PocketBard.constants[0]]);
        this.plugin = PandaAbility.get();
    }

    @EventHandler
    public void onInteract(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        if (isZero(this.isAbility(player.getItemInHand()) ? 1 : 0)) {
            return;
        }
        // True for RIGHT_CLICK_AIR or RIGHT_CLICK_BLOCK; identity comparison works because enum
        // constants are singletons.
        if (!isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR) || isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            // constants[1] is 1, so the click is cancelled before any check, including on a
            // successful use.
            event.setCancelled(PocketBard.constants[1] != 0);
            if (isZero(this.plugin.getAbilityManager().isEnable(this.getAbility()) ? 1 : 0)) {
                this.plugin.getAbilityManager().disable(player, this.plugin.getAbilityManager().getName(this.getAbility()));
                return;
            }
            if (isNonZero(this.hasCooldown(player) ? 1 : 0)) {
                this.plugin.getAbilityManager().stillCooldown(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getCooldown(player));
                player.updateInventory();
                return;
            }
            // The item is consumed only after both checks pass, and before the cooldown and effect
            // are applied.
            PlayerUtil.decrement(player, player.getItemInHand(), false, false);
            this.setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
            this.giveRandomEffect(player);
            this.plugin.getAbilityManager().cooldownExpired(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
            this.plugin.getAbilityManager().playerMessage(player, this.getAbility());
        }
    }

    private void giveRandomEffect(final Player player) {
        // constants[2] + constants[1] is 3 + 1, so nextInt(4) returns 0 to 3. Each value has its
        // own case with a one-in-four chance, and a new Random is made on every call.
        switch (new Random().nextInt(PocketBard.constants[2] + PocketBard.constants[1])) {
            case 0: {
                // Removing first lets the new effect replace any active one, whatever its level or
                // time left.
                player.removePotionEffect(PotionEffectType.REGENERATION);
                // constants[3] is 200 ticks, 10 seconds at 20 ticks per second; amplifier 1 is
                // Regeneration II.
                player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, PocketBard.constants[3], PocketBard.constants[1]));
                "".length();
                "".length();
                if (-" ".length() == " ".length()) {
                    break;
                }
                break;
            }
            case 1: {
                player.removePotionEffect(PotionEffectType.JUMP);
                // Amplifier constants[4] is 5, which is Jump Boost VI, for the same 200 ticks.
                player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, PocketBard.constants[3], PocketBard.constants[4]));
                "".length();
                "".length();
                if (((0xD0 ^ 0x9E ^ (0xCB ^ 0x98)) & (0xDE ^ 0xC6 ^ (0xB5 ^ 0x91) ^ -" ".length())) >= " ".length()) {
                    break;
                }
                break;
            }
            case 2: {
                player.removePotionEffect(PotionEffectType.SPEED);
                // Amplifier constants[5] is 2, which is Speed III.
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, PocketBard.constants[3], PocketBard.constants[5]));
                "".length();
                "".length();
                if (-(0x5E ^ 0x59) >= 0) {
                    break;
                }
                break;
            }
            case 3: {
                player.removePotionEffect(PotionEffectType.INCREASE_DAMAGE);
                // Amplifier 1 is Strength II.
                player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, PocketBard.constants[3], PocketBard.constants[1]));
                "".length();
                break;
            }
        }
    }

    static {
        // Must run first, because initStrings sizes its array from constants and decryptBlowfish
        // reads its cipher mode there.
        initConstants();
        initStrings();
    }

    /**
     * Index 1 serves as the true flag, the array size and the level II amplifier. Index 2 (3)
     * bounds the random roll and index 3 is the effect length in ticks. Index 5 (2) is both the
     * Speed amplifier and Cipher.DECRYPT_MODE.
     */
    private static void initConstants() {
        (PocketBard.constants = new int[6])[0] = 0;
        PocketBard.constants[1] = " ".length();
        PocketBard.constants[2] = "   ".length();
        PocketBard.constants[3] = 200;
        PocketBard.constants[4] = 5;
        PocketBard.constants[5] = "  ".length();
    }

    private static boolean isNotSame(final Object o, final Object o2) {
        return o != o2;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }

    private static boolean isNonZero(final int n) {
        return n != 0;
    }

    private static boolean isSame(final Object o, final Object o2) {
        return o == o2;
    }

    // Blowfish-decrypts the Base64 input with a key derived from the digest of the given key
    private static String decryptBlowfish(final String s, final String key) {
        try {
            // The whole digest becomes the Blowfish key, with no truncation.
            final SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher c = Cipher.getInstance("Blowfish");
            // constants[5] is 2, which equals Cipher.DECRYPT_MODE.
            c.init(PocketBard.constants[5], keySpec);
            return new String(c.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            // Any failure is printed and gives null, which the constructor then passes on as the
            // ability name.
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Fills the single slot that the constructor hands to Ability.
     */
    private static void initStrings() {
        (PocketBard.strings = new String[PocketBard.constants[1]])[PocketBard.constants[0]] = decryptBlowfish("", "");
    }
}
