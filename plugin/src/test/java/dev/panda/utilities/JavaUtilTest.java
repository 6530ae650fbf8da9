/*
 * Checks JavaUtil: formatLongMin shows milliseconds as zero-padded minutes and seconds and drops
 * any part under a second (725000 is 725 seconds, giving 12:05), and tryParseInt gives an Integer
 * or null.
 */
package dev.panda.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JavaUtilTest {

    @Test
    void formatsARemainingTimeInMinutesAndSeconds() {
        assertEquals("01:30", JavaUtil.formatLongMin(90000));
        assertEquals("00:00", JavaUtil.formatLongMin(999));
        assertEquals("12:05", JavaUtil.formatLongMin(725000));
    }

    @Test
    void parsesANumberOrGivesNull() {
        assertEquals(Integer.valueOf(-12), JavaUtil.tryParseInt("-12"));
        assertNull(JavaUtil.tryParseInt("12a"));
    }
}
