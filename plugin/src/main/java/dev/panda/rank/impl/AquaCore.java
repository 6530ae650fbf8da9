/*
 * Supplies rank name, prefix, suffix, coloured name and weight for a player UUID from the AquaCore
 * API. When the API has no record, it returns one of four fixed fallback strings, or weight zero.
 * The fallbacks are built once by the static block in a set order: the index table first, then
 * encrypted parts cut from the source file name, then pairwise decryption into strings. Every
 * method indexes through ints, so that order cannot change.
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

import me.activated.core.api.player.GlobalPlayer;
import me.activated.core.api.player.PlayerData;
import me.activated.core.plugin.AquaCoreAPI;

import org.bukkit.entity.Player;

public class AquaCore implements Rank {

    /**
     * Each entry equals its own index, 0 to 8; ints[2] also serves as Cipher.DECRYPT_MODE and
     * ints[8] as the DES key length.
     */
    private static int[] ints;
    /**
     * Fallbacks in the order name, prefix, suffix, colour; a slot is null if its decryption
     * failed.
     */
    private static String[] strings;

    private static String[] stringParts;

    private static void initIntConstants() {
        ints = new int[9];
        ints[0] = ((0x13 ^ 0) << (" ".length() << " ".length()) ^ (0xc2 ^ 0x97)) & ((0x95 ^ 0x92) << " ".length() ^ (0x7e ^ 0x69) ^ -" ".length());
        ints[1] = " ".length();
        ints[2] = " ".length() << " ".length();
        ints[3] = "   ".length();
        ints[4] = " ".length() << (" ".length() << " ".length());
        ints[5] = (0x6e ^ 0x69) << "   ".length() ^ (0xf9 ^ 0xc4);
        ints[6] = "   ".length() << " ".length();
        ints[7] = 0x72 ^ 0x75;
        ints[8] = " ".length() << "   ".length();
    }

    // The encrypted string parts and their keys are packed into the class's source file name.
    private static void loadStringSource() {
        // Frame ints[0] is this method's own, so getFileName gives the source file name recorded
        // for this class; without that attribute it is null and class initialization fails.
        String fileName = new Exception().getStackTrace()[ints[0]].getFileName();
        // Takes the text after the first ä up to the last ü and splits it on ö, giving eight
        // entries that initStrings reads as ciphertext and key pairs.
        stringParts = fileName.substring(fileName.indexOf("ä") + ints[1],
                fileName.lastIndexOf("ü")).split("ö");
    }

    private static void initStrings() {
        strings = new String[ints[4]];
        strings[ints[0]] = decryptBlowfish(stringParts[ints[0]], stringParts[ints[1]]);
        strings[ints[1]] = xorDecode(stringParts[ints[2]], stringParts[ints[3]]);
        strings[ints[2]] = xorDecode(stringParts[ints[4]], stringParts[ints[5]]);
        strings[ints[3]] = decryptDes(stringParts[ints[6]], stringParts[ints[7]]);
        stringParts = null;
    }

    private static String xorDecode(String encoded, String key) {
        // The Base64 text is decoded to UTF-8 first. Each char is then XORed with the key char at
        // its position modulo key length, so with a three-char key the fourth char reuses
        // keyArray[0].
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decoded = new StringBuilder();
        char[] keyArray = key.toCharArray();
        int pos = ints[0];
        for (char c : encoded.toCharArray()) {
            decoded.append((char) (c ^ keyArray[pos++ % keyArray.length]));
        }
        return String.valueOf(decoded);
    }

    private static String decryptDes(String encoded, String key) {
        try {
            // The MD5 digest is 16 bytes; copyOf keeps the first 8 because a DES key takes exactly
            // 8.
            SecretKeySpec deskey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), ints[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(ints[2], deskey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Any failure prints the trace and returns null, leaving that strings slot null rather
            // than aborting class loading.
            ex.printStackTrace();
        }
        return null;
    }

    private static String decryptBlowfish(String encoded, String key) {
        try {
            SecretKeySpec deskey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(ints[2], deskey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ex) {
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
        final PlayerData data = AquaCoreAPI.INSTANCE.getPlayerData(uuid);
        // A null PlayerData means the API holds no record for this UUID, so the decrypted fallback
        // name is returned instead.
        if (isNull(data)) {
            return strings[ints[0]];
        }

        return data.getHighestRank().getName();
    }


    @Override
    public String getPrefix(UUID uuid) {
        final PlayerData data = AquaCoreAPI.INSTANCE.getPlayerData(uuid);
        if (isNull(data)) {
            return strings[ints[1]];
        }

        return data.getHighestRank().getPrefix();
    }

    @Override
    public String getSuffix(UUID uuid) {
        final PlayerData data = AquaCoreAPI.INSTANCE.getPlayerData(uuid);
        if (isNull(data)) {
            return strings[ints[2]];
        }

        return data.getHighestRank().getSuffix();
    }

    @Override
    public String getColor(UUID uuid) {
        final PlayerData data = AquaCoreAPI.INSTANCE.getPlayerData(uuid);
        if (isNull(data)) {
            return strings[ints[3]];
        }

        // Joins the highest rank's colour value with its name, giving the rank name in its colour.
        return String.valueOf(new StringBuilder().append(data.getHighestRank().getColor()).append(data.getHighestRank().getName()));
    }

    @Override
    public String getRealName(Player player) {
        return AquaCoreAPI.INSTANCE.getRealName(player);
    }

    @Override
    public int getWeight(UUID uuid) {
        // Weight comes from the GlobalPlayer record rather than PlayerData; a missing record gives
        // weight zero (ints[0]).
        final GlobalPlayer data = AquaCoreAPI.INSTANCE.getGlobalPlayer(uuid);
        if (isNull(data)) {
            return ints[0];
        }

        return data.getRankWeight();
    }

    private static boolean isNull(Object object) {
        return object == null;
    }
}
