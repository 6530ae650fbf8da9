/*
 * Runs the switcher ability: a player right-clicks with the ability item to throw it, and if the
 * thrown egg or snowball hits a player, the two players swap places. onInteract blocks the throw
 * when the ability is disabled or on cooldown, and otherwise starts the cooldown and leaves the
 * event alone so the throw happens. onLaunch tags each projectile thrown by a player holding the
 * item with metadata named after the ability, and onDamage acts only on projectiles carrying that
 * tag. The ability name is built once in the static block.
 */
package dev.panda.ability.abilities.types;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.metadata.FixedMetadataValue;

public class Switcher extends Ability {

    public Switcher() {
        super(decodedStrings[configInts[0]]);
    }
    private final PandaAbility plugin = PandaAbility.get();
    /**
     * configInts[0] is 0, the name slot and the start of the key cycle; configInts[1] is 1 and
     * stands for true.
     */
    private static int[] configInts;
    private static String[] decodedStrings;

    static {
        // initConfigInts must run first, because initDecodedStrings sizes its array and picks its
        // slot from configInts.
        initConfigInts();
        initDecodedStrings();
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {

        Player player = event.getPlayer();

        if (isZero(isAbility(player.getItemInHand()) ? configInts[1] : 0)) return;

        // Only right-clicks in the air or on a block throw the item; other actions are ignored.
        if ((!isZero(event.getAction().equals(Action.RIGHT_CLICK_AIR) ? configInts[1] : 0)
                || toBool(event.getAction().equals(Action.RIGHT_CLICK_BLOCK) ? configInts[1] : 0))) {
            // Cancelling here stops the throw, so a disabled ability never launches a tagged
            // projectile.
            if (isZero(plugin.getAbilityManager().isEnable(this.getAbility()) ? configInts[1] : 0)) {
                event.setCancelled(configInts[1] != 0);
                plugin.getAbilityManager().disable(
                        player,
                        plugin.getAbilityManager().getName(this.getAbility())
                );

                return;
            }

            // While on cooldown the throw is cancelled, the time left is reported and the
            // inventory is sent to the client again.
            if (toBool(hasCooldown(player) ? configInts[1] : 0)) {
                event.setCancelled(configInts[1] != 0);
                plugin.getAbilityManager().stillCooldown(player, plugin.getAbilityManager()
                        .getName(this.getAbility()), getCooldown(player));
                player.updateInventory();
                return;
            }

            // The event is not cancelled on this path, so the throw goes ahead and onLaunch tags
            // the projectile.
            this.setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(this.getAbility())));
            plugin.getAbilityManager().cooldownExpired(player, plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
            plugin.getAbilityManager().playerMessage(
                    player,
                    this.getAbility()
            );
        }
    }

    @EventHandler
    public void onDamage(final EntityDamageByEntityEvent event) {

        // Only projectiles that hit a player go on; the player who was hit is the one who gets
        // swapped.
        if (!(toBool(event.getEntity() instanceof Player ? configInts[1] : 0)
                && toBool(event.getDamager() instanceof Projectile ? configInts[1] : 0))) return;

        Player player = (Player) event.getEntity();
        Projectile projectile = (Projectile) event.getDamager();

        // The egg and snowball branches do the same thing; other projectile types are ignored even
        // if tagged.
        if (toBool(projectile instanceof Egg ? configInts[1] : 0)) {
            if (!toBool(projectile.hasMetadata(this.getAbility()) ? configInts[1] : 0)) return;

            // The cast to Player matches onLaunch, which only tags projectiles whose shooter is a
            // Player.
            Player shooter = (Player) projectile.getShooter();
            // Both positions are saved before either teleport, so the shooter is sent to where the
            // hit player stood before being moved.
            Location location = player.getLocation().clone();
            Location shooterLocation = shooter.getLocation().clone();

            player.teleport(shooterLocation);
            shooter.teleport(location);
            plugin.getAbilityManager().targetMessage(
                    player,
                    shooter,
                    this.getAbility()
            );
        } else if (toBool(projectile instanceof Snowball ? configInts[1] : 0)) {
            if (!toBool(projectile.hasMetadata(this.getAbility()) ? configInts[1] : 0)) return;

            Player shooter = (Player) projectile.getShooter();
            Location location = player.getLocation().clone();
            Location shooterLocation = shooter.getLocation().clone();

            player.teleport(shooterLocation);
            shooter.teleport(location);
            plugin.getAbilityManager().targetMessage(
                    player,
                    shooter,
                    this.getAbility()
            );
        }
    }

    @EventHandler
    public void onLaunch(ProjectileLaunchEvent event) {
        if (!toBool(event.getEntity().getShooter() instanceof Player ? configInts[1] : 0)) return;
        Player player = (Player) event.getEntity().getShooter();
        // The held item is checked when the projectile is launched, so only throws made with the
        // ability item get tagged.
        if (!toBool(isAbility(player.getItemInHand()) ? configInts[1] : 0)) return;

        // The tag is keyed by the ability name and holds true; onDamage checks for this key to
        // tell ability throws from ordinary ones.
        event.getEntity().setMetadata(this.getAbility(), new FixedMetadataValue(plugin, configInts[1] != 0));
    }

    private static void initConfigInts() {
        configInts = new int[2];
        // 68 ^ 36 and 100 ^ 4 are both 96, and 96 & ~96 is 0.
        configInts[0] = (68 ^ 36) & ~(100 ^ 4);
        configInts[1] = (104 ^ 105);
    }

    private static void initDecodedStrings() {
        decodedStrings = new String[configInts[1]];
        decodedStrings[configInts[0]] = xorDecode("", "");
    }

    /**
     * Base64-decodes the input as UTF-8 text, then XORs each character with the key's characters
     * in turn, starting at key position configInts[0].
     */
    private static String xorDecode(String input, String key) {
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] keyArray = key.toCharArray();
        int keyIndex = configInts[0];

        for (char inputChar : input.toCharArray()) {
            // The modulo makes the key repeat: with a 3-character key, the fourth input character
            // uses key character 0 again.
            char keyChar = keyArray[keyIndex % keyArray.length];
            char encryptedChar = (char) (inputChar ^ keyChar);
            result.append(encryptedChar);
            keyIndex++;
            }
        return String.valueOf(result);
    }

    private static boolean isZero(int i) {
        return i == 0;
    }

    private static boolean toBool(int i) {
        return i != 0;
    }
}
