/*
 * Checks ChatUtil: translate turns & colour codes into section-sign codes in one string or in each
 * list entry and leaves &z as it is, and capitalize lowers every letter but the first.
 */
package dev.panda.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ChatUtilTest {

    @Test
    void translatesAmpersandColourCodes() {
        assertEquals("\u00a7aGreen &z", ChatUtil.translate("&aGreen &z"));
        assertEquals(Arrays.asList("\u00a7cA", "\u00a7lB"), ChatUtil.translate(Arrays.asList("&cA", "&lB")));
    }

    @Test
    void capitalizesTheFirstLetterOnly() {
        assertEquals("Stick", ChatUtil.capitalize("sTICK"));
    }
}
