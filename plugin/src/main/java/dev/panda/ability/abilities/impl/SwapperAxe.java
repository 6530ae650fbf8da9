/*
 * Lets a player who hits another player with the ability item move the target's diamond helmet
 * into the target's inventory after a delay. onDamage runs the enabled, global-cooldown and
 * own-cooldown checks and requires a diamond helmet on the target. It then either reports a full
 * inventory or schedules the move, and sets both cooldowns in either case. onInteract only cancels
 * left clicks made with the item while a cooldown is active. Three strings, the ability name, a
 * config key and the token it replaces, are decrypted from file-name segments in the static
 * initializer before any instance exists.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.chat.ChatUtil;
import dev.panda.file.FileConfig;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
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

    private final PandaAbility plugin = PandaAbility.get();
    private final FileConfig mainConfig = PandaAbility.get().getMainConfig();

    public SwapperAxe() {
        super(strings[numbers[0]]);
    }

    @EventHandler
    private void onDamage(final EntityDamageByEntityEvent event) {
        // Only hits by one player on another count, and the item checked is the one the damager
        // holds in hand.
        if (isTrue(event.getEntity() instanceof Player ? 1 : 0) && isTrue(event.getDamager() instanceof Player ? 1 : 0)) {
            final Player damager = (Player) event.getDamager();
            if (isFalse(isAbility(damager.getItemInHand()) ? 1 : 0))
                return;

            if (isFalse(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
                plugin.getAbilityManager().disable(damager, getName());
                return;
            }

            // Provjeravamo da li je global cooldown aktivan
            if (isTrue(plugin.getGlobalCooldownManager().hasGlobalCooldown(damager) ? 1 : 0)) {
                plugin.getAbilityManager().stillGlobalCooldown(damager);
                return;
            }

            if (isTrue(hasCooldown(damager) ? 1 : 0)) {
                plugin.getAbilityManager().stillCooldown(damager, getName(), getCooldown(damager));
                damager.updateInventory();
                return;
            }

            final Player player = (Player) event.getEntity();
            final ItemStack helmet = player.getInventory().getHelmet();
            // Returns without touching uses or setting either cooldown when the target has no
            // helmet or wears one that is not diamond, so a failed hit costs the damager nothing.
            if (!isNotNull(helmet) || isFalse(helmet.getType().equals(Material.DIAMOND_HELMET) ? 1 : 0)) {
                return;
            }

            // Without usage counting nothing is consumed, because there is no branch here that
            // decrements the item.
            if (isTrue(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) {
                plugin.getUsesManager().checkUses(getAbility(), damager, damager.getItemInHand());
            }

            if (isTrue(PlayerUtil.isInventoryFull(player) ? 1 : 0)) {
                // strings[1] is the config key of the message, and each occurrence of strings[2]
                // in it becomes the target's name. The cooldowns below are still set even though
                // nothing moved.
                ChatUtil.message(damager, mainConfig.getString(strings[numbers[1]]).replace(strings[numbers[2]], player.getName()));
            } else {
                onSwapperAxe(player, damager, helmet);
            }

            // Postavljamo global cooldown
            if (isTrue(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
                plugin.getGlobalCooldownManager().setGlobalCooldown(damager);
            }

            // The configured cooldown is in seconds, so a value of 15 becomes 15000 ms.
            setCooldown(damager, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
            plugin.getAbilityManager().cooldownExpired(damager, plugin.getAbilityManager().getName(getAbility()), getAbility());
            plugin.getAbilityManager().playerMessage(damager, getAbility());

        }
    }

    @EventHandler
    private void onInteract(final PlayerInteractEvent event) {
        if (isFalse(isAbility(event.getItem()) ? 1 : 0))
            return;

        // Left clicks with the item are handled here only to block them during a cooldown; when no
        // cooldown runs they pass through, and the hit itself reaches onDamage.
        if (isTrue(event.getAction().equals(Action.LEFT_CLICK_AIR) ? 1 : 0) || isTrue(event.getAction().equals(Action.LEFT_CLICK_BLOCK) ? 1 : 0)) {
            final Player player = event.getPlayer();
            if (isTrue(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
                event.setCancelled(numbers[1] != 0);
                plugin.getAbilityManager().stillGlobalCooldown(player);
                player.updateInventory();
                return;
            }

            // No return follows because this is the last check in the method.
            if (isTrue(hasCooldown(player) ? 1 : 0)) {
                event.setCancelled(numbers[1] != 0);
                plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                player.updateInventory();
            }
        }
    }

    /**
     * The target is told at once, but the helmet moves only after the 100L delay, and only if the
     * target still wears one of the type hit.
     */
    private void onSwapperAxe(final Player player, final Player damager, final ItemStack helmet) {
        plugin.getAbilityManager().targetMessage(player, damager, getAbility());
        plugin.getTaskManager().runLater(() -> {
            // The helmet is read again inside the task because the target may swap or remove it
            // during the delay; the captured helmet supplies only the expected type.
            final ItemStack worn = player.getInventory().getHelmet();
            if (worn == null || worn.getType() != helmet.getType()) return;
            // The helmet is added to the inventory before its slot is cleared; what no longer fits
            // is dropped at the target's feet.
            player.getInventory().addItem(worn).values().forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
            player.getInventory().setHelmet(null);
            player.updateInventory();
        }, 100L);
    }

    private static String[] strings;
    private static String[] encodedParts;
    private static int[] numbers;

    static {
        // initNumbers must run first because both later steps index numbers, and readEncodedParts
        // must fill the parts before decodeStrings reads them.
        initNumbers();

        readEncodedParts();

        decodeStrings();

    }

    private static void decodeStrings() {
        // Fills three slots from six parts taken as data and password pairs: parts 0 and 1 and
        // parts 2 and 3 go through Blowfish, and parts 4 and 5 go through DES. Fewer than six
        // parts makes the array access throw during class initialization.
        strings = new String[numbers[3]];
        strings[numbers[0]] = decryptBlowfish(encodedParts[numbers[0]], encodedParts[numbers[1]]);
        strings[numbers[1]] = decryptBlowfish(encodedParts[numbers[2]], encodedParts[numbers[3]]);
        strings[numbers[2]] = decryptDes(encodedParts[numbers[4]], encodedParts[numbers[5]]);
        encodedParts = null;
    }

    // Kodirani dijelovi su u imenu izvorne datoteke između 'ä' i 'ü', odvojeni sa 'ö'
    private static void readEncodedParts() {
        // Frame 0 is this method, so the file name is the one recorded for this class. The +1
        // skips past the 'ä' itself, and a missing 'ü' makes substring throw.
        String clazz = new Exception().getStackTrace()[numbers[0]].getFileName();
        int begin = clazz.indexOf('ä') + numbers[1];
        int end = clazz.lastIndexOf('ü');
        String hash = clazz.substring(begin, end);
        encodedParts = hash.split("ö");
    }

    private static String decryptBlowfish(String data, String password) {
        try {
            // Blowfish takes the whole 16-byte MD5 digest as its key, while decryptDes cuts the
            // digest to numbers[6] = 8 bytes. Both methods print any error and return null.
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptDes(String data, String password) {
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(
                    MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)), numbers[6]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initNumbers() {
        // Indices 0 to 5 address parts and string slots, and 8 is the DES key length in bytes.
        numbers = new int[7];

        numbers[0] = 0;
        numbers[1] = 1;
        numbers[2] = 2;
        numbers[3] = 3;
        numbers[4] = 4;
        numbers[5] = 5;
        numbers[6] = 8;
    }


    private static boolean isNotNull(Object object) {
        return object != null;
    }

    private static boolean isTrue(int i) {
        return i != 0;
    }

    private static boolean isFalse(int i) {
        return i == 0;
    }

}
