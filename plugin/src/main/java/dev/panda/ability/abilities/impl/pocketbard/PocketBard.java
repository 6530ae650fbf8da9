/*
 * Defines a right-click ability item. Once the enable, global-cooldown and personal-cooldown
 * checks pass, it spends a use or the item and starts cooldowns. A config flag then decides
 * whether the player picks from a menu or gets one of four random potion effects. Its display name
 * and the config key's prefix and suffix are decrypted once in the static initializer. The
 * initializer must run initConstants first, because loading and decrypting both index through the
 * constants table.
 */
package dev.panda.ability.abilities.impl.pocketbard;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.ability.abilities.impl.pocketbard.menu.PocketBardMenu;
import dev.panda.file.FileConfig;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PocketBard extends Ability {
    private final PandaAbility plugin = PandaAbility.get();
    private final FileConfig abilitiesConfig = PandaAbility.get().getAbilitiesConfig();

    /**
     * Decrypted text: index 0 is the name passed to the superclass, and 1 and 2 are the prefix and
     * suffix put around the ability id to build the menu-toggle config key.
     */
    private static String[] strings;
    /**
     * Raw entries cut from the file name, alternating encoded text and its key; set to null once
     * decryption finishes.
     */
    private static String[] encodedStrings;
    /**
     * Shared index and parameter table; constants[0] folds to 0, constants[1] to 1 and
     * constants[2] to 2, so most lookups here read as those small indexes.
     */
    private static int[] constants;

    static {
        initConstants();
        loadEncodedStrings();
        decryptStrings();
    }

    public PocketBard() {
        // The name comes from strings[0], so the static initializer must already have decrypted it
        // when any instance is built.
        super(strings[constants[0]]);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Interactions whose held item is not this ability's item are ignored.
        if (isZero(isAbility(event.getItem()) ? 1 : 0)) return;
        // The first test is true only for RIGHT_CLICK_AIR, so both air and block right-clicks get
        // through and every other action is left alone.
        if (!notSame(event.getAction(), Action.RIGHT_CLICK_AIR) || isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            // constants[1] is 1, so the event is always cancelled here, before any check can
            // refuse the use.
            event.setCancelled(constants[1] != 0);
            Player player = event.getPlayer();
            // A disabled ability is reported to the player and nothing is consumed.
            if (isZero(plugin.getAbilityManager().isEnable(this.getAbility()) ? 1 : 0)) {
                plugin.getAbilityManager().disable(player, this.getName());
                return;
            }

            // Each refusal returns before anything is consumed; updateInventory resyncs the client
            // after the cancelled click.
            if (isNonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
                plugin.getAbilityManager().stillGlobalCooldown(player);
                player.updateInventory();
                return;
            }

            if (isNonZero(hasCooldown(player) ? 1 : 0)) {
                plugin.getAbilityManager().stillCooldown(player, this.getName(), this.getCooldown(player));
                player.updateInventory();
                return;
            }

            // Abilities with limited uses go through the uses manager; otherwise the held stack is
            // decremented with both flags false, since constants[0] is 0.
            if (isNonZero(plugin.getAbilityManager().isUses(this.getAbility()) ? 1 : 0)) {
                plugin.getUsesManager().checkUses(this.getAbility(), player, player.getItemInHand());
            } else PlayerUtil.decrement(player, event.getItem(), constants[0] != 0, constants[0] != 0);

            if (isNonZero(plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0))
                plugin.getGlobalCooldownManager().setGlobalCooldown(player);
            // The configured cooldown is in seconds, so 30 is stored as 30000 ms.
            this.setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(this.getAbility())));
            // Reads the boolean at strings[1] + ability id + strings[2]; true opens the choice
            // menu, false rolls a random effect.
            if (isNonZero(abilitiesConfig.getBoolean(String.valueOf(new StringBuilder().append(strings[constants[1]]).append(this.getAbility()).append(strings[constants[2]]))) ? 1 : 0)) {
                new PocketBardMenu().openMenu(player);
            } else giveRandomEffect(player);
            // These two follow-ups run after either branch.
            plugin.getAbilityManager().cooldownExpired(player, this.getName(), this.getAbility());
            plugin.getAbilityManager().playerMessage(player, this.getAbility());
        }
    }

    private void giveRandomEffect(Player player) {
        // constants[5] is 4, so the roll is 0 to 3 and every value has a case; each case removes
        // the old effect first so an existing one of that type cannot keep the new one from
        // applying.
        switch (ThreadLocalRandom.current().nextInt(constants[5])) {
            case 0:
                player.removePotionEffect(PotionEffectType.REGENERATION);
                // All four effects last constants[4] ticks; amplifier 1 is level II and amplifier
                // 2 is level III, because amplifiers count from 0.
                player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, constants[4], constants[1]));
                return;
            case 1:
                player.removePotionEffect(PotionEffectType.DAMAGE_RESISTANCE);
                player.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, constants[4], constants[2]));
                return;
            case 2:
                player.removePotionEffect(PotionEffectType.SPEED);
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, constants[4], constants[2]));
                return;
            case 3:
                player.removePotionEffect(PotionEffectType.INCREASE_DAMAGE);
                player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, constants[4], constants[1]));
        }
    }

    private static void decryptStrings() {
        // Three slots are filled from entry pairs 0/1, 2/3 and 4/5, since constants[5] is 4 and
        // constants[6] is 5.
        strings = new String[constants[3]];
        strings[constants[0]] = decryptDes(encodedStrings[constants[0]], encodedStrings[constants[1]]);
        strings[constants[1]] = decryptDes(encodedStrings[constants[2]], encodedStrings[constants[3]]);
        strings[constants[2]] = decryptDes(encodedStrings[constants[5]], encodedStrings[constants[6]]);
        encodedStrings = null;
    }

    // The encoded strings and their keys are packed into the source file name.
    private static void loadEncodedStrings() {
        // Frame 0 is this method itself, so the file name is the source file name recorded in this
        // class.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Keeps the text after the first ä and before the last ü, then splits it at each ö;
        // without a ü the end index is -1 and substring throws.
        encodedStrings = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptDes(String encoded, String key) {
        try {
            // MD5 gives 16 bytes; keeping the first constants[7] = 8 gives the 8-byte DES key.
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[7]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // constants[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(constants[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a wrong key or bad padding all end here, leaving null in that strings
            // slot.
            e.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        constants = new int[8];
        // The two XOR results are equal, so the mask clears every bit and this is 0.
        constants[0] = (0x32 ^ 0x27) & ~(0x6 ^ 0x13);
        constants[1] = " ".length();
        constants[2] = " ".length() << " ".length();
        constants[3] = "   ".length();
        constants[4] = (((0x9C ^ 0x89) << " ".length()) ^ (0x43 ^ 0x5E)) << (" ".length() << " ".length());
        constants[5] = " ".length() << (" ".length() << " ".length());
        constants[6] = ((0x44 ^ 0x6F) << (" ".length() << " ".length())) ^ (159 + 158 - 165 + 17);
        constants[7] = " ".length() << "   ".length();
    }

    /**
     * Action values are enum constants, so reference comparison matches equals.
     */
    private static boolean notSame(final Object a, final Object b) {
        return a != b;
    }

    private static boolean isSame(final Object a, final Object b) {
        return a == b;
    }

    /**
     * Takes the 1 or 0 that onInteract makes from each boolean.
     */
    private static boolean isNonZero(final int n) {
        return n != 0;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }
}
