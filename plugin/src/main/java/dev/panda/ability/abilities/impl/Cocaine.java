/*
 * Defines a held-item ability that, on right-click, consumes one item, starts a cooldown and
 * grants a Speed effect. The static initializer fills the constant and string tables, and the
 * constructor reads the ability name from the string table. The interact handler checks, in order,
 * the held item, the click type, whether the ability is enabled and the cooldown, and only then
 * applies the effect.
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

public class Cocaine extends Ability {

    private final PandaAbility plugin;

    private static String[] strings;
    private static int[] constants;

    private static void initConstants() {
        (constants = new int[4])[0] = (0xe4 ^ 0xaf) & ~(0x29 ^ 0x62);
        constants[1] = " ".length();
        constants[2] = 70 + 83 - 20 + 67;
        constants[3] = "  ".length();
    }

    // Decrypts an encrypted string constant; returns null on failure
    private static String decrypt(final String encrypted, final String key) {
        try {
            final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            // Mode value constants[3] is 2, which is Cipher.DECRYPT_MODE.
            cipher.init(Cocaine.constants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static void initStrings() {
        (Cocaine.strings = new String[Cocaine.constants[1]])[Cocaine.constants[0]] = decrypt("", "");
    }

    public Cocaine() {
        // This works only because the static block has already filled both tables.
        super(Cocaine.strings[Cocaine.constants[0]]);
        this.plugin = PandaAbility.get();
    }

    @EventHandler
    private void onInteract(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        // The handler goes on only when the item in hand is this ability's item.
        if (this.isAbility(player.getItemInHand()) ? (1 != 0) : (Cocaine.constants[0] != 0)) {
            if (event.getAction().equals(Action.RIGHT_CLICK_AIR) || event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
                // Cancelling stops the item's normal right-click use even when a later check
                // returns early.
                event.setCancelled(Cocaine.constants[1] != 0);
                if (!this.plugin.getAbilityManager().isEnable(this.getAbility())) {
                    this.plugin.getAbilityManager().disable(player, this.plugin.getAbilityManager().getName(this.getAbility()));
                    return;
                }
                if (this.hasCooldown(player)) {
                    this.plugin.getAbilityManager().stillCooldown(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getCooldown(player));
                    // Resyncs the client inventory, since the cancelled click can leave its view
                    // out of date.
                    player.updateInventory();
                    return;
                }
                PlayerUtil.decrement(player, player.getItemInHand(), false, false);
                // The manager gives the cooldown in seconds, and setCooldown takes milliseconds.
                this.setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
                // Removing Speed first lets the new effect replace any existing Speed effect
                // instead of sitting beside it.
                player.removePotionEffect(PotionEffectType.SPEED);
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Cocaine.constants[2], Cocaine.constants[3]));
                this.plugin.getAbilityManager().cooldownExpired(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
                this.plugin.getAbilityManager().playerMessage(player, this.getAbility());
            }
        }
    }

    static {
        // initConstants must run first, because initStrings sizes and indexes its array with
        // constants.
        initConstants();
        initStrings();
    }

}
