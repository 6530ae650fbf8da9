/*
 * Builds a menu button whose item shows three lore lines decrypted once at class load. When
 * clicked, it gives the player one potion effect chosen by the button's material, then plays the
 * success feedback and closes the inventory. The static block must run its three steps in order:
 * first the int table that every index reads, then the string table cut from this class's source
 * file name, then the lore decrypted from that table before the table is dropped. Name and
 * material come in through the Lombok all-args constructor, while every instance shares the same
 * static lore.
 */
package dev.panda.ability.abilities.impl.pocketbard.menu.button;

import dev.panda.ability.utilities.menu.Button;
import dev.panda.item.ItemBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.AllArgsConstructor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

@AllArgsConstructor
public class PocketBardButton extends Button {

    private final String name;
    private final Material material;

    // obfuscated strings
    private static String[] decodedLore;
    /**
     * Segments cut from the source file name; the array exists only between loadStringTable and
     * initDecodedLore, which sets it back to null.
     */
    private static String[] stringTable;
    /**
     * Positions 0 to 7 hold 3, 0, 1, 2, 220, 4, 5 and 8, used as the array size, indices, potion
     * duration, amplifiers and key length.
     */
    private static int[] intConstants;

    static {
        // Must run first, since both later steps index into intConstants and would hit a null
        // array otherwise.
        initIntConstants();
        loadStringTable();
        initDecodedLore();
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        // Lore is decodedLore indices 0, 1 and 2; a line whose decryption failed is null here.
        return new ItemBuilder(material)
                .name(name).lore(new String[]{
                        decodedLore[intConstants[1]],
                        decodedLore[intConstants[2]],
                        decodedLore[intConstants[3]]
                }).build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarSlot) {
        // Each getButtonItem call builds a fresh item from the material field, so these checks
        // test that field; a null item or AIR skips both the effect and the closing.
        if (getButtonItem(player) != null && !getButtonItem(player).getType().equals(Material.AIR)) {
            if (getButtonItem(player).getType().equals(Material.BLAZE_POWDER)) {
                // Removing the current effect of the same type first lets the new one apply even
                // when the player already has it.
                player.removePotionEffect(PotionEffectType.INCREASE_DAMAGE);
                // Duration 220 ticks is 11 seconds at 20 ticks per second; amplifiers are
                // zero-based, so 1 gives Strength II.
                player.addPotionEffect(
                        new PotionEffect(PotionEffectType.INCREASE_DAMAGE,
                                intConstants[4],
                                intConstants[2]));
            } else if (getButtonItem(player).getType().equals(Material.IRON_INGOT)) {
                player.removePotionEffect(PotionEffectType.DAMAGE_RESISTANCE);
                // Amplifier 2 gives Resistance III for the same 220 ticks.
                player.addPotionEffect(
                        new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE,
                                intConstants[4],
                                intConstants[3]));
            } else if (getButtonItem(player).getType().equals(Material.SUGAR)) {
                player.removePotionEffect(PotionEffectType.SPEED);
                // Amplifier 2 gives Speed III for 220 ticks.
                player.addPotionEffect(
                        new PotionEffect(PotionEffectType.SPEED,
                                intConstants[4],
                                intConstants[3]));
            } else if (getButtonItem(player).getType().equals(Material.GHAST_TEAR)) {
                player.removePotionEffect(PotionEffectType.REGENERATION);
                // Amplifier 1 gives Regeneration II for 220 ticks.
                player.addPotionEffect(
                        new PotionEffect(PotionEffectType.REGENERATION,
                                intConstants[4],
                                intConstants[2]));
            }

            // Reached for any non-AIR material, including one matching none of the four branches,
            // which still plays the success feedback and closes the menu.
            playSuccess(player);
            player.closeInventory();
        }
    }

    // obfuscation methods
    private static void initDecodedLore() {
        // Three slots. Segment 0 is XORed with key segment 1 and segment 2 with segment 3, and
        // segment 4 is DES-decrypted with segment 5, so the table needs at least six segments or
        // class loading fails.
        decodedLore = new String[intConstants[0]];

        decodedLore[intConstants[1]] = xorDecode(
                stringTable[intConstants[1]], stringTable[intConstants[2]]);

        decodedLore[intConstants[2]] = xorDecode(
                stringTable[intConstants[3]], stringTable[intConstants[0]]);

        decodedLore[intConstants[3]] = desDecrypt(
                stringTable[intConstants[5]], stringTable[intConstants[6]]);

        stringTable = null;
    }

    // the encoded strings are carried in this class's source file name
    private static void loadStringTable() {
        // Frame 0 of a fresh exception's stack trace is this method, so getFileName returns this
        // class's recorded source file name.
        String fileName = new Exception().getStackTrace()[intConstants[1]].getFileName();

        // The text between the first ä (skipped by adding 1) and the last ü is split on ö; with no
        // ü the end index is -1 and substring throws during class initialization.
        stringTable = fileName.substring(
                fileName.indexOf("ä") + intConstants[2],
                fileName.lastIndexOf("ü")
        ).split("ö");
    }

    private static String xorDecode(String input, String key) {
        // Base64 bytes are read back as UTF-8, so the XOR works on chars, not bytes.
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder output = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = intConstants[1];

        for (char c : input.toCharArray()) {
            // Key chars cycle from index 0: with a three-char key, input chars 0, 1, 2 and 3 use
            // key chars 0, 1, 2 and 0; an empty key divides by zero.
            output.append((char) (c ^ keyChars[keyIndex++ % keyChars.length]));
        }

        return output.toString();
    }

    private static String desDecrypt(String input, String key) {
        try {
            MessageDigest sha = MessageDigest.getInstance("MD5");
            // The 16-byte MD5 digest is cut to its first 8 bytes, the key length DES takes.
            byte[] keyBytes = Arrays.copyOf(sha.digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[7]);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // Mode 2 is Cipher.DECRYPT_MODE; the bare "DES" transformation uses the provider's
            // default mode and padding.
            cipher.init(intConstants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(
                    input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as a wrong key or bad padding, is printed and returns null, which
            // then becomes a null lore line.
            e.printStackTrace();
            return null;
        }
    }

    private static void initIntConstants() {
        intConstants = new int[8];
        intConstants[0] = 3;
        intConstants[1] = 0;
        intConstants[2] = 1;
        intConstants[3] = 1 << 1;
        intConstants[4] = 220;
        intConstants[5] = 1 << 1 << 1;
        intConstants[6] = 5;
        intConstants[7] = 1 << 3;
    }
}
