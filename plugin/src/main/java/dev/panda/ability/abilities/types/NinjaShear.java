/*
 * Lets the holder of an item teleport to the last player who hit them. onDamage watches
 * player-versus-player hits: it starts a 15-second CooldownUtil timer on the victim and records
 * the attacker in the tagged map. onInteract handles right-clicks with the item. It cancels the
 * click and refuses when the ability is disabled or on cooldown. It also needs a CooldownUtil
 * timer under strings[2] and an online tagged attacker. It then teleports the user to that
 * attacker, plays effects, consumes one item and starts the ability cooldown. Both handlers share
 * the tagged map on this instance, and the static block fills constants before strings.
 */
package dev.panda.ability.abilities.types;

import com.google.common.collect.Maps;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.CooldownUtil;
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

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class NinjaShear extends Ability {
    private final PandaAbility plugin;
    // damaged player -> last player who hit them
    private final Map<UUID, UUID> tagged;
    private static int[] constants;
    private static String[] strings;

    public NinjaShear() {
        // constants[0] is 0, so the name comes from the first slot of strings.
        super(NinjaShear.strings[NinjaShear.constants[0]]);
        this.plugin = PandaAbility.get();
        // A plain map keeps one attacker per victim, so a later hit overwrites the earlier
        // attacker.
        this.tagged = Maps.newHashMap();
    }

    @EventHandler
    private void onDamage(final EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player && event.getDamager() instanceof Player) {
            final Player damager = (Player)event.getDamager();
            final Player damaged = (Player)event.getEntity();
            // Every hit restarts the victim's timer. For example, a second hit 10 seconds after
            // the first makes the timer run until 25 seconds after that first hit.
            CooldownUtil.setCooldown(NinjaShear.strings[NinjaShear.constants[1]], damaged, TimeUnit.SECONDS.toMillis(15L));
            this.tagged.put(damaged.getUniqueId(), damager.getUniqueId());
        }
    }

    @EventHandler
    private void onInteract(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        if (!this.isAbility(player.getItemInHand())) {
            return;
        }
        if (event.getAction().equals(Action.RIGHT_CLICK_AIR) || event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
            // constants[1] is 1, so every right-click with the item is cancelled before any check,
            // including a successful use.
            event.setCancelled(NinjaShear.constants[1] != 0);
            if (isZero(this.plugin.getAbilityManager().isEnable(this.getAbility()) ? 1 : 0)) {
                this.plugin.getAbilityManager().disable(player, this.plugin.getAbilityManager().getName(this.getAbility()));
                return;
            }
            if (this.hasCooldown(player)) {
                event.setCancelled(NinjaShear.constants[1] != 0);
                this.plugin.getAbilityManager().stillCooldown(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getCooldown(player));
                player.updateInventory();
                return;
            }
            // Without a CooldownUtil timer under strings[2], the click ends here silently, without
            // using the item or starting the cooldown.
            if (isZero(CooldownUtil.hasCooldown(NinjaShear.strings[NinjaShear.constants[2]], player) ? 1 : 0)) {
                return;
            }
            // Looks up the user's last attacker; if that player is offline the lookup gives null
            // and the click ends.
            final Player target = Bukkit.getPlayer(this.tagged.get(player.getUniqueId()));
            if (target == null) {
                return;
            }
            // The user lands on the attacker's current position, not on the spot where the hit
            // happened.
            player.teleport(target.getLocation());
            // Three ENDER_SIGNAL effects play at the arrival point, each with data value 5.
            player.getWorld().playEffect(player.getLocation(), Effect.ENDER_SIGNAL, NinjaShear.constants[3]);
            player.getWorld().playEffect(player.getLocation(), Effect.ENDER_SIGNAL, NinjaShear.constants[3]);
            player.getWorld().playEffect(player.getLocation(), Effect.ENDER_SIGNAL, NinjaShear.constants[3]);
            // One item is consumed only after every check has passed.
            PlayerUtil.decrement(player, player.getItemInHand(), false, false);
            this.setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
            this.plugin.getAbilityManager().cooldownExpired(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
            this.plugin.getAbilityManager().playerMessage(player, this.getAbility());
            // Passes the attacker as the first argument and the user as the second.
            this.plugin.getAbilityManager().targetMessage(target, player, this.getAbility());
        }
    }

    static {
        // Order matters: initStrings takes its array size, key length and cipher mode from
        // constants.
        initConstants();
        initStrings();
    }

    private static void initConstants() {
        (NinjaShear.constants = new int[6])[0] = 0;
        NinjaShear.constants[1] = " ".length();
        NinjaShear.constants[2] = "  ".length();
        NinjaShear.constants[3] = 5;
        NinjaShear.constants[4] = "   ".length();
        NinjaShear.constants[5] = 8;
    }

    // Base64-decodes the input and XORs it with the repeating key
    private static String decodeXor(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder builder = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        // i walks the key and wraps via i % key length. With key "ab", characters 0, 1 and 2 are
        // XORed with 'a', 'b' and 'a'. A non-empty input needs a non-empty key, or the % throws
        // ArithmeticException.
        int i = NinjaShear.constants[0];
        final char[] chars = encoded.toCharArray();
        final int j = chars.length;
        int k = NinjaShear.constants[0];
        while (isLess(k, j)) {
            final char c = chars[k];
            builder.append((char)(c ^ keyChars[i % keyChars.length]));
            "".length();
            ++i;
            ++k;
            "".length();
            if (4 < 3) {
                return null;
            }
        }
        return String.valueOf(builder);
    }

    private static boolean isLess(final int a, final int b) {
        return a < b;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }

    // DES-decrypts the Base64 input with a key derived from the digest of the given key
    private static String decryptDes(final String s, final String key) {
        try {
            // The digest is cut or padded to constants[5], 8 bytes, the DES key size; constants[2]
            // is 2, which equals Cipher.DECRYPT_MODE.
            final SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), NinjaShear.constants[5]), "DES");
            final Cipher c = Cipher.getInstance("DES");
            c.init(NinjaShear.constants[2], keySpec);
            return new String(c.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            // Any failure is printed and yields null, which is then stored in strings.
            exception.printStackTrace();
            return null;
        }
    }

    private static void initStrings() {
        (NinjaShear.strings = new String[NinjaShear.constants[4]])[NinjaShear.constants[0]] = decryptDes("", "");
        NinjaShear.strings[NinjaShear.constants[1]] = decryptDes("", "");
        NinjaShear.strings[NinjaShear.constants[2]] = decodeXor("", "");
    }
}
