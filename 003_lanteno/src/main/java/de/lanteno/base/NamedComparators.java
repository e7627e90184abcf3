/*
 * Comparators that order Named2 objects by getName, either case-sensitively or ignoring case,
 * through TextUtils with the null-placement flag false. A null object throws NullPointerException
 * from checkNotNull.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

import java.util.Comparator;

public class NamedComparators {
    public static Comparator<Named2> nameComparator() {
        return (a, b) -> {
            Preconditions.checkNotNull(a);
            Preconditions.checkNotNull(b);

            return TextUtils.compareNullable(a.getName(), b.getName(), false);
        };
    }

    public static Comparator<Named2> secondaryNameComparator() {
        return (a, b) -> {
            Preconditions.checkNotNull(a);
            Preconditions.checkNotNull(b);

            return TextUtils.compareNullableIgnoreCase(a.getName(), b.getName(), false);
        };
    }
}
