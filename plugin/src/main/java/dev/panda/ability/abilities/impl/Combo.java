/*
 * Implements a right-click ability that counts how many times the player hits other players during
 * a window, then grants Strength scaled by that count. onInteract checks the held item, the
 * action, whether the ability is enabled and both cooldowns, consumes a use, then marks the player
 * in COMBO and starts their HITS count at zero. onDamage adds one for each player-on-player hit
 * while both entries exist. The task scheduled by giveComboEffects reads the final count, applies
 * the effect, messages the player and clears both entries. The static initializer must run
 * initConstants first, because the other two steps and the constructor index into constants and
 * strings.
 */
package dev.panda.ability.abilities.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.chat.ChatUtil;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Combo extends Ability {
    private final PandaAbility plugin = PandaAbility.get();

    /**
     * Players whose combo window is open; entries are added in onInteract and removed only by the
     * scheduled task in giveComboEffects.
     */
    private final Set<UUID> COMBO = Sets.newHashSet();
    /**
     * Hit count per player during the window, starting at constants[0] (0); the scheduled task
     * unboxes this value, so an entry must exist when it runs.
     */
    private final Map<UUID, Integer> HITS = Maps.newHashMap();

    public Combo() {
        // strings[0] is filled by the static initializer before any instance exists; it is null if
        // its decryption failed.
        super(strings[0]);
    }

    private static String[] strings;
    private static String[] stringParts;
    private static int[] constants;

    static {
        initConstants();
        loadStringParts();
        decryptStrings();
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if (isZero(isAbility(event.getItem()) ? 1 : 0)) {
            return;
        }

        // Only the two right-click actions continue; left clicks and physical actions with the
        // item are ignored.
        if (isZero(event.getAction().equals(Action.RIGHT_CLICK_AIR) ? 1 : 0) && !isNonZero(event.getAction().equals(Action.RIGHT_CLICK_BLOCK) ? 1 : 0)) {
            return;
        }

        // constants[1] is 1, so every right-click with this item is cancelled before any check,
        // whether or not the ability then fires.
        event.setCancelled(constants[1] != 0);

        Player player = event.getPlayer();

        if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
            plugin.getAbilityManager().disable(player, getName());
            return;
        }

        if (isNonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
            plugin.getAbilityManager().stillGlobalCooldown(player);
            player.updateInventory();
            return;
        }

        if (isNonZero(hasCooldown(player) ? 1 : 0)) {
            plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
            player.updateInventory();
            return;
        }

        // Either the uses manager handles consumption or the held stack is decremented; both flags
        // passed are false since constants[0] is 0.
        if (isNonZero(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) {
            plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
        } else {
            PlayerUtil.decrement(player, event.getItem(), constants[0] != 0, constants[0] != 0);
        }

        if (isNonZero(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
            plugin.getGlobalCooldownManager().setGlobalCooldown(player);
        }

        // The configured cooldown is in seconds and is converted to milliseconds for the
        // per-player cooldown.
        setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
        // giveComboEffects only schedules work; the COMBO and HITS entries added on the next two
        // lines are what that task later reads and removes.
        giveComboEffects(player);
        COMBO.add(player.getUniqueId());
        // Resets the count to 0 even if an entry already existed.
        HITS.put(player.getUniqueId(), constants[0]);

        plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
        plugin.getAbilityManager().playerMessage(player, getAbility());
    }

    @EventHandler
    private void onDamage(EntityDamageByEntityEvent event) {
        // Only damage dealt to a player counts.
        if (!isNonZero(event.getEntity() instanceof Player ? 1 : 0)) {
            return;
        }

        // The damager must itself be a player, so projectiles, whose damager is the projectile
        // entity, add no hits.
        if (!(event.getDamager() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getDamager();
        // Hits count only while the player has both entries, each adding constants[1] (1); without
        // ignoreCancelled, events cancelled by earlier listeners are counted too.
        if (isNonZero(COMBO.contains(player.getUniqueId()) ? 1 : 0) && isNonZero(HITS.containsKey(player.getUniqueId()) ? 1 : 0)) {
            HITS.put(player.getUniqueId(), HITS.get(player.getUniqueId()) + constants[1]);
        }
    }

    private void giveComboEffects(Player player) {
        // Runs after the delay of 120 given to runLater, reading and then clearing this player's
        // combo state, which closes the window.
        plugin.getTaskManager().runLater(() -> {
            int hits = HITS.get(player.getUniqueId());
            // constants[2] evaluates to 20, so the duration is 20 ticks per hit at amplifier 1
            // (Strength II); for example 6 hits give 120 ticks, six seconds, and zero hits give a
            // zero-length effect.
            player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, constants[2] * hits, constants[1]));
            player.playSound(player.getLocation(), Sound.ZOMBIE_INFECT, 1.0f, 1.0f);
            // The message is strings[1], then the hit count, then strings[2].
            ChatUtil.message(player, strings[constants[1]] + hits + strings[constants[3]]);
            HITS.remove(player.getUniqueId());
            COMBO.remove(player.getUniqueId());
        }, 120L);
    }

    public PandaAbility getPlugin() {
        return this.plugin;
    }

    /**
     * Returns the live set, so callers share and can change the combo state.
     */
    public Set<UUID> getCOMBO() {
        return this.COMBO;
    }

    public Map<UUID, Integer> getHITS() {
        return this.HITS;
    }

    /**
     * Builds three strings from pairs of stringParts, each pair being ciphertext then key: index 0
     * by DES from parts 0 and 1, indexes 1 and 2 by Blowfish from parts 2–3 and 4–5; clearing
     * stringParts afterwards means this can run only once.
     */
    private static void decryptStrings() {
        strings = new String[constants[4]];
        strings[constants[0]] = decryptDes(stringParts[constants[0]], stringParts[constants[1]]);
        strings[constants[1]] = decryptBlowfish(stringParts[constants[3]], stringParts[constants[4]]);
        strings[constants[3]] = decryptBlowfish(stringParts[constants[5]], stringParts[constants[6]]);
        stringParts = null;
    }

    private static void loadStringParts() {
        // Frame constants[0] (0) is this method's own frame, so this reads the source file name
        // recorded for the class; the text between the first ä (skipped by adding 1) and the last
        // ü is split on ö. If there is no ü, lastIndexOf gives -1 and substring throws during
        // class initialization.
        String fp = new Exception().getStackTrace()[constants[0]].getFileName();
        stringParts = fp.substring(fp.indexOf("\u00e4") + constants[1], fp.lastIndexOf("\u00fc")).split("\u00f6");
    }

    private static String decryptDes(String string, String key) {
        try {
            // The MD5 digest is 16 bytes; truncating it to constants[7] (8) gives the 8-byte key
            // DES requires.
            SecretKeySpec sk = new SecretKeySpec(
                    Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)),
                            constants[7]), "DES");
            Cipher c = Cipher.getInstance("DES");
            // constants[3] is 2, the value of Cipher.DECRYPT_MODE.
            c.init(constants[3], sk);
            return new String(c.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptBlowfish(String string, String key) {
        try {
            SecretKeySpec sk = new SecretKeySpec(
                    MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher c = Cipher.getInstance("Blowfish");
            c.init(constants[3], sk);
            return new String(c.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initConstants() {
        // Entries for indexes 0 to 7 evaluate to 0, 1, 20, 2, 3, 4, 5 and 8.
        constants = new int[8];
        constants[0] = (0xab ^ 0xba) & ~(0xd1 ^ 0xc0);
        constants[1] = " ".length();
        constants[2] = ((0x19 ^ 0x58) << " ".length() ^ 108 + 52 - 109 + 84) << (" ".length() << " ".length());
        constants[3] = " ".length() << " ".length();
        constants[4] = "   ".length();
        constants[5] = " ".length() << (" ".length() << " ".length());
        constants[6] = 0x17 ^ 0x12;
        constants[7] = " ".length() << "   ".length();
    }

    /**
     * Call sites turn booleans into 1 or 0 first, so true maps back to true here.
     */
    private static boolean isNonZero(final int value) {
        return value != 0;
    }

    private static boolean isZero(final int value) {
        return value == 0;
    }

}
