/*
 * Records where a player stands when they right-click the ability item, and teleports them back
 * there 15 seconds later. The interact listener runs the shared checks in order (enabled, global
 * cooldown, own cooldown). It then spends a use or the item, starts the cooldowns, records the
 * spot and sends the player message. The spot map is keyed by player UUID; setWaypoint writes it
 * and its delayed task clears it. The static initializer decrypts the ability name passed to the
 * superclass constructor.
 */
package dev.panda.ability.abilities.impl;

import com.google.common.collect.Maps;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class Waypoint extends Ability {

    private final PandaAbility plugin = PandaAbility.get();

    /**
     * Latest waypoint per player; the teleport uses the captured spot, not a lookup in this map.
     */
    private final Map<UUID, Location> LOCATION = Maps.newHashMap();

    static {
        // Order matters: the later steps index into constants and read encodedParts, and the
        // fields filled here have no initializers that would reset them.
        initConstants();
        splitEncodedParts();
        initDecodedStrings();
    }

    public Waypoint() {
        super(decodedStrings[constants[0]]);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if(!isZero(isAbility(event.getItem()) ? 1 : 0)) {
            // True for a right click in air or on a block; reference comparison works because
            // actions are enum constants.
            if (!isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR) || isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
                // constants[1] is 1, so the click is cancelled even when a check below returns
                // early.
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
                // With uses enabled, the uses manager handles the held item; otherwise it is
                // decremented with both flags false, as constants[0] is 0.
                if (isNonZero(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
                else PlayerUtil.decrement(player, event.getItem(), constants[0] != 0, constants[0] != 0);
                if (isNonZero(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) plugin.getGlobalCooldownManager().setGlobalCooldown(player);
                // Seconds from config to milliseconds, e.g. 45 becomes 45000.
                setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
                setWaypoint(player);
                plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
                plugin.getAbilityManager().playerMessage(player, getAbility());
            }
        }
    }

    private void setWaypoint(Player player) {
        Location spot = player.getLocation();
        LOCATION.put(player.getUniqueId(), spot);
        // The delay is 15 * 20 = 300 ticks, 15 seconds at 20 ticks per second. Each activation
        // returns to its own spot, which is removed after the teleport unless a later one replaced it.
        plugin.getTaskManager().runLater(() -> {
            player.teleport(spot);
            LOCATION.remove(player.getUniqueId(), spot);
        }, 15 * 20L);
    }

    private static String[] decodedStrings;
    private static String[] encodedParts;
    private static int[] constants;

    private static void initDecodedStrings() {
        decodedStrings = new String[constants[1]];
        decodedStrings[constants[0]] = decryptBlowfish(encodedParts[constants[0]], encodedParts[constants[1]]);
        // The parts are no longer needed once the only string is decrypted.
        encodedParts = null;
    }

    // The encrypted string and its key are stored in the class's source file name.
    private static void splitEncodedParts() {
        // Frame 0 is this method, so the name is this class's source file.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Text between the first ä and the last ü, split on ö: part 0 is the ciphertext, part 1
        // the key.
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptBlowfish(String encryptedString, String keyString) {
        try {
            // The Blowfish key is the 16-byte MD5 digest of the key string.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(keyString.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            // constants[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(constants[2], secretKeySpec);
            byte[] decodedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8)));
            return new String(decodedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure is printed and null is returned, which the constructor would then pass
            // on as the name.
            e.printStackTrace();
        }
        return null;
    }

    private static void initConstants() {
        constants = new int[3];
        // Evaluates to 0: the left side is 19 << 2 = 76 and the right 224 << 2 ^ 1 = 897, which
        // share no set bits.
        constants[0] = (((0x6e ^ 0x5f) ^ ((0xae ^ 0xbf) << 1)) << (1 << 1)) & (((0xe7 ^ 0xb6) << 1 ^ ((0xe1 ^ 0xc0) << 1)) << (1 << 1) ^ 1);
        constants[1] = 1;
        constants[2] = 1 << 1;
    }

    /**
     * Reference comparison, not equals.
     */
    private static boolean isNotSame(Object first, Object second) {
        return first != second;
    }

    private static boolean isSame(Object first, Object second) {
        return first == second;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }

}
