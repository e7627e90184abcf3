package de.lanteno.mediatool.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The browser's search text matches its characters as typed, with only '*' standing for any
 * characters.
 */
class MediaFilterTest {

    @Test
    void searchTextWithBracketsAndDotsMatchesLiterally() {
        assertTrue(new TextMatcher("clip (1).mov").matches("Clip (1).mov"));
        assertFalse(new TextMatcher("a.mov").matches("clip_amov"));
    }
}
