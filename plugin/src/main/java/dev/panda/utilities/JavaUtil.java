package dev.panda.utilities;

public class JavaUtil {

    /**
     * A remaining time as minutes and seconds, each at least two digits: 90000 gives "01:30".
     */
    public static String formatLongMin(long millis) {
        long seconds = millis / 1000L;
        return String.format("%02d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * The number the text holds, or null when it holds none.
     */
    public static Integer tryParseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
