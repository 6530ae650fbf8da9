package dev.panda.ability.abilities.types;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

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

/**
 * Fires a snowball that slows the player it hits. A right-click with the item is always cancelled.
 * When the ability is enabled and the holder is off cooldown, it launches a snowball and starts
 * the cooldown. `onLaunch` tags any projectile fired by a player holding the item, using metadata
 * keyed by the ability name. `onDamage` slows a player hit by a tagged snowball and sends the
 * target message. The tag links the two handlers, so a snowball without it does nothing extra.
 */
public class FreezeGun extends Ability {

    private final PandaAbility plugin = PandaAbility.get();
    private static String[] stringConstants;
    private static int[] intConstants;

    public FreezeGun() {
        // The name is read from the static string table, which the static block has filled.
        super(stringConstants[intConstants[0]]);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        if (isZero(isAbility(player.getItemInHand()) ? 1 : 0))
            return;
        // Anything other than a right-click on air or on a block is ignored.
        if (isZero(event.getAction().equals(Action.RIGHT_CLICK_AIR) ? 1 : 0) && !isNonZero(event.getAction().equals(Action.RIGHT_CLICK_BLOCK) ? 1 : 0))
            return;
        // Cancelled before the enabled and cooldown checks, so the item's normal right-click never
        // goes ahead, even when the ability refuses.
        event.setCancelled(intConstants[1] != 0);
        if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
            plugin.getAbilityManager()
                    .disable(player, plugin.getAbilityManager().getName(getAbility()));
            return;
        }
        if (isNonZero(hasCooldown(player) ? 1 : 0)) {
            plugin.getAbilityManager().stillCooldown(
                    player,
                    plugin.getAbilityManager().getName(getAbility()),
                    getCooldown(player)
            );
            // Resends the inventory so the client stays in line with the cancelled use.
            player.updateInventory();
            return;
        }
        // The snowball comes from the holder and is aimed where they look; the cooldown is set
        // only once it has launched.
        final Snowball snowball = player.launchProjectile(Snowball.class);
        snowball.setFallDistance(100.0F);
        this.setCooldown(player,
                TimeUnit.SECONDS.toMillis(
                        plugin.getAbilityManager().getCooldown(getAbility())
                )
        );
        plugin.getAbilityManager().cooldownExpired(player, plugin.getAbilityManager().getName(getAbility()), this.getAbility());
        plugin.getAbilityManager().playerMessage(player, this.getAbility());
    }

    @EventHandler
    public void onLaunch(ProjectileLaunchEvent event) {
        // Only player-fired projectiles can be tagged, which makes the shooter cast in `onDamage`
        // hold for tagged snowballs.
        if (isNonZero(event.getEntity().getShooter() instanceof Player ? 1 : 0)) {
            final Player player = (Player) event.getEntity().getShooter();
            // The check uses the item held at launch time; whichever projectile the holder fires
            // is tagged, but only snowballs act on the tag.
            if (isNonZero(isAbility(player.getItemInHand()) ? 1 : 0)) {
                // The metadata key is the ability name, owned by the plugin instance, with a true
                // value.
                event.getEntity().setMetadata(
                        getAbility(),
                        new FixedMetadataValue(
                                plugin,
                                intConstants[1] != 0
                        )
                );
            }
        }
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only players hit by a projectile are handled; melee damage is ignored.
        if (isNonZero(event.getEntity() instanceof Player ? 1 : 0) && isNonZero(event.getDamager() instanceof Projectile ? 1 : 0)) {
            final Player player = (Player) event.getEntity();
            final Projectile projectile = (Projectile) event.getDamager();
            // Both conditions are needed: an untagged snowball and a tagged non-snowball each pass
            // through unchanged.
            if (isNonZero(projectile instanceof Snowball ? 1 : 0)
                    && isNonZero(projectile.hasMetadata(this.getAbility()) ? 1 : 0)) {
                Player damager = (Player) projectile.getShooter();
                // The old Slowness is removed first, so the new effect is not ignored in favour of
                // a stronger one already present.
                player.removePotionEffect(PotionEffectType.SLOW);
                // Duration is `intConstants[2]` ticks at amplifier `intConstants[3]`.
                player.addPotionEffect(new PotionEffect(
                        PotionEffectType.SLOW,
                        intConstants[2],
                        intConstants[3]
                ));
                plugin.getAbilityManager().targetMessage(player, damager, getAbility());
            }
        }
    }

    private static boolean isZero(int n) {
        return n == 0;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static void initInts() {
        intConstants = new int[4];
        // Serves as index 0 and as the starting key position in `xorDecode`.
        intConstants[0] = (161 ^ 191) & ~(117 ^ 107);
        intConstants[1] = 1;
        intConstants[2] = 1 + (22 ^ 32) - -(128 ^ 161) + (57 ^ 73);
        intConstants[3] = 198 ^ 194;
    }

    private static void initStrings() {
        // Holds only the ability name at index 0.
        stringConstants = new String[intConstants[1]];
        stringConstants[intConstants[0]] = xorDecode("", "");
    }

    static {
        initInts();
        initStrings();
    }

    private static String xorDecode(String input, String key) {
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        StringBuilder decoded = new StringBuilder();
        char[] keyArray = key.toCharArray();
        int keyIndex = intConstants[0];
        for (char character : input.toCharArray()) {
            // The key index wraps through the modulo, so the key repeats across the whole input.
            decoded.append((char) (character ^ keyArray[keyIndex % keyArray.length]));
            keyIndex++;
        }
        return String.valueOf(decoded);
    }

}
