/*
 * Rank provider that ignores the player: every UUID gets the same four decrypted strings, weight
 * zero and a null real name. The strings are built once in the static block, which fills the index
 * table, cuts encrypted parts out of the source file name and decrypts them pairwise. The steps
 * run in that order because later steps index through ints and read stringParts.
 */
package dev.panda.rank.impl;

import dev.panda.rank.Rank;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class Default implements Rank {

    /**
     * Each entry equals its own index, 0 to 8; ints[2] also serves as Cipher.DECRYPT_MODE.
     */
    private static int[] ints;
    private static String[] strings;

    private static String[] stringParts;

    private static void initIntConstants() {
        ints = new int[9];
        ints[0] = (0x7a ^ 0x73) << " ".length() & ~((0x81 ^ 0x88) << " ".length());
        ints[1] = " ".length();
        ints[2] = " ".length() << " ".length();
        ints[3] = "   ".length();
        ints[4] = " ".length() << (" ".length() << " ".length());
        ints[5] = 0x55 ^ 0x50;
        ints[6] = "   ".length() << " ".length();
        ints[7] = 0x9f ^ 0x98;
        ints[8] = " ".length() << "   ".length();
    }

    // The encrypted string parts and their keys are packed into the class's source file name.
    private static void loadStringSource() {
        // Stack frame ints[0] is this method's own, so the file name read is the one recorded for
        // this class.
        String fileName = new Exception().getStackTrace()[ints[0]].getFileName();
        stringParts = fileName.substring(fileName.indexOf("ä") + ints[1],
                fileName.lastIndexOf("ü")).split("ö");
    }

    private static void initStrings() {
        strings = new String[ints[4]];
        // Slots are filled as name, prefix, suffix, colour, from parts (0,1), (2,3), (4,5), (6,7),
        // using AES, XOR, AES and DES respectively.
        strings[ints[0]] = decryptAes(stringParts[ints[0]], stringParts[ints[1]]);
        strings[ints[1]] = xorDecode(stringParts[ints[2]], stringParts[ints[3]]);
        strings[ints[2]] = decryptAes(stringParts[ints[4]], stringParts[ints[5]]);
        strings[ints[3]] = decryptDes(stringParts[ints[6]], stringParts[ints[7]]);
        stringParts = null;
    }

    private static String xorDecode(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decoded = new StringBuilder();
        char[] keyArray = key.toCharArray();
        int pos = ints[0];
        for (char c : encoded.toCharArray()) {
            // The key index cycles modulo key length, so a two-char key alternates keyArray[0] and
            // keyArray[1].
            decoded.append((char) (c ^ keyArray[pos++ % keyArray.length]));
        }
        return String.valueOf(decoded);
    }

    private static String decryptDes(String encoded, String key) {
        try {
            SecretKeySpec deskey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), ints[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(ints[2], deskey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static String decryptAes(String encoded, String key) {
        try {
            // SHA-256 yields a 32-byte digest, used whole as an AES-256 key; the bare "AES"
            // transformation takes the provider's default mode and padding.
            SecretKeySpec deskey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(ints[2], deskey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Failure returns null, so the slot it feeds stays null and its getter returns null.
            ex.printStackTrace();
        }
        return null;
    }

    static {
        initIntConstants();
        loadStringSource();
        initStrings();
    }

    @Override
    public String getName(UUID uuid) {
        return strings[ints[0]];
    }

    @Override
    public String getPrefix(UUID uuid) {
        return strings[ints[1]];
    }

    @Override
    public String getSuffix(UUID uuid) {
        return strings[ints[2]];
    }

    @Override
    public String getColor(UUID uuid) {
        return strings[ints[3]];
    }

    @Override
    public String getRealName(Player player) {
        // Always returns null, for any player.
        return null;
    }

    @Override
    public int getWeight(UUID uuid) {
        // Every player gets weight zero.
        return ints[0];
    }

}
