/*
 * Plays a named Bukkit sound to a player at the player's own location, at volume and pitch 1, and
 * skips empty names. The static initializer fills the small int table first, because the later
 * steps index into it. It then reads the text parts and decodes the single string that the private
 * constructor uses as its exception message.
 */
package dev.panda.sound;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class SoundUtil {

    private static String[] decodedStrings;
    private static String[] encodedParts;
    private static int[] numbers;

    static {
        initNumbers();
        loadEncodedParts();
        decodeStrings();
    }

    public static void play(Player player, String sound) {
        // numbers[0] is 0 and numbers[1] is 1, so an empty name gives false and any other name
        // gives true; Sound.valueOf throws IllegalArgumentException for a name that matches no
        // constant.
        if (sound.isEmpty() ? SoundUtil.numbers[0] != 0 : SoundUtil.numbers[1] != 0) {
            player.playSound(player.getLocation(), Sound.valueOf(sound), 1.0F, 1.0F);
        }
    }

    private SoundUtil() {
        throw new UnsupportedOperationException(SoundUtil.decodedStrings[0]);
    }

    private static void decodeStrings() {
        SoundUtil.decodedStrings = new String[SoundUtil.numbers[1]];
        SoundUtil.decodedStrings[0] = decrypt(SoundUtil.encodedParts[0], SoundUtil.encodedParts[1]);
        SoundUtil.encodedParts = null;
    }

    // The encoded text and its key are stored in this class's source file name
    private static void loadEncodedParts() {
        Exception exception = new Exception();

        // Stack element 0 is this method's own frame; the text after the first 'ä' up to the last
        // 'ü' is split on 'ö', and the first two pieces become the text and key.
        SoundUtil.encodedParts = exception.getStackTrace()[SoundUtil.numbers[0]].getFileName().substring(SoundUtil.numbers[1] + exception.getStackTrace()[SoundUtil.numbers[0]].getFileName().indexOf('\u00e4'), exception.getStackTrace()[SoundUtil.numbers[0]].getFileName().lastIndexOf('\u00fc')).split("\u00f6");
    }

    // Base64-decodes the text, then XORs it with the repeating secret
    private static String decrypt(String encoded, String secret) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder();
        char[] secretChars = secret.toCharArray();
        int i = SoundUtil.numbers[0];
        char[] chars = encoded.toCharArray();
        int j = chars.length;

        for (int k = SoundUtil.numbers[0]; k < j; ++k) {
            char c = chars[k];

            // The key index wraps with the modulo, so a 3-char key is applied as key chars 0, 1,
            // 2, 0, 1 and so on.
            builder.append((char) (c ^ secretChars[i++ % secretChars.length]));
        }

        encoded = String.valueOf(builder);
        return encoded;
    }

    private static void initNumbers() {
        SoundUtil.numbers = new int[2];
        SoundUtil.numbers[0] = 0;
        SoundUtil.numbers[1] = 1;
    }
}
