/*
 * Applies and looks up potion effects on Bukkit players. The addPotion overloads fill in defaults
 * and funnel into the six-argument version. That version may call getPotion to compare against an
 * effect already active, may remove that effect, and then adds a new one. The static initializer
 * fills a small int table, reads encoded text from the file name reported for this class, and
 * decodes one message, which only the private constructor uses. That order matters because every
 * later step indexes the int table.
 */
package dev.panda.utilities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class PotionUtil {
    private static String[] messages;
    private static String[] encodedParts;
    private static int[] constants;

    private PotionUtil() {
        throw new UnsupportedOperationException(messages[constants[1]]);
    }

    public static void addPotion(Player player, PotionEffectType type) {
        // constants[0] is 1, so this passes a duration of 1. The chain below then supplies
        // amplifier 1 and false for both flags, so the call adds the effect for 20 * (1 + 1) = 40
        // ticks at amplifier 0.
        addPotion(player, type, constants[0]);
    }

    public static void addPotion(Player player, PotionEffectType type, int duration) {
        addPotion(player, type, duration, constants[0]);
    }

    public static void addPotion(Player player, PotionEffectType type, int duration, int amplifier) {
        // constants[1] evaluates to 0, so this overload and the next one pass false.
        addPotion(player, type, duration, amplifier, constants[1] != 0);
    }

    public static void addPotion(Player player, PotionEffectType type, int duration, int amplifier, boolean ambient) {
        addPotion(player, type, duration, amplifier, ambient, constants[1] != 0);
    }

    /**
     * The amplifier is treated as a 1-based level: it is compared against the existing amplifier
     * plus 1 and stored minus 1. With particles true and an active effect at amplifier 1 (level
     * 2), a request for level 1 returns early, while level 2 or more replaces the effect. With
     * ambient true, any existing effect of the type is removed first regardless.
     */
    public static void addPotion(Player player, PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        boolean removeExisting = constants[1] != 0;
        // Skip when an active effect of this type is stronger than the requested one
        if (isNonZero(particles ? 1 : 0)) {
            if (isNotNull(getPotion(player, type))) {
                final PotionEffect existingPotionEffect = getPotion(player, type);
                final int existingAmplifier = existingPotionEffect.getAmplifier() + constants[0];
                if (isLessThan(amplifier, existingAmplifier)) {
                    return;
                }
                // Reaching here means the requested level is at least the active one, so the old
                // effect is marked for removal before the new one is added.
                removeExisting = (constants[0] != 0);
            }
        }
        if (!isZero(ambient ? 1 : 0) || isNonZero(removeExisting ? 1 : 0)) {
            player.removePotionEffect(type);
        }
        // Duration is given in seconds and converted to ticks
        player.addPotionEffect(new PotionEffect(type, constants[2] * (duration + constants[0]), amplifier - constants[0]));
        "".length();
    }

    /**
     * Scans the player's active effects and returns the first whose type equals the given one, or
     * null when none matches; addPotion calls it twice, once to test and once to read.
     */
    public static PotionEffect getPotion(Player player, PotionEffectType type) {
        final Iterator<PotionEffect> iter = player.getActivePotionEffects().iterator();
        while (isNonZero(iter.hasNext() ? 1 : 0)) {
            final PotionEffect effect = iter.next();
            if (isNonZero(effect.getType().equals(type) ? 1 : 0)) {
                return effect;
            }
            "".length();
            if (" ".length() > " ".length() << " ".length()) {
                return null;
            }
        }
        return null;
    }

    private static void initMessages() {
        messages = new String[constants[0]];
        // Part 0 is the data and part 1 the key; encodedParts is dropped afterwards because
        // nothing reads it again.
        messages[constants[1]] = decodeXor(encodedParts[constants[1]], encodedParts[constants[0]]);
        encodedParts = null;
    }

    // The encoded strings are stored in the source file name
    private static void loadEncodedParts() {
        // Frame 0 is this method. The text after the first ä and before the last ü is split on ö;
        // if either marker is missing, substring throws and class initialization fails.
        final String sourceFile = new Exception().getStackTrace()[constants[1]].getFileName();
        final int startIndex = sourceFile.indexOf("ä") + constants[0];
        final int endIndex = sourceFile.lastIndexOf("ü");
        final String encodedData = sourceFile.substring(startIndex, endIndex);
        encodedParts = encodedData.split("ö");
    }

    /**
     * Base64-decodes the input as UTF-8 text, then XORs each char with the key repeated
     * cyclically: with a two-char key, chars 0, 1, 2 use key chars 0, 1, 0. An empty key makes the
     * modulo throw ArithmeticException.
     */
    private static String decodeXor(String encodedData, String key) {
        final byte[] decodedBytes = Base64.getDecoder().decode(encodedData.getBytes(StandardCharsets.UTF_8));
        encodedData = new String(decodedBytes, StandardCharsets.UTF_8);
        final StringBuilder decoded = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int keyIndex = constants[1];
        final char[] array;
        final int length = (array = encodedData.toCharArray()).length;
        int i = constants[1];
        while (isLessThan(i, length)) {
            final char encryptedChar = array[i];
            final char keyChar = keyChars[keyIndex % keyChars.length];
            decoded.append((char) (encryptedChar ^ keyChar));
            "".length();
            ++keyIndex;
            ++i;
            "".length();
            if ((((4 ^ 0x17) << " ".length() ^ (8 ^ 0x29)) << "   ".length()
                    & (("   ".length() << " ".length() ^ " ".length()) << "   ".length() ^ -" ".length())) < 0) {
                return null;
            }
        }
        return String.valueOf(decoded);
    }

    private static void initConstants() {
        constants = new int[3];
        constants[0] = " ".length();
        // Both operands of the & reduce to 84 and ~84, so this entry is 0; constants[0] is 1 and
        // constants[2] works out to 20.
        constants[1] = ((0xf6 ^ 0xa9) << " ".length() ^ 8 + 160 - 110 + 113) << (" ".length() << " ".length())
                & (((0xd6 ^ 0x9b) << " ".length() ^ 139 + 104 - 129 + 29) << (" ".length() << " ".length())
                ^ -" ".length());
        constants[2] = (0xf7 ^ 0xbe ^ (0xb9 ^ 0xaa) << (" ".length() << " ".length()))
                << (" ".length() << " ".length());
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    private static boolean isNotNull(Object o) {
        return o != null;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }

    static {
        // initConstants must run first because the other two steps index the table.
        initConstants();
        loadEncodedParts();
        initMessages();
    }
}
