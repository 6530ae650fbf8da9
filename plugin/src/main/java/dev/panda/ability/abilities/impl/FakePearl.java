/*
 * Implements a right-click ability that runs a configured console command for the player and then
 * blocks that player's next ender pearl teleport. onInteract checks the held item, the action,
 * whether the ability is enabled and both cooldowns, and cancels the event only when one of these
 * checks rejects. On success it dispatches the command, sets the cooldown and adds the player to
 * CANCEL_TELEPORT. onTeleport consumes that entry by cancelling the next ender pearl teleport. The
 * static initializer prepares constants, then stringParts, then strings, which the constructor and
 * the config lookup rely on.
 */
package dev.panda.ability.abilities.impl;

import com.google.common.collect.Sets;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.file.FileConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class FakePearl extends Ability {
    private final PandaAbility plugin = PandaAbility.get();
    private final FileConfig abilitiesConfig = PandaAbility.get().getAbilitiesConfig();

    /**
     * Players whose next ender pearl teleport will be cancelled; an entry stays until such a
     * teleport happens.
     */
    private final Set<UUID> CANCEL_TELEPORT = Sets.newHashSet();

    public FakePearl() {
        super(strings[0]);
    }

    private static String[] strings;
    private static String[] stringParts;
    private static int[] constants;

    static {
        initConstants();
        loadStringParts();
        decryptStrings();
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if (isZero(isAbility(event.getItem()) ? 1 : 0)) {
            return;
        }

        // Action is an enum, so reference comparison matches its constants exactly; only the two
        // right-click actions proceed.
        if (notSame(event.getAction(), Action.RIGHT_CLICK_AIR) && !isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            return;
        }

        final Player player = event.getPlayer();

        // Each rejection branch cancels the event itself, while the success path leaves it
        // uncancelled so the item's normal right-click use goes ahead.
        if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
            event.setCancelled(constants[1] != 0);
            plugin.getAbilityManager().disable(player, getName());
            return;
        }

        if (isNonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
            event.setCancelled(constants[1] != 0);
            plugin.getAbilityManager().stillGlobalCooldown(player);
            player.updateInventory();
            return;
        }

        if (isNonZero(hasCooldown(player) ? 1 : 0)) {
            event.setCancelled(constants[1] != 0);
            plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
            player.updateInventory();
            return;
        }

        if (isNonZero(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0)) {
            plugin.getGlobalCooldownManager().setGlobalCooldown(player);
        }

        // The config key is strings[1] + ability id + strings[2]; each occurrence of strings[3] in
        // the value is replaced by the player's name, and the console sender runs the result.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), abilitiesConfig.getString(strings[constants[1]] + getAbility() + strings[constants[2]]).replace(strings[constants[3]], player.getName()));

        setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));

        // Being a set, a repeat activation before a pearl teleport still leaves one entry, so only
        // one teleport gets blocked.
        CANCEL_TELEPORT.add(player.getUniqueId());

        plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
        plugin.getAbilityManager().playerMessage(player, getAbility());
    }

    @EventHandler
    private void onTeleport(PlayerTeleportEvent event) {
        // Teleports with other causes pass through untouched and do not consume the entry.
        if (!isNonZero(event.getCause().equals(PlayerTeleportEvent.TeleportCause.ENDER_PEARL) ? 1 : 0)) {
            return;
        }

        // Cancels once and removes the entry, so each activation blocks at most one pearl
        // teleport.
        if (isNonZero(CANCEL_TELEPORT.contains(event.getPlayer().getUniqueId()) ? 1 : 0)) {
            event.setCancelled(constants[1] != 0);
            CANCEL_TELEPORT.remove(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Builds four strings from consecutive ciphertext-and-key pairs of stringParts: indexes 0 and
     * 1 by AES from parts 0–3, indexes 2 and 3 by DES from parts 4–7; stringParts is cleared
     * afterwards.
     */
    private static void decryptStrings() {
        strings = new String[constants[4]];
        strings[constants[0]] = decryptAes(stringParts[constants[0]], stringParts[constants[1]]);
        strings[constants[1]] = decryptAes(stringParts[constants[2]], stringParts[constants[3]]);
        strings[constants[2]] = decryptDes(stringParts[constants[4]], stringParts[constants[5]]);
        strings[constants[3]] = decryptDes(stringParts[constants[6]], stringParts[constants[7]]);
        stringParts = null;
    }

    private static void loadStringParts() {
        // Frame constants[0] (0) is this method's own, so this reads the class's recorded source
        // file name and splits the text between the first ä and the last ü on ö.
        String fp = new Exception().getStackTrace()[constants[0]].getFileName();
        stringParts = fp.substring(fp.indexOf("\u00e4") + constants[1], fp.lastIndexOf("\u00fc")).split("\u00f6");
    }

    private static String decryptAes(String string, String key) {
        try {
            // SHA-256 yields a 32-byte digest, used whole as the AES key.
            SecretKeySpec sk = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher c = Cipher.getInstance("AES");
            // constants[2] is 2, Cipher.DECRYPT_MODE; on any failure the method prints the error
            // and returns null.
            c.init(constants[2], sk);
            return new String(c.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptDes(String string, String key) {
        try {
            // The 16-byte MD5 digest is cut to constants[8] (8) bytes for DES.
            SecretKeySpec sk = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher c = Cipher.getInstance("DES");
            c.init(constants[2], sk);
            return new String(c.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initConstants() {
        // Entries for indexes 0 to 8 evaluate to 0 through 8 in order.
        constants = new int[9];
        constants[0] = (0xaa ^ 0xc5 ^ (0xbe ^ 0x87) << " ".length()) << " ".length() & (((0xa0 ^ 0xb5) << "   ".length() ^ 136 + 16 - 87 + 116) << " ".length() ^ -" ".length());
        constants[1] = " ".length();
        constants[2] = " ".length() << " ".length();
        constants[3] = "   ".length();
        constants[4] = " ".length() << (" ".length() << " ".length());
        constants[5] = 0xc ^ 0x25 ^ (0x2d ^ 0x26) << (" ".length() << " ".length());
        constants[6] = "   ".length() << " ".length();
        constants[7] = 0x8a ^ 0x8d;
        constants[8] = " ".length() << "   ".length();
    }


    /**
     * Reference comparison, which matches enum constants such as Action exactly.
     */
    private static boolean notSame(final Object first, final Object second) {
        return first != second;
    }

    private static boolean isSame(final Object first, final Object second) {
        return first == second;
    }

    private static boolean isNonZero(final int value) {
        return value != 0;
    }

    private static boolean isZero(final int value) {
        return value == 0;
    }

}
