/*
 * Marks snowballs thrown with the ability item and punishes the players they hit. onInteract gates
 * a right-click on the enabled flag and the per-player cooldown, cancelling the event only when
 * the use is refused; on success it starts the cooldown and sends the messages. onLaunch tags each
 * projectile launched by a player holding the ability item with metadata keyed by the ability
 * name. onDamage checks for that tag when a Snowball hits a player, then replaces the victim's
 * Slowness and Blindness and notifies both players. The static block must build intConstants
 * before stringConstants, since decrypt reads the key length and cipher mode from it.
 */
package dev.panda.ability.abilities.types;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class SnowBall extends Ability {
    private final PandaAbility plugin = PandaAbility.get();
    private static String[] stringConstants;
    /**
     * Values after initIntConstants: 0, 1, 120 (effect duration), 8 (DES key length in bytes) and
     * 2 (Cipher.DECRYPT_MODE).
     */
    private static int[] intConstants;

    static {
        initIntConstants();
        initStringConstants();
    }
    
    @EventHandler
    public void onLaunch(final ProjectileLaunchEvent projectileLaunchEvent) {
        // The shooter can be a non-player source; only player shots go on, which is what makes the
        // cast on the next line hold.
        if (isNonZero(projectileLaunchEvent.getEntity().getShooter() instanceof Player ? 1 : 0)) {
            final Player player = (Player)projectileLaunchEvent.getEntity().getShooter();
            if (isNonZero(this.isAbility(player.getItemInHand()) ? 1 : 0)) {
                // The tag is the only link between launch and hit: onDamage looks up the same
                // ability-name key and checks only its presence, never the stored true.
                projectileLaunchEvent.getEntity().setMetadata(this.getAbility(), new FixedMetadataValue(this.plugin, intConstants[1] != 0));
            }
        }
    }
    
    @EventHandler
    public void onInteract(final PlayerInteractEvent playerInteractEvent) {
        final Player player = playerInteractEvent.getPlayer();
        if (isZero(this.isAbility(player.getItemInHand()) ? 1 : 0)) {
            return;
        }
        // True only for RIGHT_CLICK_AIR or RIGHT_CLICK_BLOCK.
        if (!isZero(playerInteractEvent.getAction().equals(Action.RIGHT_CLICK_AIR) ? 1 : 0) || isNonZero(playerInteractEvent.getAction().equals(Action.RIGHT_CLICK_BLOCK) ? 1 : 0)) {
            if (isZero(this.plugin.getAbilityManager().isEnable(this.getAbility()) ? 1 : 0)) {
                // Cancelling here stops the item's normal use when the ability is disabled; the
                // success path leaves the event alone, so that use goes ahead.
                playerInteractEvent.setCancelled(intConstants[1] != 0);
                this.plugin.getAbilityManager().disable(player, this.plugin.getAbilityManager().getName(this.getAbility()));
                return;
            }
            if (isNonZero(this.hasCooldown(player) ? 1 : 0)) {
                playerInteractEvent.setCancelled(intConstants[1] != 0);
                this.plugin.getAbilityManager().stillCooldown(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getCooldown(player));
                player.updateInventory();
                return;
            }
            // No PlayerUtil.decrement call here; only the cooldown is set. Seconds from config become
            // milliseconds, so 15 becomes 15000.
            this.setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
            this.plugin.getAbilityManager().cooldownExpired(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
            this.plugin.getAbilityManager().playerMessage(player, this.getAbility());
        }
    }
    
    private static boolean isNonZero(final int n) {
        return n != 0;
    }
    
    private static void initStringConstants() {
        // Size 1, holding just the ability name at index 0.
        stringConstants = new String[intConstants[1]];
        stringConstants[intConstants[0]] = decrypt("CemeoT/2MN/Ai92gFDg4NQ==", "yqSJz");
    }
    
    private static boolean isZero(final int n) {
        return n == 0;
    }

    @EventHandler
    public void onDamage(final EntityDamageByEntityEvent entityDamageByEntityEvent) {
        if (isNonZero(entityDamageByEntityEvent.getEntity() instanceof Player ? 1 : 0) && isNonZero(entityDamageByEntityEvent.getDamager() instanceof Projectile ? 1 : 0)) {
            final Player player = (Player)entityDamageByEntityEvent.getEntity();
            final Projectile projectile = (Projectile)entityDamageByEntityEvent.getDamager();
            // Needs both the Snowball type and the ability tag, so other projectiles and untagged
            // snowballs leave the hit unchanged.
            if (isNonZero(projectile instanceof Snowball ? 1 : 0) && isNonZero(projectile.hasMetadata(this.getAbility()) ? 1 : 0)) {
                // The cast holds for snowballs tagged by onLaunch, which tags only projectiles
                // whose shooter is a Player.
                final Player shooter = (Player)projectile.getShooter();
                // Removing first lets the new effects replace any existing Slowness or Blindness,
                // whatever its level or remaining time.
                player.removePotionEffect(PotionEffectType.SLOW);
                player.removePotionEffect(PotionEffectType.BLINDNESS);
                // Duration 120 ticks with amplifier 1 gives level II for 6 seconds at 20 ticks per
                // second.
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, intConstants[2], intConstants[1]));
                player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, intConstants[2], intConstants[1]));
                this.plugin.getAbilityManager().targetMessage(player, shooter, this.getAbility());
            }
        }
    }
    
    public SnowBall() {
        super(stringConstants[intConstants[0]]);
    }
    
    // Decodes a Base64 DES-encrypted string using the first 8 bytes of an MD5 hash of the given key.
    private static String decrypt(final String encoded, final String key) {
        try {
            // DES takes an 8-byte key, so the 16-byte MD5 digest has to be cut down before
            // SecretKeySpec can be used by cipher.init.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[3]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[4], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            // A failed decryption leaves null as the ability name passed to the Ability
            // constructor.
            return null;
        }
    }
    
    private static void initIntConstants() {
        intConstants = new int[5];
        // A value ANDed with its own complement is always 0.
        intConstants[0] = (0x81 ^ 0xB5) & ~(0x81 ^ 0xB5);
        intConstants[1] = " ".length();
        // 0x37 ^ 0x44 is 0x73 and 0x88 ^ 0x83 is 0x0B, giving 0x78, which is 120.
        intConstants[2] = 0x37 ^ 0x44 ^ (0x88 ^ 0x83);
        intConstants[3] = (0x74 ^ 0x7C);
        intConstants[4] = "  ".length();
    }
}
