/*
 * Makes a fishing-rod ability pull its user toward the hook. onInteract screens right-clicks with
 * the item: when the ability manager reports the ability disabled, or this player's cooldown is
 * still running, it cancels the click and sends the manager's message, and otherwise leaves the
 * click alone. onGrappling reacts to fish events with the item in hand. When the hook has stuck in
 * the ground or the cast failed against a solid spot, it launches the player at the hook, wears
 * the rod, starts the cooldown and notifies the manager. The static block fills the int table
 * before the string table, and the constructor reads the ability name from the string table.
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

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class Grappling extends Ability {

    private final PandaAbility plugin = PandaAbility.get();
    private static String[] stringConstants;
    private static int[] intConstants;

    public Grappling() {
        // intConstants[0] evaluates to 0, so the name comes from the only slot of stringConstants.
        super(stringConstants[intConstants[0]]);
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        if (isZero(isAbility(player.getItemInHand()) ? 1 : 0))
            return;
        // Continues only for RIGHT_CLICK_AIR or RIGHT_CLICK_BLOCK; left clicks and physical
        // actions fall through untouched.
        if (isZero(event.getAction().equals(Action.RIGHT_CLICK_AIR) ? 1 : 0) && !isNonZero(event.getAction().equals(Action.RIGHT_CLICK_BLOCK) ? 1 : 0))
            return;
        if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
            // intConstants[1] is 1, so this always cancels the click.
            event.setCancelled(intConstants[1] != 0);
            plugin.getAbilityManager()
                    .disable(player, plugin.getAbilityManager().getName(getAbility()));
            return;
        }
        if (isNonZero(hasCooldown(player) ? 1 : 0)) {
            event.setCancelled(intConstants[1] != 0);
            plugin.getAbilityManager().stillCooldown(
                    player,
                    plugin.getAbilityManager().getName(getAbility()),
                    getCooldown(player)
            );
            // Resends the inventory so the client shows the rod as it stands after the cancelled
            // click.
            player.updateInventory();
        }
    }

    @EventHandler
    public void onGrappling(PlayerFishEvent event) {
        final Player player = event.getPlayer();
        final ItemStack item = player.getItemInHand();
        final Location location = event.getHook().getLocation();
        // The block one above the hook; if it is not air, that alone allows the pull.
        final Location aboveHook = new Location(location.getWorld(), location.getX(), location.getY() + 1.0D, location.getZ());
        final Location hookBlockLocation = (location.getBlock().getLocation());
        hookBlockLocation.setY(location.getBlock().getLocation().getY() - 1D);
        // Goes on only with the ability item in hand and when the state is FAILED_ATTEMPT or
        // IN_GROUND, so reeling in a catch does nothing here.
        if (isNonZero(isAbility(item) ? 1 : 0) && ((!notSame(event.getState(),
                PlayerFishEvent.State.FAILED_ATTEMPT)) || isSame(event.getState(), PlayerFishEvent.State.IN_GROUND))) {
            final Location playerLocation = player.getLocation();
            int playerX = playerLocation.getBlockX();
            int playerZ = playerLocation.getBlockZ();
            final Location hookLocation = event.getHook().getLocation();
            final int xBlock = hookLocation.getBlockX();
            final int zBlock = hookLocation.getBlockZ();
            // Lowers the point by one to test the block under the hook. It is raised back before
            // the launch vector is built, but the distance below is measured from the lowered
            // point.
            hookLocation.setY(hookLocation.getY() - 1.0D);
            // Pulls in three cases. First, when the hook is off the player's block on both X and Z
            // and rests on something other than air or still water. Second, when the block above
            // the hook is not air. Third, whenever the hook is in the ground.
            if ((isNotEqualInt(playerX, xBlock) && isNotEqualInt(playerZ, zBlock))
                    && (((notSame(hookLocation.getBlock().getType(), Material.AIR))
                    && !isSame(hookLocation.getBlock().getType(), Material.STATIONARY_WATER)))
                    || (!isSame(aboveHook.getBlock().getType(), Material.AIR)) || isSame(event.getState(), PlayerFishEvent.State.IN_GROUND)) {
                final double distance = hookLocation.distance(playerLocation);

                final double hookY = hookLocation.getY();
                hookLocation.setY(hookY + 1.0D);
                final Vector playerVector = playerLocation.toVector();
                final Vector hookVector = hookLocation.toVector();
                // Speed grows with the gap: a hook 9 blocks away scales the unit direction by 2.0,
                // and 18 blocks scales it by 4.0.
                final double strength = distance / 4.5;
                player.setVelocity(hookVector.subtract(playerVector).normalize().multiply(strength));
                final ItemStack rod = player.getInventory().getItemInHand();
                final int durability = rod.getDurability();
                // Adds one point of damage to the rod for each successful pull.
                final int newDurability = durability + intConstants[1];
                rod.setDurability((short) newDurability);
                // The manager's cooldown is in seconds, so 10 becomes 10000 ms.
                this.setCooldown(player,
                        TimeUnit.SECONDS.toMillis(
                                plugin.getAbilityManager().getCooldown(getAbility())
                        )
                );
                plugin.getAbilityManager().cooldownExpired(player, plugin.getAbilityManager().getName(getAbility()), this.getAbility());
                plugin.getAbilityManager().playerMessage(player, this.getAbility());
            }
        }
    }


    private static boolean isZero(int n) {
        return n == 0;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isSame(Object o1, Object o2) {
        return o1 == o2;
    }

    private static boolean notSame(Object o1, Object o2) {
        return o1 != o2;
    }

    private static boolean isNotEqualInt(int n, int n2) {
        return n != n2;
    }

    private static void initInts() {
        intConstants = new int[4];
        // Both XOR groups come to 29, and 29 & ~29 clears every bit, so this slot holds 0.
        intConstants[0] = (83 ^ 35 ^ (69 ^ 40)) & (138 ^ 132 ^ (36 ^ 55) ^ -1);
        intConstants[1] = 1;
        // Index 2 (8) is the DES key length in bytes, and index 3 (2) equals Cipher.DECRYPT_MODE.
        intConstants[2] = 152 ^ 144;
        intConstants[3] = 2;
    }

    private static void initStrings() {
        stringConstants = new String[intConstants[1]];
        stringConstants[intConstants[0]] = desDecrypt("", "");
    }

    static {
        // Must run first, because initStrings sizes its array from intConstants and desDecrypt
        // reads its key length and cipher mode there.
        initInts();
        initStrings();
    }

    /**
     * Base64-decodes the text and DES-decrypts it with the first 8 bytes of the digest of key,
     * returning UTF-8 text. Any failure is printed and returns null, which then becomes the
     * ability name.
     */
    private static String desDecrypt(String encodedText, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(
                    MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[2]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[3], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encodedText.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
