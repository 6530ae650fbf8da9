/*
 * Runs the poison-gas ability: a right-click with the ability item, once it passes the enabled,
 * global-cooldown, own-cooldown and uses checks, hits every player in a box around the user with
 * poison, blindness and hunger. The class's static state is filled when the class loads.
 * initNumbers builds a small int table, loadEncryptedParts cuts text pieces out of the source file
 * name, and decryptStrings turns the first pair into the ability name that the constructor hands
 * to Ability. The static block must finish before any instance exists, and it does.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PoisonGas extends Ability {
   private final PandaAbility plugin = PandaAbility.get();
   private static String[] strings;
   private static String[] encryptedParts;
   /**
    * Constant table read by every other member: index 0 is 0, 1 is 1, 2 is 120, 3 is 8 and 4 is 2.
    * initNumbers has to run before anything else reads it.
    */
   private static int[] numbers;

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        int abilityItem = isAbility(event.getItem()) ? 1 : 0;
        if (isZero(abilityItem) ) {
            return;
        }
        // Passes for RIGHT_CLICK_AIR or RIGHT_CLICK_BLOCK only, since the first test is negated
        // inequality.
        if (!isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR) || isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            // numbers[1] is 1, so this always cancels the event and the item's own right-click use
            // never happens.
            event.setCancelled(numbers[1] != 0);
            Player player = event.getPlayer();
            int result = this.plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0;
            if (isZero(result) ) {
                this.plugin.getAbilityManager().disable(player, getName());
            } else {
                int onGlobalCooldown = this.plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0;
                if (isNonZero(onGlobalCooldown) ) {
                    this.plugin.getAbilityManager().stillGlobalCooldown(player);
                    player.updateInventory();
                } else {
                    result = hasCooldown(player) ? 1 : 0;
                    if (isNonZero(result) ) {
                        this.plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                        player.updateInventory();
                    } else {
                        // The item is spent in one of two ways: a uses counter when uses are
                        // configured for this ability, otherwise PlayerUtil.decrement with both
                        // flags false (numbers[0] is 0).
                        result = this.plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0;
                        if (isNonZero(result) ) {
                            this.plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
                            "".length();
                            if (" ".length() << (" ".length() << " ".length()) <= -" ".length()) {
                                return;
                            }
                        } else {
                            PlayerUtil.decrement(player, event.getItem(), numbers[0] != 0, numbers[0] != 0);
                        }
                        result = this.plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0;
                        if (isNonZero(result) ) {
                            this.plugin.getGlobalCooldownManager().setGlobalCooldown(player);
                        }
                        // The config value is in seconds and is turned into milliseconds, e.g. 30
                        // becomes 30000.
                        setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(getAbility())));
                        deployGas(player);
                        this.plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
                        this.plugin.getAbilityManager().playerMessage(player, getAbility());
                    }
                }
            }
        }
    }

   private void deployGas(Player player) {
      // Searches a box reaching 5 blocks from the user along each axis; Bukkit leaves the user out
      // of the result.
      Collection<Entity> nearby = player.getNearbyEntities(5.0D, 5.0D, 5.0D);
      Iterator iterator = nearby.iterator();

      while(isNonZero(iterator.hasNext() ? 1 : 0)) {
         Entity entity = (Entity)iterator.next();
         // Only players are affected; other entities in range are skipped.
         if (isNonZero(entity instanceof Player ? 1 : 0)) {
            Player target = (Player)entity;
            // The duration numbers[2] is 120 ticks, six seconds at 20 ticks per second. Amplifier
            // 1 gives Poison II, and Hunger below gets the same, while Blindness uses amplifier 0,
            // level I.
            target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, numbers[2], numbers[1]));
            "".length();
            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, numbers[2], numbers[0]));
            "".length();
            target.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER, numbers[2], numbers[1]));
            "".length();
         }

         "".length();
         if (-" ".length() != -" ".length()) {
            return;
         }
      }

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

    /**
     * The ability name comes from strings[0], which the static block has already filled.
     */
    public PoisonGas() {
      super(strings[numbers[0]]);
   }

   private static void decryptStrings() {
      // Table of length numbers[1], which is 1, so only index 0 exists.
      strings = new String[numbers[1]];
      strings[numbers[0]] = decryptDes(encryptedParts[numbers[0]], encryptedParts[numbers[1]]);
      // The pieces are no longer needed once strings holds its entry.
      encryptedParts = null;
   }

   // The encrypted string table is stored inside the class's source file name.
   private static void loadEncryptedParts() {
      // Stack element 0 is this method's own frame, so getFileName yields the class's recorded
      // source file name.
      String fileName = new Exception().getStackTrace()[numbers[0]].getFileName();
      encryptedParts = fileName.substring(fileName.indexOf("\u00e4") + numbers[1], fileName.lastIndexOf("\u00fc"))
              .split("\u00f6");
   }

   private static String decryptDes(String encoded, String key) {
      try {
         // The MD5 digest has 16 bytes and is cut to numbers[3], 8 bytes, the key length DES
         // takes.
         SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5")
                 .digest(key.getBytes(StandardCharsets.UTF_8)), numbers[3]), "DES");
         Cipher cipher = Cipher.getInstance("DES");
         // numbers[4] is 2, the value of Cipher.DECRYPT_MODE.
         cipher.init(numbers[4], keySpec);
         return new String(cipher.doFinal(Base64.getDecoder()
                 .decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception exception) {
         // On any failure the result is null, and the constructor then passes a null name.
         exception.printStackTrace();
         return null;
      }
   }

   private static void initNumbers() {
      numbers = new int[5];
      // 0x3f ^ 2 is 0x3d and 0x76 ^ 0x4b is 0x3d, so 0x3d & ~0x3d gives 0.
      numbers[0] = (0x3f ^ 2) & ~(0x76 ^ 0x4b);
      numbers[1] = " ".length();
      // Worked: 7 << 4 = 112, 112 ^ 127 = 15, 15 << 3 = 120.
      numbers[2] = ((0x30 ^ 0x37) << (" ".length() << (" ".length() << " ".length())) ^ 78 + 19 - 1 + 31) << "   ".length();
      numbers[3] = " ".length() << "   ".length();
      numbers[4] = " ".length() << " ".length();
   }

   static {
      // Order matters: both later steps index numbers, and decryptStrings reads what
      // loadEncryptedParts stored.
      initNumbers();
      loadEncryptedParts();
      decryptStrings();
   }
}
