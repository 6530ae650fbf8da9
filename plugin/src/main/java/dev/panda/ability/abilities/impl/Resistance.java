/*
 * Implements a right-click ability that grants the damage Resistance effect. Its display name is
 * recovered when the class loads, from text packed into the source file name recorded for the
 * class. The static block builds the constants table, splits that name into an encoded part and a
 * key part, and XOR-decodes the first part into decodedStrings for the constructor. A qualifying
 * click passes the enable, global-cooldown and cooldown checks in that order, consumes a use or
 * the item, starts the cooldowns, then replaces any Resistance effect and sends the messages.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Resistance extends Ability {

    private final PandaAbility plugin = PandaAbility.get();

    /*
    ===== String Encryption Stuff =====
     */
    private static String[] decodedStrings;
    /**
     * Lives only between loadEncodedParts and decryptStrings; index 0 is the encoded text and
     * index 1 the key.
     */
    private static String[] encodedParts;
    private static int[] constants;
    /*
    ===================================
     */

    static {
        // Must run first, since the other two steps index constants.
        initConstants();
        loadEncodedParts();
        decryptStrings();
    }

    public Resistance() {
        super(decodedStrings[constants[0]]);
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if (isZero(isAbility(event.getItem()) ? 1 : 0)) return;
        // True only for RIGHT_CLICK_AIR or RIGHT_CLICK_BLOCK.
        if (!isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR) || isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            // constants[1] is 1, so the event is always cancelled here.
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

            if (isNonZero(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) {
                plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
            } else {
                // constants[0] evaluates to 0, so both flags are false.
                PlayerUtil.decrement(player, event.getItem(), constants[0] != 0, constants[0] != 0);
            }

            if (isNonZero(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
                plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            }

            setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
            // Removing the effect first means the new one below starts fresh instead of depending
            // on an effect the player already has.
            player.removePotionEffect(PotionEffectType.DAMAGE_RESISTANCE);
            // Duration is in ticks: constants[2] is 120, six seconds at 20 ticks per second.
            // Amplifier constants[3] is 2, which shows as level III.
            player.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, constants[2], constants[3]));
            plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
            plugin.getAbilityManager().playerMessage(player, getAbility());
        }
    }

    /*
    ===== String Encryption Stuff =====
     */

    private static void decryptStrings() {
        decodedStrings = new String[constants[1]];

        // Decodes part 0 with part 1 as the key into the single slot.
        decodedStrings[constants[0]] = xorDecode(encodedParts[constants[0]], encodedParts[constants[1]]);

        // Remove this. We are done with it.
        encodedParts = null;
    }

    private static void loadEncodedParts() {
        // Stack element 0 is this method, so this yields the source file name stored for this
        // class.
        String className = new Exception().getStackTrace()[constants[0]].getFileName();

        // This is the beginning index of the encoded strings.
        int firstIndex = className.indexOf("\u00e4") + constants[1];

        // This is the end index of the encoded strings.
        int lastIndex = className.lastIndexOf("\u00fc");

        encodedParts = className.substring(firstIndex, lastIndex).split("\u00f6");
    }

    private static String xorDecode(String toDecode, String secret) {
        // Base64 is decoded first and its bytes are read as UTF-8, so the XOR below works on
        // chars, not bytes.
        toDecode = new String(Base64.getDecoder().decode(toDecode.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder decodedStringBuilder = new StringBuilder();
        char[] secretKeyArr = secret.toCharArray();
        // Starts at 0, and the modulo wraps it so a short key repeats; a 3-char key is used at
        // positions 0, 1, 2, 0, 1 and so on. An empty key makes the modulo throw
        // ArithmeticException.
        int secretKeyIndex = constants[0];

        for (char character : toDecode.toCharArray()) {
            decodedStringBuilder.append((char) (character ^ secretKeyArr[secretKeyIndex % secretKeyArr.length]));
            secretKeyIndex++;
        }
        return String.valueOf(decodedStringBuilder);
    }














    private static boolean isNotSame(Object a, Object b) {
        return a != b;
    }

    private static boolean isSame(Object a, Object b) {
        return a == b;
    }

    private static boolean isNonZero(int value) {
        return value != 0;
    }

    private static boolean isZero(int value) {
        return value == 0;
    }

    private static void initConstants() {
        constants = new int[4];
        // 77^88 and 114^103 are both 21, and shifting each left by 1 gives 42, so the result is 42
        // & ~42, which is 0.
        constants[0] = (77 ^ 88) << (1 ^ 0) & ~((114 ^ 103) << (9 ^ 8));
        constants[1] = 1;
        // 95^80 is 15, and 15 shifted left by 3 gives 120.
        constants[2] = (95 ^ 80) << 3;
        constants[3] = 1 << 1;
    }

}
