/*
 * Builds comparators that order Named2 objects by name, ascending or descending, by delegating to
 * LineSeparators with false as the third argument.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

import java.util.Comparator;

public class Comparators {
    public static Comparator<Named2> ascendingOrder() {
        return (o1, o2) -> {
            // Null elements are rejected with NullPointerException rather than sorted to either
            // end.
            Preconditions.checkNotNull(o1);
            Preconditions.checkNotNull(o2);
            return LineSeparators.compareAscending(o1.getName(), o2.getName(), false);
        };
    }

    public static Comparator<Named2> descendingOrder() {
        return (o1, o2) -> {
            Preconditions.checkNotNull(o1);
            Preconditions.checkNotNull(o2);
            return LineSeparators.compareDescending(o1.getName(), o2.getName(), false);
        };
    }
}
