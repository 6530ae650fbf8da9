package dev.panda.ability.abilities.types;

import com.google.common.collect.Sets;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Makes the next ender-pearl teleport of a player fail after they use the ability item. A
 * right-click with the item, while the ability is enabled and the player is off cooldown, starts
 * the cooldown and adds the player's UUID to `cancelTeleport`. The teleport handler cancels the
 * first ENDER_PEARL teleport it sees for a marked player and clears the mark. On success the
 * interact event is not cancelled, so the item's normal use goes ahead.
 */
public class FakePearl extends Ability {

    /**
     * A UUID stays here until that player's next ender-pearl teleport, however much later that
     * happens.
     */
    private final Set<UUID> cancelTeleport;
    private final PandaAbility plugin;

    /**
     * Filled before `strings`; `constants[1]` serves as the true flag and `constants[2]` as the
     * cipher mode 2, decrypt.
     */
    private static int[] constants;
    private static String[] strings;

    private static void initConstants() {
        (constants = new int[3])[0] = (0xC5 ^ 0xC0) & ~(0x35 ^ 0x3A);
        constants[1] = " ".length();
        constants[2] = "  ".length();
    }

    /**
     * Identity comparison, which is correct for enum constants such as Action values.
     */
    private static boolean isSame(final Object first, final Object second) {
        return first == second;
    }

    private static boolean isFalse(final int value) {
        return value == 0;
    }

    public FakePearl() {
        super(FakePearl.strings[FakePearl.constants[0]]);
        this.plugin = PandaAbility.get();
        this.cancelTeleport = Sets.newHashSet();
    }

    @EventHandler
    private void onInteract(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        if (isFalse(this.isAbility(player.getItemInHand()) ? 1 : 0)) {
            return;
        }
        // Only right-clicks, on air or on a block, use the ability.
        if (isSame(event.getAction(), Action.RIGHT_CLICK_AIR) || isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            if (isFalse(this.plugin.getAbilityManager().isEnable(this.getAbility()) ? 1 : 0)) {
                // Cancels the use so the item does no normal work while the ability is disabled.
                event.setCancelled(FakePearl.constants[1] != 0);
                this.plugin.getAbilityManager().disable(player, this.plugin.getAbilityManager().getName(this.getAbility()));
                return;
            }
            // On cooldown the use is cancelled and the inventory resent so the client keeps the
            // item.
            if (this.hasCooldown(player)) {
                event.setCancelled(FakePearl.constants[1] != 0);
                this.plugin.getAbilityManager().stillCooldown(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getCooldown(player));
                player.updateInventory();
                return;
            }
            this.setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
            // Marks the player before the pearl can land, so the matching teleport event finds the
            // mark.
            this.cancelTeleport.add(player.getUniqueId());
            this.plugin.getAbilityManager().cooldownExpired(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
            this.plugin.getAbilityManager().playerMessage(player, this.getAbility());
        }
    }

    @EventHandler
    private void onTeleport(final PlayerTeleportEvent event) {
        if ((event.getCause().equals(PlayerTeleportEvent.TeleportCause.ENDER_PEARL) ? 1 : 0) != 0) {
            if ((this.cancelTeleport.contains(event.getPlayer().getUniqueId()) ? 1 : 0) != 0) {
                // Cancels only one teleport and then drops the mark, so later pearls teleport
                // normally.
                event.setCancelled(FakePearl.constants[1] != 0);
                this.cancelTeleport.remove(event.getPlayer().getUniqueId());
            }
        }
    }

    // Decrypts an encrypted string constant; returns null on failure
    private static String decrypt(final String encrypted, final String key) {
        try {
            // The full digest is the Blowfish key, and `constants[2]` sets decrypt mode.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(FakePearl.constants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static void initStrings() {
        (strings = new String[FakePearl.constants[1]])[FakePearl.constants[0]] = decrypt("", "");
    }

    static {
        initConstants();
        initStrings();
    }
    
}
