/*
 * BooleanParser ignores surrounding spaces and case (" YES " is true, "off" through apply is
 * false). It returns null for blank input and throws IllegalArgumentException for any other word.
 */
package de.lanteno.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BooleanParserTest {

    @Test
    void parsesWordsBlankAndRejectsUnknown() {
        BooleanParser parser = new BooleanParser();
        assertEquals(Boolean.TRUE, parser.parseBoolean(" YES "));
        assertEquals(Boolean.FALSE, parser.apply("off"));
        assertNull(parser.parseBoolean("  "));
        assertThrows(IllegalArgumentException.class, () -> parser.parseBoolean("maybe"));
    }
}
