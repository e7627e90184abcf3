/*
 * FallbackResourceBundle looks a key up in the first bundle, then in the second, and returns the
 * key itself when neither has it.
 */
package de.lanteno.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class FallbackResourceBundleTest {

    /**
     * Builds a ListResourceBundle straight from key and value pairs, so each case can set exactly
     * the keys it needs.
     */
    static ResourceBundle bundle(Object[][] contents) {
        return new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return contents;
            }
        };
    }

    @Test
    void delegateAnswersFirstThenFallbackThenKey() {
        ResourceBundle bundle = new FallbackResourceBundle(bundle(new Object[][] {{"save", "Speichern"}}),
                bundle(new Object[][] {{"save", "Save"}, {"open", "Open"}}));

        assertEquals("Speichern", bundle.getString("save"));
        assertEquals("Open", bundle.getString("open"));
        // "close" is in neither bundle, so the lookup answers with the key rather than throwing
        // MissingResourceException.
        assertEquals("close", bundle.getString("close"));
    }
}
