/*
 * Runs the pot-counter ability: a player who hits another player while holding the ability item,
 * once it passes the enabled, global-cooldown, own-cooldown and uses checks, gets chat lines
 * telling how many matching potions the victim carries. Left-clicks with the item only report
 * cooldowns, and every interaction with the item is cancelled. The static block must finish before
 * any instance is built. It fills an int table, cuts text pieces from the source file name and
 * decrypts them into an 11-entry string table with Blowfish, AES or XOR. That table gives the
 * ability name, the config key parts and the message placeholders used in countPots.
 */
package dev.panda.ability.abilities.impl;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.chat.ChatUtil;
import dev.panda.file.FileConfig;
import dev.panda.utilities.PlayerUtil;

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

public class PotCounter extends Ability {
   private final PandaAbility plugin = PandaAbility.get();
   private static String[] encryptedParts;
   private static String[] strings;
   /**
    * Abilities config read by countPots for the name texts and the message list.
    */
   private final FileConfig abilitiesConfig;
   /**
    * Constant table of 23 ints. Indices 0 and 3 to 12 map to 0 and 2 to 11, index 1 is 1 and index
    * 2 is 16421.
    */
   private static int[] numbers;

   public PotCounter() {
      super(strings[numbers[0]]);
      this.abilitiesConfig = PandaAbility.get().getAbilitiesConfig();
   }

    @EventHandler
    private void onDamage(EntityDamageByEntityEvent event) {
        int result;
        // Only player-on-player hits count, and the damager must hold the ability item.
        if (isNonZero(event.getEntity() instanceof Player ? 1 : 0) && isNonZero(event.getDamager() instanceof Player ? 1 : 0)) {
            Player damager = (Player) event.getDamager();
            result = isAbility(damager.getItemInHand()) ? 1 : 0;
            if (isZero(result)) {
                return;
            }
            // Each failed check sends its message and returns, so the cooldowns are set and the
            // item spent only when every check passes.
            result = this.plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0;
            if (isZero(result)) {
                this.plugin.getAbilityManager().disable(damager, getName());
                return;
            }
            result = this.plugin.getGlobalCooldownManager().hasGlobalCooldown(damager) ? 1 : 0;
            if (isNonZero(result)) {
                this.plugin.getAbilityManager().stillGlobalCooldown(damager);
                return;
            }
            result = hasCooldown(damager) ? 1 : 0;
            if (isNonZero(result)) {
                this.plugin.getAbilityManager().stillCooldown(damager, getName(), getCooldown(damager));
                return;
            }
            result = this.plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0;
            if (isNonZero(result)) {
                this.plugin.getUsesManager().checkUses(getAbility(), damager, damager.getItemInHand());
                "".length();
                if (-"   ".length() > 0) {
                    return;
                }
            } else {
                // With no uses configured, the held item is decremented with both flags false
                // (numbers[0] is 0).
                PlayerUtil.decrement(damager, damager.getItemInHand(), numbers[0] != 0, numbers[0] != 0);
            }
            result = this.plugin.getGlobalCooldownManager().isGlobalCooldown() ? 1 : 0;
            if (isNonZero(result)) {
                this.plugin.getGlobalCooldownManager().setGlobalCooldown(damager);
            }
            // This cast holds because the victim was checked to be a Player at the top.
            Player target = (Player) event.getEntity();
            setCooldown(damager, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(getAbility())));
            countPots(damager, target);
            this.plugin.getAbilityManager().cooldownExpired(damager, getName(), getAbility());
            // Unlike PoisonGas, the hit event is not cancelled here, so the damage still goes
            // through.
            this.plugin.getAbilityManager().targetMessage(target, damager, getAbility());
        }
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent interactEvent) {
        int result = isAbility(interactEvent.getItem()) ? 1 : 0;
        if (isZero(result)) {
            return;
        }
        // Cancels every interaction with the item before the action is looked at, so right-clicks
        // do nothing at all.
        interactEvent.setCancelled(numbers[1] != 0);
        // Left-clicking air or a block only reports an active global or own cooldown; it never
        // triggers the ability.
        if (!isZero(interactEvent.getAction().equals(Action.LEFT_CLICK_AIR) ? 1 : 0) || isNonZero(interactEvent.getAction().equals(Action.LEFT_CLICK_BLOCK) ? 1 : 0)) {
            Player player = interactEvent.getPlayer();
            result = this.plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0;
            if (isNonZero(result)) {
                this.plugin.getAbilityManager().stillGlobalCooldown(player);
                player.updateInventory();
                return;
            }
            result = hasCooldown(player) ? 1 : 0;
            if (isNonZero(result)) {
                this.plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
                player.updateInventory();
            }
        }
    }

   private void countPots(Player player, Player target) {
      // Template potion with amount numbers[1], which is 1, and data value numbers[2], 8478 + 1536
      // − 9961 + 16368 = 16421. isSimilar ignores amount, so stacks of any size match.
      ItemStack potStack = new ItemStack(Material.POTION, numbers[1], (short)numbers[2]);
      int count = numbers[0];
      ItemStack[] contents = target.getInventory().getContents();
      int length = contents.length;
      int index = numbers[0];

      while(isLessThan(index, length)) {
         ItemStack item = contents[index];
         // Empty slots are null and skipped. For example, matching stacks of 2 and 1 plus a potion
         // with another data value give a count of 3.
         if (isNotNull(item) && isNonZero(item.isSimilar(potStack) ? 1 : 0)) {
            count += item.getAmount();
         }

         index++;
         "".length();
         if (((0x55 ^ 0x4e) << " ".length() & ~((0xae ^ 0xb5) << " ".length())) != 0) {
            return;
         }
      }

       // count is changed in the loop and so is not effectively final, and a lambda can only
       // capture this copy.
       int rawCount = count;
       // Each config key is a decrypted prefix, then getAbility(), then a decrypted suffix.
       String bardName = this.abilitiesConfig.getString(String.valueOf(strings[numbers[1]]) + this.getAbility() + strings[numbers[3]]);
       String abilityName = this.abilitiesConfig.getString(String.valueOf(strings[numbers[4]]) + this.getAbility() + strings[numbers[5]]);
       // Each list line has four placeholders replaced (the two config names, the victim's name
       // and the count) and is sent to the damager.
       this.abilitiesConfig.getStringList(String.valueOf(strings[numbers[6]]) + this.getAbility() + strings[numbers[7]]).forEach(entry -> {
           entry = entry.replace(PotCounter.strings[numbers[8]], bardName);
           entry = entry.replace(PotCounter.strings[numbers[9]], abilityName);
           entry = entry.replace(PotCounter.strings[numbers[10]], target.getName());
           entry = entry.replace(PotCounter.strings[numbers[11]], String.valueOf(rawCount));
           ChatUtil.message(player, entry);
       });
   }

    private static boolean isLessThan(int a, int b) {
        return a < b;
    }

    private static boolean isNotNull(Object o) {
        return o != null;
    }

    private static boolean isNonZero(int value) {
        return value != 0;
    }

    private static boolean isZero(int value) {
        return value == 0;
    }

   private static void decryptStrings() {
      // Array size numbers[12] is 11. Slots 0 to 10 are filled in order, each from a consecutive
      // pair of pieces 0 to 22, text first and key second.
      strings = new String[numbers[12]];
      strings[numbers[0]] = decryptBlowfish(PotCounter.encryptedParts[numbers[0]], PotCounter.encryptedParts[numbers[1]]);
      strings[numbers[1]] = decryptBlowfish(PotCounter.encryptedParts[numbers[3]], PotCounter.encryptedParts[numbers[4]]);
      strings[numbers[3]] = decryptAes(PotCounter.encryptedParts[numbers[5]], PotCounter.encryptedParts[numbers[6]]);
      strings[numbers[4]] = decryptBlowfish(PotCounter.encryptedParts[numbers[7]], PotCounter.encryptedParts[numbers[8]]);
      strings[numbers[5]] = decryptXor(PotCounter.encryptedParts[numbers[9]], PotCounter.encryptedParts[numbers[10]]);
      strings[numbers[6]] = decryptAes(PotCounter.encryptedParts[numbers[11]], PotCounter.encryptedParts[numbers[12]]);
      strings[numbers[7]] = decryptXor(PotCounter.encryptedParts[numbers[13]], PotCounter.encryptedParts[numbers[14]]);
      strings[numbers[8]] = decryptAes(PotCounter.encryptedParts[numbers[15]], PotCounter.encryptedParts[numbers[16]]);
      strings[numbers[9]] = decryptBlowfish(PotCounter.encryptedParts[numbers[17]], PotCounter.encryptedParts[numbers[18]]);
      strings[numbers[10]] = decryptXor(PotCounter.encryptedParts[numbers[19]], PotCounter.encryptedParts[numbers[20]]);
      strings[numbers[11]] = decryptAes(PotCounter.encryptedParts[numbers[21]], PotCounter.encryptedParts[numbers[22]]);
      PotCounter.encryptedParts = null;
   }

   private static String decryptBlowfish(String encoded, String key) {
      try {
         MessageDigest digest = MessageDigest.getInstance("MD5");
         // The MD5 digest gives a 16-byte, 128-bit Blowfish key.
         byte[] keyBytes = digest.digest(key.getBytes(StandardCharsets.UTF_8));
         SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "Blowfish");
         Cipher cipher = Cipher.getInstance("Blowfish");
         // numbers[3] is 2, the value of Cipher.DECRYPT_MODE.
         cipher.init(numbers[3], keySpec);
         String toreturn = new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
         return toreturn;
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   private static String decryptXor(String encoded, String key) {
      // The text is Base64-decoded first. Each char is then XORed with the key char at keyIndex %
      // key length, so with a 3-char key the fourth char reuses key char 0. An empty key throws
      // ArithmeticException on % 0.
      encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      StringBuilder builder = new StringBuilder();
      char[] keyChars = key.toCharArray();
      int keyIndex = PotCounter.numbers[0];
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = PotCounter.numbers[0];

      while(isLessThan(index, length)) {
         char character = chars[index];
         builder.append((char)(character ^ keyChars[keyIndex % keyChars.length]));
         "".length();
         keyIndex++;
         index++;
         "".length();
         if (" ".length() << (" ".length() << " ".length()) <= "   ".length()) {
            return null;
         }
      }

      return String.valueOf(builder);
   }

   private static String decryptAes(String encoded, String key) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         // SHA-256 gives 32 bytes, so this is a 256-bit AES key.
         byte[] keyBytes = digest.digest(key.getBytes(StandardCharsets.UTF_8));
         SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
         Cipher cipher = Cipher.getInstance("AES");
         cipher.init(PotCounter.numbers[3], keySpec);
         String toreturn = new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
         return toreturn;
      } catch (Exception exception) {
         exception.printStackTrace();
         // Failure yields null, and that null then replaces a placeholder or becomes part of a
         // config key.
         return null;
      }
   }

   // The encrypted string table is stored inside the class's source file name.
   private static void loadEncryptedParts() {
      String fileName = new Exception().getStackTrace()[numbers[0]].getFileName();
      encryptedParts = fileName.substring(fileName.indexOf("\u00e4") + numbers[1], fileName.lastIndexOf("\u00fc"))
              .split("\u00f6");
   }

   private static void initNumbers() {
      numbers = new int[23];
      // 3 << 4 is 48, and 48 & (48 ^ −1) is 48 & ~48, which is 0.
      numbers[0] = "   ".length() << (" ".length() << (" ".length() << " ".length())) & ("   ".length() << (" ".length() << (" ".length() << " ".length())) ^ -" ".length());
      numbers[1] = " ".length();
      numbers[2] = 8478 + 1536 - 9961 + 16368;
      numbers[3] = " ".length() << " ".length();
      numbers[4] = "   ".length();
      numbers[5] = " ".length() << (" ".length() << " ".length());
      numbers[6] = " ".length() << (0x74 ^ 0x71) ^ (0xe5 ^ 0xc0);
      numbers[7] = "   ".length() << " ".length();
      numbers[8] = 0x4b ^ 0x4c;
      numbers[9] = " ".length() << "   ".length();
      numbers[10] = "   ".length() ^ (0x1e ^ 0x1b) << " ".length();
      numbers[11] = (45 + 90 - 68 + 78 ^ (0xa ^ 0x2f) << (" ".length() << " ".length())) << " ".length();
      numbers[12] = 0xbb ^ 0xb0;
      numbers[13] = "   ".length() << (" ".length() << " ".length());
      numbers[14] = 0xb ^ 6;
      numbers[15] = (0xc5 ^ 0xc2) << " ".length();
      numbers[16] = 0x81 ^ 0x8e;
      numbers[17] = " ".length() << (" ".length() << (" ".length() << " ".length()));
      numbers[18] = 69 + 156 - 146 + 82 ^ (0xad ^ 0xa6) << (" ".length() << (" ".length() << " ".length()));
      numbers[19] = (100 + 117 - 116 + 80 ^ (5 ^ 0x2a) << (" ".length() << " ".length())) << " ".length();
      numbers[20] = 0x25 ^ 0x36;
      numbers[21] = ((0xa2 ^ 0xa7) << (" ".length() << " ".length()) ^ (0x31 ^ 0x20)) << (" ".length() << " ".length());
      numbers[22] = (0x84 ^ 0xad) << (" ".length() << " ".length()) ^ 57 + 3 - -100 + 17;
   }

   static {
      // initNumbers must come first because both other steps index numbers.
      initNumbers();
      loadEncryptedParts();
      decryptStrings();
   }
}
