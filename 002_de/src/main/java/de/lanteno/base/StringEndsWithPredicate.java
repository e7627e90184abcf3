package de.lanteno.base;

import com.google.common.base.Predicate;

/**
 * Matches strings that end with the given suffix. A null string never matches.
 */
final class StringEndsWithPredicate implements Predicate<String> {

    final String suffix;

    StringEndsWithPredicate(String suffix) {
        this.suffix = suffix;
    }

    public boolean apply(final String from) {
        return from != null && from.endsWith(suffix);
    }

    public String toString() {
        return "Predicate:ENDS_WITH";
    }
}
