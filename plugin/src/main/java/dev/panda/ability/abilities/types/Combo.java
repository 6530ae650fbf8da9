package dev.panda.ability.abilities.types;

import com.google.common.collect.Maps;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.chat.ChatUtil;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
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

/**
 * Starts a combo window when a holder hits a player with the ability item while enabled and off
 * cooldown. The activation uses up one item, starts the cooldown and sets the attacker's entry in
 * `hits` to the starting value. Every later player-on-player hit by that attacker during the
 * window adds one. After 120 ticks a scheduled task grants Strength whose length grows with the
 * count, plays a sound, sends a message and removes the entry. Left-clicks with the item while on
 * cooldown are cancelled with a reminder.
 */
public class Combo extends Ability {

    private final PandaAbility plugin;
    /**
     * Keyed by the attacker's UUID; an entry exists only from activation until the delayed task
     * removes it, and its presence is what turns counting on.
     */
    private Map<UUID, Integer> hits;

    /**
     * Filled before `strings` in the static block, since string setup and `decryptDes` read from
     * it.
     */
    private static int[] constants;
    private static String[] strings;

    /**
     * `constants[3]` is 2, matching `Cipher.DECRYPT_MODE`, and `constants[5]` is the length the
     * key digest is cut to.
     */
    private static void initConstants() {
        (constants = new int[6])[0] = (0x2a ^ 0x24) & ~(0x16 ^ 0x18);
        constants[1] = " ".length();
        constants[2] = 0x75 ^ 8 ^ (0x69 ^ 0);
        constants[3] = "  ".length();
        constants[4] = "   ".length();
        constants[5] = 105 + 102 - 155 + 94 ^ 70 + 10 - -52 + 22;
    }

    private static boolean isLess(final int left, final int right) {
        return left < right;
    }

    // Base64-decodes the input and XORs it with the repeating key
    private static String decodeXor(String first, final String key) {
        first = new String(Base64.getDecoder().decode(first.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int keyIndex = Combo.constants[0];
        final char[] chars = first.toCharArray();
        int i = Combo.constants[0];
        // Each input char is XORed with the key char at `keyIndex % key length`, so a short key
        // repeats over a long input.
        while (isLess(i, chars.length)) {
            sb.append((char)(chars[i] ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
            ++i;
            // Always false
            if (((84 + 134 - 141 + 79 ^ 149 + 140 - 135 + 8) & (98 + 40 - 30 + 26 ^ 127 + 1 - -36 + 20 ^ -" ".length())) < -" ".length()) {
                return null;
            }
        }
        return String.valueOf(sb);
    }

    // Decrypts an encrypted string constant; returns null on failure
    private static String decryptDes(final String encrypted, final String key) {
        try {
            // The digest is cut to `constants[5]` bytes to form the DES key.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), Combo.constants[5]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Combo.constants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            // On failure the stack trace is printed and null goes into the string table.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Index 0 holds the ability name; indices 1 and 3 hold the text placed before and after the
     * hit count in the message.
     */
    private static void initStrings() {
        (strings = new String[Combo.constants[4]])[Combo.constants[0]] = decodeXor("", "");
        strings[Combo.constants[1]] = decryptDes("", "");
        strings[Combo.constants[3]] = decryptDes("", "");
    }

    public PandaAbility getPlugin() {
        return this.plugin;
    }

    public Map<UUID, Integer> getHits() {
        return this.hits;
    }

    public void setHits(final Map<UUID, Integer> hits) {
        this.hits = hits;
    }

    public Combo() {
        // Reads the static string table, which the static block has filled by now.
        super(Combo.strings[Combo.constants[0]]);
        this.plugin = PandaAbility.get();
        this.hits = Maps.newHashMap();
    }

    @EventHandler
    private void onDamage(final EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player ? (1 != 0) : (Combo.constants[0] != 0)) {
            if (event.getDamager() instanceof Player ? (1 != 0) : (Combo.constants[0] != 0)) {
                final Player player = (Player)event.getDamager();
                final Player target = (Player)event.getEntity();
                // Counting comes before the item check, so during a window a hit on a player with
                // any item adds `constants[1]`.
                if (this.hits.containsKey(player.getUniqueId())) {
                    this.hits.put(player.getUniqueId(), this.hits.get(player.getUniqueId()) + Combo.constants[1]);
                }
                if (!this.isAbility(player.getItemInHand())) {
                    return;
                }
                // A disabled ability sends only the disable notice; no window starts.
                if (!this.plugin.getAbilityManager().isEnable(this.getAbility())) {
                    this.plugin.getAbilityManager().disable(player, this.plugin.getAbilityManager().getName(this.getAbility()));
                    return;
                }
                if (this.hasCooldown(player)) {
                    this.plugin.getAbilityManager().stillCooldown(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getCooldown(player));
                    return;
                }
                // Activation resets the count to `constants[0]`; only later hits raise it.
                this.hits.put(player.getUniqueId(), Combo.constants[0]);
                PlayerUtil.decrement(player, player.getItemInHand(), false, false);
                this.setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
                // Runs 120 ticks later, which is six seconds at the normal 20 ticks per second.
                PandaAbility.get().getTaskManager().runLater(() -> {
                    final int amplifier = this.hits.get(player.getUniqueId());
                    // Duration is `constants[2]` ticks per counted hit at amplifier
                    // `constants[1]`; for example four hits give `4 * constants[2]` ticks, and no
                    // hits give a zero-length effect.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, Combo.constants[2] * amplifier, Combo.constants[1]));
                    player.playSound(player.getLocation(), Sound.ZOMBIE_INFECT, 1.0f, 1.0f);
                    player.sendMessage(ChatUtil.translate(String.valueOf(new StringBuilder().append(Combo.strings[Combo.constants[1]]).append(amplifier).append(Combo.strings[Combo.constants[3]]))));
                    // Removing the entry ends counting, since the damage handler adds only to
                    // existing keys.
                    this.hits.remove(player.getUniqueId());
                    return;
                }, 120L);
                // These run at activation, not when the delayed task fires.
                this.plugin.getAbilityManager().cooldownExpired(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
                this.plugin.getAbilityManager().playerMessage(player, this.getAbility());
                this.plugin.getAbilityManager().targetMessage(target, player, this.getAbility());
            }
        }
    }

    @EventHandler
    private void onInteract(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        // Non-holders and right-clicks pass through untouched.
        if (this.isAbility(player.getItemInHand()) ? (1 != 0) : (Combo.constants[0] != 0)) {
            if (event.getAction().equals(Action.LEFT_CLICK_AIR) || event.getAction().equals(Action.LEFT_CLICK_BLOCK)) {
                if (this.hasCooldown(player)) {
                    event.setCancelled(Combo.constants[1] != 0);
                    this.plugin.getAbilityManager().stillCooldown(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getCooldown(player));
                    player.updateInventory();
                }
            }
        }
    }

    static {
        // Constants first, because `initStrings` and `decryptDes` depend on them.
        initConstants();
        initStrings();
    }

}
