/*
 * Lets a player hit by another player's arrow use the ability item to be moved to that shooter
 * after a delay. onDamage records such hits in TAGGED with a 5-second CooldownUtil entry on the
 * victim. onInteract runs the enable and cooldown checks, charges the item, starts cooldowns and
 * sends messages at once. It hands the move to teleport, which runs it later and then clears the
 * tag. Static setup decrypts the class's names from pieces of its recorded source file name, two
 * of them with a repeating-key XOR.
 */
package dev.panda.ability.abilities.impl;

import com.google.common.collect.Maps;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.CooldownUtil;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class NorthStar extends Ability {

    private final PandaAbility plugin = PandaAbility.get();
    /**
     * Victim UUID to the UUID of the player whose arrow last hit them; kept until the delayed
     * teleport runs.
     */
    private final Map<UUID, UUID> TAGGED = Maps.newHashMap();

    // String table obfuscation
    private static String[] abilityNames;
    private static String[] encodedParts;
    private static int[] constants;

    static {
        initConstants();
        loadEncodedParts();
        initAbilityNames();
    }

    public NorthStar() {
        super(abilityNames[constants[0]]);
    }

    @EventHandler
    private void onDamage(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player && event.getDamager() instanceof Projectile) {
            Projectile projectile = (Projectile) event.getDamager();

            // Only arrows count, and only when a player shot them; otherwise nothing is recorded.
            if (!(projectile instanceof Arrow)) return;
            if (!(projectile.getShooter() instanceof Player)) return;

            Player entity = (Player) event.getEntity();
            Player shooter = (Player) projectile.getShooter();

            // Each such hit restarts a 5000 ms entry under the second decrypted name.
            CooldownUtil.setCooldown(abilityNames[constants[1]], entity, TimeUnit.SECONDS.toMillis(5L));
            TAGGED.put(entity.getUniqueId(), shooter.getUniqueId());
        }
    }

    @SuppressWarnings("deprecation")
    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if (!isAbility(event.getItem())) return;

        if (event.getAction().equals(Action.RIGHT_CLICK_AIR) || event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
            // Always cancels, since constants[1] is 1, before any check can refuse.
            event.setCancelled(constants[1] != 0);

            Player player = event.getPlayer();

            if (!plugin.getAbilityManager().isEnable(getAbility())) {
                plugin.getAbilityManager().disable(player, getName());
                return;
            }

            if (plugin.getGlobalCooldownManager().hasGlobalCooldown(player)) {
                plugin.getAbilityManager().stillGlobalCooldown(player);
                player.updateInventory();
                return;
            }

            if (hasCooldown(player)) {
                plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                player.updateInventory();
                return;
            }

            // The use goes ahead only if the user has an entry under the third decrypted name;
            // otherwise it stops silently.
            if (!CooldownUtil.hasCooldown(abilityNames[constants[2]], player)) return;

            // The shooter may have logged out; then nothing is charged.
            Player entity = Bukkit.getPlayer(TAGGED.get(player.getUniqueId()));
            if (entity == null) return;

            if (plugin.getAbilityManager().isUses(getAbility())) {
                plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
            } else {
                // constants[0] is 0, so decrement gets false for both flags.
                PlayerUtil.decrement(player, event.getItem(), constants[0] != 0, constants[0] != 0);
            }

            if (plugin.getGlobalCooldownManager().isGlobalCooldown()) {
                plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            }

            // Cooldowns and messages happen now; only the move waits, so TAGGED keeps the entry
            // until the task runs.
            setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
            teleport(player, entity);

            // Send text messages.
            plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
            plugin.getAbilityManager().playerMessage(player, getAbility());
            plugin.getAbilityManager().targetMessage(entity, player, getAbility());
        }
    }

    @SuppressWarnings("deprecation")
    private void teleport(Player player, Player entity) {
        // The lambda runs after a delay of 60 passed to runLater and reads the target's location
        // then, not at the click; the effect data value is constants[3], which is 5.
        plugin.getTaskManager().runLater(() -> {
            player.teleport(entity.getLocation());
            player.getWorld().playEffect(player.getLocation(), Effect.ENDER_SIGNAL, constants[3]);
            player.getWorld().playEffect(player.getLocation(), Effect.ENDER_SIGNAL, constants[3]);
            player.getWorld().playEffect(player.getLocation(), Effect.ENDER_SIGNAL, constants[3]);

            // The tag is dropped only after the move, so a hit taken during the wait is removed
            // here too.
            TAGGED.remove(player.getUniqueId());
        }, 60L);
    }

    // String decryption infrastructure

    private static void initAbilityNames() {
        // Part 0 is AES-decrypted with part 1, part 2 XOR-decoded with part 3, and part 4
        // XOR-decoded with part 5, into an array of length 3.
        abilityNames = new String[constants[4]];
        abilityNames[constants[0]] = decryptAes(encodedParts[constants[0]], encodedParts[constants[1]]);
        abilityNames[constants[1]] = decryptXor(encodedParts[constants[2]], encodedParts[constants[4]]);
        abilityNames[constants[2]] = decryptXor(encodedParts[constants[5]], encodedParts[constants[3]]);
        encodedParts = null;
    }

    private static void loadEncodedParts() {
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Uses this method's own stack frame for the file name, keeps what lies between the first
        // ä and the last ü and splits it at each ö, e.g. xäaöböcüy gives a, b and c.
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptXor(final String text, final String xorKey) {
        // The input is Base64 decoded and read as UTF-8 before the XOR step, so the key works on
        // chars, not bytes.
        final String decoded = new String(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        final StringBuilder plainText = new StringBuilder();
        final char[] key = xorKey.toCharArray();

        int encryptedIndex = constants[0];

        for (char c : decoded.toCharArray()) {
            // The key repeats: with a 3-char key the char at index 4 is XORed with key[4 % 3] =
            // key[1].
            int cc = c ^ key[encryptedIndex % key.length];
            plainText.append((char) cc);
            encryptedIndex++;
        }

        return String.valueOf(plainText);
    }

    private static String decryptAes(final String encrypted, final String password) {
        try {
            final SecretKeySpec secretKeySpec = new SecretKeySpec(
                    MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), "AES");
            final Cipher cipher = Cipher.getInstance("AES");
            // The key is the SHA-256 digest of the password; mode constants[2] is 2,
            // Cipher.DECRYPT_MODE; any failure is printed and gives null.
            cipher.init(constants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void initConstants() {
        // The table holds fixed indexes 0, 1, 2, 5, 3 and 4, so constants[3] is 5 and constants[5]
        // is 4.
        constants = new int[6];
        constants[0] = 0;
        constants[1] = 1;
        constants[2] = 2;
        constants[3] = 5;
        constants[4] = 3;
        constants[5] = 4;
    }
}
