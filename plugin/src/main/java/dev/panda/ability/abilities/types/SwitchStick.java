/*
 * Runs the stick ability: when a player hits another player while holding this ability's item, the
 * target is turned 180 degrees on the spot. The hit goes through checks in order (both are
 * players, the item is held, the ability is enabled, there is no cooldown) before the item is
 * spent, the cooldown starts and both players get messages. onInteract handles only left-clicks
 * made while on cooldown, cancelling them and reporting the time left. The ability name is built
 * once in the static block, before any instance is made.
 */
package dev.panda.ability.abilities.types;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class SwitchStick extends Ability {

    public SwitchStick() {
        // The name comes from the static table, which is filled before the constructor can run;
        // index configInts[0] works out to 0.
        super(decodedStrings[configInts[0]]);
    }

    private final PandaAbility plugin = PandaAbility.get();

    private static String[] decodedStrings;
    /**
     * Small computed constants: [0] is 0 and picks the name slot, [1] is 1 and stands for true,
     * [2] is 8 and sets the DES key length.
     */
    private static int[] configInts;

    static {
        // initConfigInts must run first, because initDecodedStrings sizes its array and picks its
        // slot from configInts.
        initConfigInts();
        initDecodedStrings();
    }

    private static boolean toBool(int i) {
        return i != 0;
    }

    /**
     * Hashes the key text, cuts the digest to configInts[2] bytes (8, the DES key size), then
     * Base64-decodes the text and decrypts it; any exception is printed and null is returned.
     */
    private static String decryptDes5(String encryptedText, String key) {
        try {
            MessageDigest sha = MessageDigest.getInstance("".substring(configInts[0]));
            byte[] digestedKey = sha.digest(key.getBytes(StandardCharsets.UTF_8));
            digestedKey = Arrays.copyOf(digestedKey, configInts[2]);

            SecretKeySpec keySpec = new SecretKeySpec(digestedKey, "DES");
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8)));
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isZero(int i) {
        return i == 0;
    }

    private static void initConfigInts() {
        configInts = new int[4];
        // 0 ^ 56 is 56, and 56 & ~56 clears every bit, leaving 0.
        configInts[0] = (0 ^ 56) & ~(0 ^ 56);
        configInts[1] = (26 ^ 27);
        configInts[2] = (11 ^ 3);
        configInts[3] = (20 ^ 22);
    }
    private static void initDecodedStrings() {
        decodedStrings = new String[configInts[1]];
        decodedStrings[configInts[0]] = decryptDes5("",
                "");
    }

    @EventHandler
    private void onDamage(EntityDamageByEntityEvent event) {
        // Each instanceof test becomes 1 or 0 and toBool turns it back, so both the hit entity and
        // the attacker must be players.
        if (!(toBool(event.getEntity() instanceof Player ? configInts[1] : 0)
                && toBool(event.getDamager() instanceof Player ? configInts[1] : 0))) return;

        Player player = (Player) event.getDamager();
        Player target = (Player) event.getEntity();

        if (isZero(isAbility(player.getItemInHand()) ? configInts[1] : 0)) return;

        // A disabled ability only sends the disable notice; no item is spent and no cooldown
        // starts.
        if (isZero(plugin.getAbilityManager().isEnable(this.getAbility()) ? configInts[1] : 0)) {
            plugin.getAbilityManager().disable(
                    player,
                    plugin.getAbilityManager().getName(this.getAbility())
            );
            return;
        }

        if (hasCooldown(player)) {
            plugin.getAbilityManager().stillCooldown(player, plugin.getAbilityManager()
                    .getName(this.getAbility()), getCooldown(player));
            return;
        }

        // The held stack goes to PlayerUtil.decrement before the cooldown starts, so only a hit
        // that passes every check spends the item.
        PlayerUtil.decrement(player, player.getItemInHand(), false, false);

        this.setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(this.getAbility())));
        // The target keeps their position and only the yaw changes, so they turn round in place; a
        // yaw of 30 becomes 210.
        Location location = target.getLocation();
        location.setYaw(location.getYaw() + 180.0f);

        target.teleport(location);

        plugin.getAbilityManager().cooldownExpired(player, plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
        plugin.getAbilityManager().playerMessage(
                player,
                this.getAbility()
        );
        plugin.getAbilityManager().targetMessage(
                target,
                player,
                this.getAbility()
        );

    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        if (isZero(isAbility(player.getItemInHand()) ? configInts[1] : 0)) return;
        // Left-clicks in the air or on a block are cancelled only while on cooldown; otherwise the
        // click passes so the hit can reach onDamage.
        if ((!isZero(event.getAction().equals(Action.LEFT_CLICK_AIR) ? configInts[1] : 0)
                || toBool(event.getAction().equals(Action.LEFT_CLICK_BLOCK) ? configInts[1] : 0)) && toBool(hasCooldown(player) ? configInts[1] : 0)) {
            event.setCancelled(configInts[1] != 0);
            plugin.getAbilityManager().stillCooldown(player, plugin.getAbilityManager()
                    .getName(this.getAbility()), getCooldown(player));
            player.updateInventory();
        }
    }
}
