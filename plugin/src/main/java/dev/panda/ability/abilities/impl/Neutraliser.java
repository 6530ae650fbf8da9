/*
 * Grants a right-clicking holder of this ability item Resistance II and Regeneration II for 220
 * ticks (11 seconds). The handler first requires the ability to be enabled and no global or
 * personal cooldown to be active. It then spends a use or one item and starts the cooldowns before
 * applying the effects and sending a message. The static initializer recovers the ability name
 * from the class's source file name using Blowfish decryption, and the constructor passes that
 * name to the superclass.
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

public class Neutraliser extends Ability {
    /**
     * Set by the static initializer before any constructor call. It holds null if decryption
     * failed.
     */
    private static String[] names;
    private static String[] encodedParts;

    private final PandaAbility plugin;

    public Neutraliser() {
        super(Neutraliser.names[0]);
        this.plugin = PandaAbility.get();
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if (!this.isAbility(event.getItem())) {
            return;
        }
        // Only right clicks activate the ability. The event is cancelled just below, so the item's
        // normal use never happens.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        event.setCancelled(true);
        final Player player = event.getPlayer();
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
        // Consumption follows all the rejection checks, so a blocked activation spends nothing.
        if (this.plugin.getAbilityManager().isUses(this.getAbility())) {
            this.plugin.getUsesManager().checkUses(this.getAbility(), player, player.getItemInHand());
        } else {
            PlayerUtil.decrement(player, event.getItem(), false, false);
        }
        if (this.plugin.getGlobalCooldownManager().isGlobalCooldown()) {
            this.plugin.getGlobalCooldownManager().setGlobalCooldown(player);
        }
        // Seconds from the configuration are converted to milliseconds, for example 20 becomes
        // 20000.
        this.setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
        // Duration is in ticks, and amplifier 1 means level II.
        player.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 220, 1));
        player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 220, 1));
        this.plugin.getAbilityManager().cooldownExpired(player, this.getName(), this.getAbility());
        this.plugin.getAbilityManager().playerMessage(player, this.getAbility());
    }

    private static void decodeNames() {
        Neutraliser.names = new String[1];
        Neutraliser.names[0] = decrypt(Neutraliser.encodedParts[0], Neutraliser.encodedParts[1]);
        // Dropped after decryption, since only names is used later.
        Neutraliser.encodedParts = null;
    }

    // The encrypted name and its key are read from this class's source file name
    private static void loadEncodedParts() {
        final String fileName = new Exception().getStackTrace()[0].getFileName();
        Neutraliser.encodedParts = fileName.substring(fileName.indexOf("\u00e4") + 1, fileName.lastIndexOf("\u00fc")).split("\u00f6");
    }

    private static String decrypt(String encoded, final String key) {
        try {
            // The key string is hashed with MD5 into 16 bytes, which become the Blowfish key. The
            // cipher uses the provider's default mode and padding for "Blowfish".
            final SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            // On any failure the trace is printed and null is returned, leaving names[0] null.
            exception.printStackTrace();
            return null;
        }
    }

    static {
        // Loads the parts first, because decodeNames reads them.
        loadEncodedParts();
        decodeNames();
    }
}
