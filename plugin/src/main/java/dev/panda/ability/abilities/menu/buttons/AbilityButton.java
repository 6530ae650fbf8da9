/*
 * Builds a menu button for one named ability, and clicking it opens an AbilityEditMenu for that
 * same ability. Its icon takes the material and data value that AbilityManager holds for the
 * ability. The item name is a fixed prefix plus the ability name, and it has three fixed lore
 * lines. The static initializer fills the fixed texts in labels once, when the class loads: it
 * sets up constants, cuts cipher-text and key pieces out of the source file name, then decrypts
 * each pair with AES, DES or Blowfish.
 */
package dev.panda.ability.abilities.menu.buttons;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.AbilityManager;
import dev.panda.ability.abilities.menu.AbilityEditMenu;
import dev.panda.ability.utilities.menu.Button;
import dev.panda.item.ItemBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public class AbilityButton
extends Button {
    private final String ability;
    private final AbilityManager abilityManager;
    /**
     * Holds four decrypted texts: index 0 is the name prefix and indexes 1 to 3 are the lore
     * lines. An entry is null if its decryption failed.
     */
    private static String[] labels;
    /**
     * Holds cipher-text and key pieces in turn, so pair n sits at indexes 2n and 2n+1. It is set
     * to null once labels is filled.
     */
    private static String[] encodedStrings;
    /**
     * The nine entries work out to 0 through 8 in order, so constants[k] equals k for each k used
     * here.
     */
    private static int[] constants;

    public AbilityButton(String ability) {
        this.abilityManager = PandaAbility.get().getAbilityManager();
        this.ability = ability;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        // With constants[0] = 0, the display name is labels[0] followed directly by the ability
        // name, with no separator.
        ItemBuilder builder = new ItemBuilder(this.abilityManager.getMaterial(this.ability)).data(this.abilityManager.getData(this.ability)).name(String.valueOf(new StringBuilder().append(labels[constants[0]]).append(this.ability)));
        // constants[1] is 3, so lore slots 0, 1 and 2 take labels 1, 2 and 3.
        String[] lore = new String[constants[1]];
        lore[constants[0]] = labels[constants[2]];
        lore[constants[2]] = labels[constants[3]];
        lore[constants[3]] = labels[constants[1]];
        return builder.lore(lore).build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        new AbilityEditMenu(this.ability).openMenu(player);
        this.playSuccess(player);
    }

    static {
        // The order matters: the later steps index through constants, and decodeStrings reads what
        // loadEncodedStrings fills.
        AbilityButton.initConstants();
        AbilityButton.loadEncodedStrings();
        AbilityButton.decodeStrings();
    }

    private static void decodeStrings() {
        // Label n comes from pair n, using AES for pair 0, Blowfish for pair 1, DES for pair 2 and
        // Blowfish for pair 3.
        AbilityButton.labels = new String[constants[4]];
        AbilityButton.labels[AbilityButton.constants[0]] = AbilityButton.decryptAes(encodedStrings[constants[0]], encodedStrings[constants[2]]);
        AbilityButton.labels[AbilityButton.constants[2]] = AbilityButton.decryptBlowfish(encodedStrings[constants[3]], encodedStrings[constants[1]]);
        AbilityButton.labels[AbilityButton.constants[3]] = AbilityButton.decryptDes(encodedStrings[constants[4]], encodedStrings[constants[5]]);
        AbilityButton.labels[AbilityButton.constants[1]] = AbilityButton.decryptBlowfish(encodedStrings[constants[6]], encodedStrings[constants[7]]);
        encodedStrings = null;
    }

    // The encoded strings and their keys are stored in the source file name between marker characters.
    private static void loadEncodedStrings() {
        // Frame 0 of a fresh exception's stack trace is this method itself, so getFileName gives
        // the source file name recorded for this class.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Fewer than eight pieces makes decodeStrings throw ArrayIndexOutOfBoundsException, which
        // makes class loading fail.
        AbilityButton.encodedStrings = fileName.substring(fileName.indexOf("ä") + constants[2], fileName.lastIndexOf("ü")).split("ö");
    }

    private static String decryptDes(String encoded, String key) {
        try {
            // The 16-byte MD5 digest is cut to its first constants[8] = 8 bytes, the key length
            // DES takes.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // constants[3] is 2, which is the value of Cipher.DECRYPT_MODE.
            cipher.init(constants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String decryptAes(String encoded, String key) {
        try {
            // The 32-byte SHA-256 digest gives a 256-bit key, and the plain "AES" name leaves mode
            // and padding to the provider's defaults.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String decryptBlowfish(String encoded, String key) {
        try {
            // Blowfish uses the whole 16-byte MD5 digest of the key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        constants = new int[9];
        // Both shifted values are 11 << 2 = 44, and 44 & ~44 = 0.
        AbilityButton.constants[0] = (39 ^ 44) << (" ".length() << " ".length()) & ~((0x3E ^ 0x35) << (" ".length() << " ".length()));
        AbilityButton.constants[1] = "   ".length();
        AbilityButton.constants[2] = " ".length();
        AbilityButton.constants[3] = " ".length() << " ".length();
        AbilityButton.constants[4] = " ".length() << (" ".length() << " ".length());
        // 112 ^ 29 = 109 and (84 ^ 89) << 3 = 104, so the entry is 109 ^ 104 = 5.
        AbilityButton.constants[5] = 112 ^ 29 ^ (84 ^ 89) << "   ".length();
        AbilityButton.constants[6] = "   ".length() << " ".length();
        AbilityButton.constants[7] = 242 ^ 175 ^ (103 ^ 74) << " ".length();
        AbilityButton.constants[8] = " ".length() << "   ".length();
    }
}
