/*
 * Sends a player back to the spot where they last threw an ender pearl, two seconds after they
 * activate the ability item. The pearl listener records each shooter's location and sets a mark
 * that expires after 15 seconds. The interact listener works only while both are present. It then
 * runs the shared ability checks, spends a use or the item, starts the cooldowns and schedules the
 * return through the plugin's task manager. Both collections are keyed by player UUID and belong
 * to this listener instance.
 */
package dev.panda.ability.abilities.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class TimeWarp extends Ability {

    private final PandaAbility plugin = PandaAbility.get();

    /**
     * Players whose latest pearl throw is still inside its 15-second window; only the delayed task
     * in onPearl removes entries.
     */
    private final Set<UUID> pearls = Sets.newHashSet();
    /**
     * Last pearl throw spot per player; goBack's task removes the entry after teleporting.
     */
    private final Map<UUID, Location> location = Maps.newHashMap();

    static {
        // Order matters: the other two steps index into constants, and initDecodedStrings needs
        // encodedParts. The static fields are declared below without initializers; giving them one
        // would reset them after this block runs.
        initConstants();
        splitEncodedParts();
        initDecodedStrings();
    }

    public TimeWarp() {
        // The name is the single decoded string, at index constants[0], which evaluates to 0.
        super(decodedStrings[constants[0]]);
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if(isZero(isAbility(event.getItem()) ? 1 : 0)) return;
        // True for a right click in air or on a block; actions are enum constants, so reference
        // comparison is exact.
        if(!isNotSame(event.getAction() , Action.RIGHT_CLICK_AIR) || isSame(event.getAction() , Action.RIGHT_CLICK_BLOCK)) {
            // constants[1] is 1, so the click is cancelled here even when a check below returns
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
            // Both a stored spot and a live mark are required; otherwise the activation returns
            // silently, with nothing spent and no message.
            if (isZero(location.containsKey(player.getUniqueId()) ? 1 : 0)) {
                return;
            }
            if (isZero(pearls.contains(player.getUniqueId()) ? 1 : 0)) {
                return;
            }
            // With uses enabled, the uses manager handles the held item; otherwise the item is
            // decremented with both flags false, since constants[0] is 0.
            if (isNonZero(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
            else PlayerUtil.decrement(player, event.getItem(), constants[0] != 0, constants[0] != 0);

            if (isNonZero(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            // The configured cooldown is in seconds, e.g. 60 becomes 60000 ms.
            setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
            // Cooldowns are set before the delayed teleport, so a second click during the 2-second
            // wait is refused.
            goBack(player);
            plugin.getAbilityManager().playerMessage(player, getAbility());
            plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
        }
    }

    @EventHandler
    private void onPearl(ProjectileLaunchEvent event) {
        if(isNonZero(event.getEntity() instanceof EnderPearl ? 1 : 0) && (isNonZero(event.getEntity().getShooter() instanceof Player ? 1 : 0))) {
            Player player = (Player) event.getEntity().getShooter();
            // Each throw overwrites the stored spot and marks the shooter for 15 * 20 = 300 ticks,
            // which is 15 seconds at 20 ticks per second. A later throw's spot keeps the mark.
            Location thrown = player.getLocation();
            location.put(player.getUniqueId(), thrown);
            pearls.add(player.getUniqueId());
            plugin.getTaskManager().runLater(() -> {
                // Identity check against the captured Location; after goBack removes the entry,
                // get returns null and the mark stays as well.
                if (location.get(player.getUniqueId()) == thrown) pearls.remove(player.getUniqueId());
            }, 15 * 20L);
        }
    }

    private void goBack(Player player) {
        // Runs after 2 * 20 = 40 ticks and reads the map only then, so a pearl thrown during the
        // wait changes the destination.
        plugin.getTaskManager().runLater(() -> {
            player.teleport(location.get(player.getUniqueId()));
            location.remove(player.getUniqueId());
        }, 2 * 20L);
    }

    private static String[] decodedStrings;
    private static String[] encodedParts;
    private static int[] constants;

    private static void initDecodedStrings() {
        decodedStrings = new String[constants[1]];
        decodedStrings[constants[0]] = decodeXor(encodedParts[constants[0]], encodedParts[constants[1]]);
        // The parts are no longer needed once the only string is decoded.
        encodedParts = null;
    }

    // The encoded string and its key are stored in the class's source file name.
    private static void splitEncodedParts() {
        // Index constants[0], i.e. 0, is the frame of this method, so the name is this class's
        // source file.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Takes the text after the first ä up to the last ü and splits it on ö: part 0 is the
        // encoded text, part 1 the key.
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    // Base64-decodes the input, then XORs it with the repeating key.
    private static String decodeXor(String encodedString, String keyString) {
        encodedString = new String(Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decodedString = new StringBuilder();
        char[] keyChars = keyString.toCharArray();
        int keyIndex = constants[0];
        for (char c : encodedString.toCharArray()) {
            // XOR works per char of the decoded UTF-8 text, and the key cycles: with a 3-char key,
            // the fourth char uses key char 0.
            decodedString.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }
        return String.valueOf(decodedString);
    }

    private static void initConstants() {
        constants = new int[2];
        // Evaluates to 0: the left operand is 14 ^ 95 = 81, the right is 81 ^ -1 = ~81, so the AND
        // clears every bit.
        constants[0] = ((1 ^ 6) << 1 ^ (0x56 ^ 9)) & (7 + 74 - 51 + 163 ^ (8 ^ 1) << (1 << (1 << 1)) ^ -1);
        constants[1] = 1;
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
