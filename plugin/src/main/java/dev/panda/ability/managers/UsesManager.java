/*
 * Tracks how many uses an ability item has left by storing the count in its lore. getUses parses
 * the count from the lore line holding a marker text. setUses rewrites the lore from the ability's
 * template with a new count. checkUses spends one use and removes the held item once none remain.
 * The marker, separator and fallback line are decrypted once, in the static initializer, from
 * pieces of the class's source file name.
 */
package dev.panda.ability.managers;

import dev.panda.ability.PandaAbility;
import dev.panda.chat.ChatUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class UsesManager {
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int[] intConstants;

    static {
        initIntConstants();
        initEncodedStrings();
        initDecodedStrings();
    }

    public int getUses(ItemStack itemStack) {
        ItemMeta itemMeta = itemStack.getItemMeta();
        if (isNull(itemMeta)) {
            // An item without meta gets intConstants[0] instead of a parsed count.
            return intConstants[0];
        }
        // The first lore line containing the marker is used; if none has it, the decoded fallback
        // line is parsed instead.
        String usesLine = itemMeta.getLore().stream().filter(line -> line.contains(decodedStrings[intConstants[2]])).findFirst().orElse(decodedStrings[intConstants[0]]);
        // String.split treats the separator as a regular expression, and parts[1] is the text
        // after its first match. A color code then 3 yields 3; a non-numeric part throws
        // NumberFormatException, and a line with no separator throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = usesLine.split(decodedStrings[intConstants[1]]);
        return Integer.parseInt(ChatColor.stripColor(parts[intConstants[1]]));
    }

    public void setUses(String ability, ItemStack itemStack, int uses) {
        ItemMeta itemMeta = itemStack.getItemMeta();
        // The lore becomes the ability manager's template for this count, color-translated,
        // replacing the item's existing lore.
        itemMeta.setLore(ChatUtil.translate(PandaAbility.get().getAbilityManager().getLoreUses(ability, String.valueOf(uses))));
        itemStack.setItemMeta(itemMeta);
    }

    public void checkUses(String ability, Player player, ItemStack itemStack) {
        int uses = this.getUses(itemStack);
        // The count drops before the test, so an item showing 1 use is consumed now and one
        // showing 3 is rewritten to 2.
        if (isNonPositive(--uses)) {
            player.playSound(player.getLocation(), Sound.ANVIL_BREAK, 1.0f, 1.0f);
            // This clears the player's hand, not itemStack itself, so callers must pass the stack
            // currently held.
            player.setItemInHand(new ItemStack(Material.AIR));
            player.updateInventory();
        } else {
            this.setUses(ability, itemStack, uses);
        }
    }

    private static void initDecodedStrings() {
        // intConstants[3] is 3 slots: the fallback line, the separator and the marker that getUses
        // reads.
        decodedStrings = new String[intConstants[3]];
        decodedStrings[intConstants[0]] = decryptDes(encodedStrings[intConstants[0]], encodedStrings[intConstants[1]]);
        decodedStrings[intConstants[1]] = decryptBlowfish(encodedStrings[intConstants[2]], encodedStrings[intConstants[3]]);
        decodedStrings[intConstants[2]] = decryptDes(encodedStrings[intConstants[4]], encodedStrings[intConstants[5]]);
        encodedStrings = null;
    }

    // The encoded strings are carried in the source file name recorded in the stack trace.
    private static void initEncodedStrings() {
        String fileName = new Exception().getStackTrace()[intConstants[0]].getFileName();
        // intConstants[1] is 1, skipping the ä marker; a missing marker makes substring throw
        // during class initialization.
        encodedStrings = fileName.substring(fileName.indexOf("ä") + intConstants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptBlowfish(String encoded, String key) {
        try {
            // MD5 yields a 16-byte Blowfish key; cipher text is Base64 and the result is read as
            // UTF-8.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            // intConstants[2] is 2, Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(String encoded, String key) {
        try {
            // The 16-byte MD5 digest is cut to intConstants[6] = 1 << 3 = 8 bytes, the DES key
            // size.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[6]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            // A null here later makes getUses fail when it matches or splits on the missing text.
            return null;
        }
    }

    private static void initIntConstants() {
        intConstants = new int[7];
        intConstants[0] = (0x9F ^ 0xA0) & ~(0xB3 ^ 0x8C);
        intConstants[1] = " ".length();
        intConstants[2] = " ".length() << " ".length();
        intConstants[3] = "   ".length();
        intConstants[4] = " ".length() << (" ".length() << " ".length());
        intConstants[5] = 0xBB ^ 0xC6 ^ (0x99 ^ 0x96) << "   ".length();
        intConstants[6] = " ".length() << "   ".length();
    }

    private static boolean isNull(Object object) {
        return object == null;
    }

    private static boolean isNonPositive(int value) {
        return value <= 0;
    }
}
