/*
 * Compares with Guava's Objects.equal, so a null specimen matches a null input. The array is kept
 * as given, not copied, and an empty array matches nothing.
 */
package de.lanteno.base;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;

/**
 * Matches objects equal to any of the given specimens.
 */
final class AnyOfPredicate<T> implements Predicate<T> {

    final T[] specimen;

    AnyOfPredicate(T[] specimen) {
        this.specimen = specimen;
    }

    public boolean apply(final T from) {
        for (T candidate : specimen) {
            if (Objects.equal(candidate, from)) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return "Predicate:ANY_OF";
    }
}
