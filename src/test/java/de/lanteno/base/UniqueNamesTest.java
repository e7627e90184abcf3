/*
 * Because "Preset" and "Preset (1)" are both taken, uniqueName counts on to "Preset (2)"; two
 * items sharing a name must not throw the count off.
 */
package de.lanteno.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class UniqueNamesTest {

    @Test
    void skipsANameThatTwoItemsShare() {
        List<Nameable> presets = List.of(() -> "Preset", () -> "Preset", () -> "Preset (1)");
        assertEquals("Preset (2)", UniqueNames.uniqueName("Preset", presets));
    }
}
