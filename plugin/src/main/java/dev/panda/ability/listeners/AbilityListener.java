/*
 * Handles chat input from players who are editing an ability's name, lore, cooldown or initial
 * uses. Each of the four chat handlers acts only when the sender's UUID is in its own edit set on
 * the shared AbilityManager. It then cancels the chat message, reads the ability being edited from
 * the manager's edit-ability map, and applies or abandons the change. On finishing, a handler
 * removes the player from both the map and its set and reopens AbilityEditMenu. The messages and
 * keywords come from a static table, decodedStrings, which is filled once when the class loads.
 */
package dev.panda.ability.listeners;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.AbilityManager;
import dev.panda.ability.abilities.menu.AbilityEditMenu;
import dev.panda.chat.ChatUtil;
import dev.panda.utilities.JavaUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Registers itself with Bukkit in its constructor, so creating a second instance would register
 * the handlers twice and each chat line would be processed twice.
 */
public class AbilityListener implements Listener {

    /**
     * Captured once, when the listener is constructed, so PandaAbility must already hold its
     * AbilityManager by then.
     */
    private final AbilityManager abilityManager = PandaAbility.get().getAbilityManager();

    public AbilityListener() {
        Bukkit.getPluginManager().registerEvents(this, PandaAbility.get());
    }

    /**
     * All four handlers receive every chat event, but each checks a different edit set, so only
     * the handlers whose set holds the player do anything.
     */
    @EventHandler
    private void onAbilityName(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (abilityManager.getEditAbilityName().contains(player.getUniqueId())) {
            // Cancelling stops the typed value from being broadcast as normal chat.
            event.setCancelled(true);
            String ability = abilityManager.getEditAbility().get(player.getUniqueId());
            String oldName = abilityManager.getName(ability);
            String newName = event.getMessage();
            // The match ignores case; on a match the name is left unchanged and the edit is
            // abandoned.
            if (newName.equalsIgnoreCase(decodedStrings[0])) {
                new AbilityEditMenu(ability).openMenu(player);
                abilityManager.getEditAbility().remove(player.getUniqueId());
                abilityManager.getEditAbilityName().remove(player.getUniqueId());
                player.playSound(player.getLocation(), Sound.VILLAGER_NO, 1F, 1F);
                ChatUtil.message(player, decodedStrings[1]);
            } else {
                abilityManager.setName(ability, newName);
                abilityManager.getEditAbility().remove(player.getUniqueId());
                abilityManager.getEditAbilityName().remove(player.getUniqueId());
                new AbilityEditMenu(ability).openMenu(player);
                player.playSound(player.getLocation(), Sound.VILLAGER_YES, 1F, 1F);
                // oldName was read before setName, so the message can show both the previous and
                // the new name.
                ChatUtil.message(player, decodedStrings[2] + oldName + decodedStrings[3] + newName + decodedStrings[4]);
            }
        }
    }

    /**
     * Unlike the other modes, lore mode stays active after add, remove and list commands. Only the
     * keyword in decodedStrings[23] removes the player from the edit state, so several lore edits
     * can be made in one session.
     */
    @EventHandler
    private void onAbilityLore(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (abilityManager.getEditAbilityLore().contains(player.getUniqueId())) {
            event.setCancelled(true);
            String ability = abilityManager.getEditAbility().get(player.getUniqueId());
            // The first token selects the subcommand, compared without regard to case, and the
            // remaining tokens are its arguments.
            String[] args = event.getMessage().split(decodedStrings[5]);
            if (args[0].equalsIgnoreCase(decodedStrings[6])) {
                if (args.length < 2) {
                    ChatUtil.message(player, decodedStrings[7]);
                    return;
                }
                List<String> oldLore = abilityManager.getLore(ability);
                // Rejoins tokens 1 to the end with single spaces. For example, args
                // ["x","Deals","5","damage"] gives "Deals 5 damage".
                String line = StringUtils.join(args, ' ', 1, args.length);
                // Colour codes are translated only in the stored line; the confirmation message
                // below echoes the untranslated text.
                oldLore.add(ChatUtil.translate(line));
                // The list from getLore is changed in place and then handed back through
                // updateLore to be stored.
                abilityManager.updateLore(ability, oldLore);
                ChatUtil.message(player, decodedStrings[8] + line + decodedStrings[9]);
            } else if (args[0].equalsIgnoreCase(decodedStrings[10])) {
                if (args.length < 2) {
                    ChatUtil.message(player, decodedStrings[11]);
                    return;
                }
                List<String> oldLore = abilityManager.getLore(ability);
                // A second argument equal to decodedStrings[12] clears every line, but only when
                // the lore is not already empty.
                if (args[1].equalsIgnoreCase(decodedStrings[12])) {
                    if (oldLore.isEmpty()) {
                        ChatUtil.message(player, decodedStrings[13]);
                        return;
                    }
                    oldLore.clear();
                    abilityManager.updateLore(ability, oldLore);
                    ChatUtil.message(player, decodedStrings[14]);
                    return;
                }
                Integer lore = JavaUtil.tryParseInt(args[1]);
                // Accepts only indexes from 0 to size-1. With 3 lines, "2" removes the last line,
                // while "3" or "-1" is rejected. If the argument does not parse, lore is null and
                // the message prints "null".
                if (lore == null || !(oldLore.size() > lore) || lore < 0) {
                    ChatUtil.message(player, decodedStrings[15] + lore + decodedStrings[16]);
                    return;
                }
                // The cast to int selects List.remove(int index) rather than remove(Object), so
                // the line is removed by position.
                oldLore.remove((int) lore);
                abilityManager.updateLore(ability, oldLore);
                ChatUtil.message(player, decodedStrings[17] + lore + decodedStrings[18]);
            } else if (args[0].equalsIgnoreCase(decodedStrings[19])) {
                ChatUtil.message(player, ChatUtil.NORMAL_LINE);
                ChatUtil.message(player, decodedStrings[20]);
                ChatUtil.message(player, decodedStrings[21]);
                List<String> oldLore = abilityManager.getLore(ability);
                if (oldLore.isEmpty()) {
                    ChatUtil.message(player, decodedStrings[22]);
                } else {
                    // The counter has to be a mutable holder because the lambda cannot reassign a
                    // local variable. Numbering starts at 0, which matches the indexes that the
                    // remove branch accepts.
                    AtomicInteger atomicInteger = new AtomicInteger();
                    oldLore.forEach(loreLine -> {
                        ChatUtil.message(player, decodedStrings[36] + atomicInteger + decodedStrings[37] + loreLine);
                        atomicInteger.getAndIncrement();
                    });
                }
                ChatUtil.message(player, ChatUtil.NORMAL_LINE);
            } else if (args[0].equalsIgnoreCase(decodedStrings[23])) {
                new AbilityEditMenu(ability).openMenu(player);
                abilityManager.getEditAbility().remove(player.getUniqueId());
                abilityManager.getEditAbilityLore().remove(player.getUniqueId());
                player.playSound(player.getLocation(), Sound.VILLAGER_NO, 1F, 1F);
                ChatUtil.message(player, decodedStrings[24]);
            } else {
                ChatUtil.message(player, decodedStrings[25]);
            }
        }
    }

    @EventHandler
    private void onAbilityCooldown(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (abilityManager.getEditAbilityCooldown().contains(player.getUniqueId())) {
            event.setCancelled(true);
            String ability = abilityManager.getEditAbility().get(player.getUniqueId());
            int oldCooldown = abilityManager.getCooldown(ability);
            String newCooldown = event.getMessage();
            // The value is parsed before the keyword check, but the keyword is tested first, so a
            // keyword message never reaches the number branches.
            Integer cooldown = JavaUtil.tryParseInt(newCooldown);
            if (newCooldown.equalsIgnoreCase(decodedStrings[26])) {
                new AbilityEditMenu(ability).openMenu(player);
                abilityManager.getEditAbility().remove(player.getUniqueId());
                abilityManager.getEditAbilityCooldown().remove(player.getUniqueId());
                player.playSound(player.getLocation(), Sound.VILLAGER_NO, 1F, 1F);
                ChatUtil.message(player, decodedStrings[27]);
            } else if (cooldown == null) {
                ChatUtil.message(player, "&c" + newCooldown + " is not a number.");
            } else {
                abilityManager.setCooldown(ability, cooldown);
                abilityManager.getEditAbility().remove(player.getUniqueId());
                abilityManager.getEditAbilityCooldown().remove(player.getUniqueId());
                new AbilityEditMenu(ability).openMenu(player);
                player.playSound(player.getLocation(), Sound.VILLAGER_YES, 1F, 1F);
                // The confirmation shows the raw text the player typed, not the parsed integer.
                ChatUtil.message(player, decodedStrings[28] + oldCooldown + decodedStrings[29] + newCooldown + decodedStrings[30]);
            }
        }
    }

    @EventHandler
    private void onAbilityUses(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (abilityManager.getEditAbilityUses().contains(player.getUniqueId())) {
            event.setCancelled(true);
            String ability = abilityManager.getEditAbility().get(player.getUniqueId());
            // This mode edits the ability's initial uses and follows the same order as the
            // cooldown handler: keyword, then non-number, then store.
            int oldUses = abilityManager.getInitialUses(ability);
            String newUses = event.getMessage();
            Integer uses = JavaUtil.tryParseInt(newUses);
            if (newUses.equalsIgnoreCase(decodedStrings[31])) {
                new AbilityEditMenu(ability).openMenu(player);
                abilityManager.getEditAbility().remove(player.getUniqueId());
                abilityManager.getEditAbilityUses().remove(player.getUniqueId());
                player.playSound(player.getLocation(), Sound.VILLAGER_NO, 1F, 1F);
                ChatUtil.message(player, decodedStrings[32]);
            } else if (uses == null) {
                ChatUtil.message(player, "&c" + newUses + " is not a number.");
            } else {
                abilityManager.setInitialUses(ability, uses);
                abilityManager.getEditAbility().remove(player.getUniqueId());
                abilityManager.getEditAbilityUses().remove(player.getUniqueId());
                new AbilityEditMenu(ability).openMenu(player);
                player.playSound(player.getLocation(), Sound.VILLAGER_YES, 1F, 1F);
                ChatUtil.message(player, decodedStrings[33] + oldUses + decodedStrings[34] + newUses + decodedStrings[35]);
            }
        }
    }



    /**
     * Indexed 0 to 37. Each slot is null when its decrypt call failed.
     */
    private static String[] decodedStrings;
    /**
     * Holds the encoded values only during class initialisation; initStrings sets it to null when
     * it finishes.
     */
    private static String[] encodedStrings;

    /**
     * Base64-decodes the input, then XORs each character with the key's characters in a repeating
     * cycle, starting at key index intConstants[1], which is 0. For a 3-character key, characters
     * 0, 1, 2 and 3 use key characters 0, 1, 2 and 0.
     */
    private static String decryptXor(String encryptedText, String key) {
        encryptedText = new String(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder decryptedText = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = intConstants[1];

        for (char c : encryptedText.toCharArray()) {
            decryptedText.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }

        return String.valueOf(decryptedText);
    }

    /**
     * Builds the secret key from a message digest of the UTF-8 key text and decrypts the
     * Base64-decoded input. Any exception is printed and null is returned.
     */
    private static String decryptCipherDefault(String encryptedText, String key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            // intConstants[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This works like decryptCipherDefault but with AES: the digest bytes become the AES key, and
     * failures print a stack trace and return null.
     */
    private static String decryptAes(String encryptedText, String key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec((MessageDigest.getInstance("")).digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(intConstants[2], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String decryptDes(String encryptedText, String key) {
        try {
            // DES takes an 8-byte key, so the digest is cut to intConstants[9], which is 8 bytes.
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf((MessageDigest.getInstance("")).digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[9]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[2], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Slot numbers are looked up through intConstants rather than written as literals. For
     * example, intConstants[0x9] is 8 and intConstants[0x8] is 32, so those lines fill slots 8 and
     * 32. Together the lines fill every slot from 0 to 37 exactly once.
     */
    private static void initStrings() {
        // intConstants[0x26] is 38, the number of slots the handlers index, 0 through 37.
        decodedStrings = new String[intConstants[0x26]];
        decodedStrings[intConstants[0x1]] = decryptDes(encodedStrings[intConstants[0x1]], encodedStrings[intConstants[0x0]]);
        decodedStrings[intConstants[0x0]] = decryptXor(encodedStrings[intConstants[0x2]], encodedStrings[intConstants[0x3]]);
        decodedStrings[intConstants[0x2]] = decryptCipherDefault(encodedStrings[intConstants[0x4]], encodedStrings[intConstants[0x5]]);
        decodedStrings[intConstants[0x3]] = decryptDes(encodedStrings[intConstants[0x6]], encodedStrings[intConstants[0x7]]);
        decodedStrings[intConstants[0x4]] = decryptDes(encodedStrings[intConstants[0x9]], encodedStrings[intConstants[0xa]]);
        decodedStrings[intConstants[0x5]] = decryptCipherDefault(encodedStrings[intConstants[0xb]], encodedStrings[intConstants[0xc]]);
        decodedStrings[intConstants[0x6]] = decryptAes(encodedStrings[intConstants[0xd]], encodedStrings[intConstants[0xe]]);
        decodedStrings[intConstants[0x7]] = decryptCipherDefault(encodedStrings[intConstants[0xf]], encodedStrings[intConstants[0x10]]);
        decodedStrings[intConstants[0x9]] = decryptAes(encodedStrings[intConstants[0x11]], encodedStrings[intConstants[0x12]]);
        decodedStrings[intConstants[0xa]] = decryptXor(encodedStrings[intConstants[0x13]], encodedStrings[intConstants[0x14]]);
        decodedStrings[intConstants[0xb]] = decryptDes(encodedStrings[intConstants[0x15]], encodedStrings[intConstants[0x16]]);
        decodedStrings[intConstants[0xc]] = decryptDes(encodedStrings[intConstants[0x17]], encodedStrings[intConstants[0x18]]);
        decodedStrings[intConstants[0xd]] = decryptXor(encodedStrings[intConstants[0x19]], encodedStrings[intConstants[0x1a]]);
        decodedStrings[intConstants[0xe]] = decryptDes("", "");
        decodedStrings[intConstants[0xf]] = decryptXor("", "");
        decodedStrings[intConstants[0x10]] = decryptXor("", "");
        decodedStrings[intConstants[0x11]] = decryptCipherDefault("", "");
        decodedStrings[intConstants[0x12]] = decryptAes("", "");
        decodedStrings[intConstants[0x13]] = decryptXor("", "");
        decodedStrings[intConstants[0x14]] = decryptAes("", "");
        decodedStrings[intConstants[0x15]] = decryptXor("", "");
        decodedStrings[intConstants[0x16]] = decryptCipherDefault("", "");
        decodedStrings[intConstants[0x17]] = decryptXor("", "");
        decodedStrings[intConstants[0x18]] = decryptAes("", "");
        decodedStrings[intConstants[0x19]] = decryptCipherDefault("", "");
        decodedStrings[intConstants[0x1a]] = decryptXor("", "");
        decodedStrings[intConstants[0x1b]] = decryptCipherDefault("", "");
        decodedStrings[intConstants[0x1c]] = decryptAes("", "");
        decodedStrings[intConstants[0x1d]] = decryptDes("", "");
        decodedStrings[intConstants[0x1e]] = decryptXor("", "");
        decodedStrings[intConstants[0x1f]] = decryptDes("", "");
        decodedStrings[intConstants[0x20]] = decryptAes("", "");
        decodedStrings[intConstants[0x8]] = decryptAes("", "");
        decodedStrings[intConstants[0x21]] = decryptXor("", "");
        decodedStrings[intConstants[0x22]] = decryptAes("", "");
        decodedStrings[intConstants[0x23]] = decryptAes("", "");
        decodedStrings[intConstants[0x24]] = decryptAes("", "");
        decodedStrings[intConstants[0x25]] = decryptXor("", "");
        // Drops the encoded table once every slot has been filled.
        encodedStrings = null;
    }

    static {
        initIntConstants();
        loadEncodedStrings();
        initStrings();
    }

    /**
     * This field has no initializer on purpose. Java runs field initializers and static blocks in
     * source order, so an initializer here would run after the static block above and overwrite
     * the table it filled.
     */
    private static int[] intConstants;

    // The encoded strings are taken from this class's source file name.
    private static void loadEncodedStrings() {
        // Stack element intConstants[0x1], which is 0, is this method's own frame, so getFileName
        // returns this class's source file name.
        String sep = new Exception().getStackTrace()[intConstants[0x1]].getFileName();
        // The substring starts intConstants[0x0] characters (one character) after the first marker
        // and ends at the last marker, and the result is split into the encoded table.
        encodedStrings = sep.substring(sep.indexOf("") + intConstants[0x0], sep.lastIndexOf("")).split("");
    }

    /**
     * Maps index to value, mostly near the identity: 0 and 1 are swapped, 8 maps to 32, indexes 9
     * to 0x20 map to one less than themselves, and indexes from 0x21 map to themselves.
     */
    private static void initIntConstants() {
        intConstants = new int[39];
        intConstants[0x0] = 1;
        intConstants[0x1] = 0;
        intConstants[0x2] = 2;
        intConstants[0x3] = 3;
        intConstants[0x4] = 4;
        intConstants[0x5] = 5;
        intConstants[0x6] = 6;
        intConstants[0x7] = 7;
        intConstants[0x8] = 32;
        intConstants[0x9] = 8;
        intConstants[0xa] = 9;
        intConstants[0xb] = 10;
        intConstants[0xc] = 11;
        intConstants[0xd] = 12;
        intConstants[0xe] = 13;
        intConstants[0xf] = 14;
        intConstants[0x10] = 15;
        intConstants[0x11] = 16;
        intConstants[0x12] = 17;
        intConstants[0x13] = 18;
        intConstants[0x14] = 19;
        intConstants[0x15] = 20;
        intConstants[0x16] = 21;
        intConstants[0x17] = 22;
        intConstants[0x18] = 23;
        intConstants[0x19] = 24;
        intConstants[0x1a] = 25;
        intConstants[0x1b] = 26;
        intConstants[0x1c] = 27;
        intConstants[0x1d] = 28;
        intConstants[0x1e] = 29;
        intConstants[0x1f] = 30;
        intConstants[0x20] = 31;
        intConstants[0x21] = 33;
        intConstants[0x22] = 34;
        intConstants[0x23] = 35;
        intConstants[0x24] = 36;
        intConstants[0x25] = 37;
        intConstants[0x26] = 38;
    }
}
