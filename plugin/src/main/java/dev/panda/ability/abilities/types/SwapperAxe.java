/*
 * Turns a player-on-player hit with the ability item into a delayed helmet removal on the victim.
 * onDamage checks that the ability is enabled and off cooldown and that the target wears a diamond
 * helmet; onSwapperAxe then messages the target and schedules a task that moves the helmet off the
 * head. onInteract separately cancels left clicks with the item while it is on cooldown. The
 * static block fills configInts before decodedStrings, because initDecodedStrings indexes with
 * configInts, and both are filled before any constructor runs.
 */
package dev.panda.ability.abilities.types;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class SwapperAxe extends Ability {

    public SwapperAxe() {
        super(decodedStrings[configInts[0]]);
    }
    private final PandaAbility plugin = PandaAbility.get();
    private static String[] decodedStrings;
    /**
     * After initConfigInts runs, this holds 0, 1 and 2; index 1 stands in for true in the ternary
     * checks below.
     */
    private static int[] configInts;
    @EventHandler
    private void onDamage(EntityDamageByEntityEvent event) {
        // Both entities must be players before the casts that follow; the damager is the one
        // holding the axe.
        if (!((event.getEntity() instanceof Player ? configInts[1] : 0) != 0
                && (event.getDamager() instanceof Player ? configInts[1] : 0) != 0)) return;

        Player player = (Player) event.getDamager();
        Player target = (Player) event.getEntity();

        // The item checked is the attacker's held item, not the victim's.
        if (isZero(isAbility(player.getItemInHand()) ? configInts[1] : 0)) return;
        if (!plugin.getAbilityManager().isEnable(this.getAbility())) {
            plugin.getAbilityManager().disable(
                    player,
                    plugin.getAbilityManager().getName(this.getAbility())
            );
            return;
        }
        if (hasCooldown(player)) {
            plugin.getAbilityManager().stillCooldown(player, plugin.getAbilityManager()
                    .getName(this.getAbility()), getCooldown(player));
            player.updateInventory();
            return;
        }

        ItemStack itemStack = target.getInventory().getHelmet();

        // Returning here, before setCooldown, means a hit on a target without a diamond helmet
        // costs no cooldown.
        if (!(itemStack != null && (itemStack.getType().equals(Material.DIAMOND_HELMET) ? configInts[1] : 0) != 0)) return;

        this.onSwapperAxe(target, player, itemStack);
        // The configured seconds become milliseconds, so 20 becomes 20000.
        this.setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(this.getAbility())));
        plugin.getAbilityManager().cooldownExpired(player, plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
        plugin.getAbilityManager().playerMessage(
                player,
                this.getAbility()
        );
    }

    private void onSwapperAxe(Player to, Player from, ItemStack itemStack) {
        plugin.getAbilityManager().targetMessage(
                to,
                from,
                this.getAbility()
        );
        // The helmet is not captured now; the task reads the target's head slot again when it runs
        // after the delay of 100 passed to runLater.
        PandaAbility.get().getTaskManager().runLater(() -> {
            // Only a helmet of the type hit that is still worn is moved.
            ItemStack helmet = to.getInventory().getHelmet();
            // Only the type is compared, so any diamond helmet worn at that moment is moved, even
            // if it was swapped in during the delay.
            if (helmet == null || helmet.getType() != itemStack.getType()) return;

            // No free slot: drop the helmet instead of moving it into the inventory
            if (to.getInventory().firstEmpty() == -1) {
                to.getWorld().dropItem(to.getLocation(), helmet);
            } else {
                to.getInventory().addItem(helmet);
            }

            // The head slot is cleared only after the helmet has been placed in the inventory or
            // on the ground.
            to.getInventory().setHelmet(null);
            to.updateInventory();

        }, 100L);

    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        if (isZero(isAbility(player.getItemInHand()) ? configInts[1] : 0)) return;
        // Only left clicks during the cooldown are cancelled; off cooldown the click passes
        // through, so the hit itself still reaches onDamage.
        if (((event.getAction().equals(Action.LEFT_CLICK_AIR) ? configInts[1] : 0) != 0
                || (event.getAction().equals(Action.LEFT_CLICK_BLOCK) ? configInts[1] : 0) != 0) && (hasCooldown(player) ? configInts[1] : 0) != 0) {
            event.setCancelled(configInts[1] != 0);
            plugin.getAbilityManager().stillCooldown(player, plugin.getAbilityManager()
                    .getName(this.getAbility()), getCooldown(player));
            player.updateInventory();
        }
    }

    private static void initConfigInts() {
        configInts = new int[3];
        // 0xBC ^ 179 is 15 and 3 & ~15 is 0; the next two give 43 ^ 42 = 1 and 61 ^ 63 = 2.
        configInts[0] = (0 ^ 3) & ~(0xBC ^ 179);
        configInts[1] = (43 ^ 42);
        configInts[2] = (61 ^ 63);
    }

    private static void initDecodedStrings() {
        decodedStrings = new String[configInts[1]];
        decodedStrings[configInts[0]] = decryptBlowfish("",
                "VByke");
    }

    static {
        initConfigInts();
        initDecodedStrings();
    }

    private static boolean isNonNull(Object object) {
        return object != null;
    }

    private static String decryptBlowfish(String encryptedText, String key) {
        try {
            MessageDigest sha = MessageDigest.getInstance("".substring(configInts[0]));
            byte[] digestedKey = sha.digest(key.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec keySpec = new SecretKeySpec(digestedKey, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");

            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8)));
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean toBool(int i) {
        return i != 0;
    }

    private static boolean isZero(int i) {
        return i == 0;
    }

}
