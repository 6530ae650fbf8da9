/*
 * Lets a player holding the ability item take the shorter potion effects from another player they
 * hit. The damage listener runs the shared checks (enabled, global cooldown, own cooldown), then
 * spends a use or the item and starts the cooldowns. It then moves the effects and messages both
 * players. The interact listener cancels every click made with the item and, on left clicks, only
 * reports active cooldowns. The static initializer decrypts the ability name passed to the
 * superclass constructor.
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
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class Vampire extends Ability {

    private final PandaAbility plugin = PandaAbility.get();

    static {
        // Order matters: the later steps index into constants and read encodedParts. The static
        // fields are declared below without initializers, so they keep the values set here.
        initConstants();
        splitEncodedParts();
        initDecodedStrings();
    }

    public Vampire() {
        super(decodedStrings[constants[0]]);
    }

    @EventHandler
    private void onDamage(EntityDamageByEntityEvent event) {
        // Only player-on-player hits count, and the damager must hold the ability item; the damage
        // event itself is never cancelled here.
        if(isNonZero(event.getEntity() instanceof Player ? 1 : 0) && (isNonZero(event.getDamager() instanceof Player ? 1 : 0))) {
            Player player = (Player) event.getDamager();
            if (isZero(isAbility(player.getItemInHand()) ? 1 : 0)) return;
            if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
                plugin.getAbilityManager().disable(player, getName());
                return;
            }
            if (isNonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
                plugin.getAbilityManager().stillGlobalCooldown(player);
                return;
            }
            if (isNonZero(hasCooldown(player) ? 1 : 0)) {
                plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                return;
            }
            if (isNonZero(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
            else {
                // constants[0] is 0, so both decrement flags are false.
                PlayerUtil.decrement(player, player.getItemInHand(), constants[0] != 0, constants[0] != 0);
            }
            if (isNonZero(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            Player target = (Player) event.getEntity();
            // The configured cooldown is in seconds, e.g. 30 becomes 30000 ms.
            setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
            stealEffects(player, target);
            plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
            plugin.getAbilityManager().playerMessage(player, getAbility());
            plugin.getAbilityManager().targetMessage(target, player, getAbility());
        }
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if(isZero(isAbility(event.getItem()) ? 1 : 0)) return;
        // Cancels any click with the item, right clicks included, before the action is checked.
        event.setCancelled(constants[1] != 0);
        // Left click in air or on a block; this path does not check whether the ability is
        // enabled.
        if(!isZero(event.getAction().equals(Action.LEFT_CLICK_AIR) ? 1 : 0) || isNonZero(event.getAction().equals(Action.LEFT_CLICK_BLOCK) ? 1 : 0)) {
            Player player = event.getPlayer();
            if (isNonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
                plugin.getAbilityManager().stillGlobalCooldown(player);
                player.updateInventory();
                return;
            }
            if (isNonZero(hasCooldown(player) ? 1 : 0)) {
                event.setCancelled(constants[1] != 0);
                plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                player.updateInventory();
            }
        }
    }

    private void stealEffects(Player player, Player target) {
        target.getActivePotionEffects().forEach(potionEffect -> {
            // constants[2] is 99999 ticks; effects with that much or more remaining are neither
            // copied nor removed, while e.g. 600 ticks of Speed is copied.
            if(isAtLeast(potionEffect.getDuration(), constants[2])) return;
            player.addPotionEffect(potionEffect);
        });
        // Re-reads the target's effects after the copy and removes the same short ones by type;
        // copying must come first or nothing would be left to give.
        target.getActivePotionEffects().forEach(potionEffect -> {
            if(isAtLeast(potionEffect.getDuration(), constants[2])) return;
            target.removePotionEffect(potionEffect.getType());
        });
    }

    public PandaAbility getPlugin() {
        return plugin;
    }

    private static String[] decodedStrings;
    private static String[] encodedParts;
    private static int[] constants;

    private static void initDecodedStrings() {
        decodedStrings = new String[constants[1]];
        decodedStrings[constants[0]] = decryptBlowfish(encodedParts[constants[0]], encodedParts[constants[1]]);
        // The parts are no longer needed once the only string is decrypted.
        encodedParts = null;
    }

    // The encrypted string and its key are stored in the class's source file name.
    private static void splitEncodedParts() {
        // Frame 0 is this method, so the name is this class's source file.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Text between the first ä and the last ü, split on ö: part 0 is the ciphertext, part 1
        // the key.
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptBlowfish(String encryptedString, String keyString) {
        try {
            // The Blowfish key is the 16-byte MD5 digest of the key string.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(keyString.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            // Plain "Blowfish" uses the provider's default mode and padding, which must match how
            // the text was encrypted.
            Cipher cipher = Cipher.getInstance("Blowfish");
            // constants[3] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(constants[3], secretKeySpec);
            byte[] decodedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8)));
            return new String(decodedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure is printed and null is returned, which the constructor would then pass
            // on as the name.
            e.printStackTrace();
        }
        return null;
    }

    private static void initConstants() {
        constants = new int[4];
        // 0x83 ^ 0x84 is 7 and ~(0x8c ^ 0x8b) is ~7, so the result is 0.
        constants[0] = (0x83 ^ 0x84) & ~(0x8c ^ 0x8b);
        constants[1] = 1;
        // Evaluates to 79018 + 65980 - 62072 + 17073 = 99999, the duration cutoff used by
        // stealEffects.
        constants[2] = (9758 + 4056 - 2009 + 27704 << 1) + (1522 + 4597 - 4261 + 14637 << (1 << 1)) - (1897 + 3169 - -1049 + 1644 << 3) + (1157 + 10634 - -4762 + 520);
        constants[3] = 1 << 1;
    }

    private static boolean isAtLeast(int first, int second) {
        return first >= second;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }

}
