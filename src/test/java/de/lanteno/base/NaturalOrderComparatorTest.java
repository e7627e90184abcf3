/*
 * NaturalOrderComparator puts null first and compares runs of digits by their value, not character
 * by character. That is why "A001_C009" comes before "A001_C10" (9 < 10), and "2" and "002" both
 * count as two.
 */
package de.lanteno.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class NaturalOrderComparatorTest {

    @Test
    void sortsNumberRunsByValueAndNullFirst() {
        List<String> names = Arrays.asList("Clip 10.mov", "clip 2.mov", null, "Clip 002.mov", "A001_C009", "A001_C10");
        names.sort(new NaturalOrderComparator(Locale.ENGLISH));
        assertEquals(Arrays.asList(null, "A001_C009", "A001_C10", "clip 2.mov", "Clip 002.mov", "Clip 10.mov"), names);
    }
}
