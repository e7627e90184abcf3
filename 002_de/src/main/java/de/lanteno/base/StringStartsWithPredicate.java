package de.lanteno.base;

import com.google.common.base.Predicate;

/**
 * Matches strings that start with the given prefix. A null string never matches.
 */
final class StringStartsWithPredicate implements Predicate<String> {

    final String prefix;

    StringStartsWithPredicate(String prefix) {
        this.prefix = prefix;
    }

    public boolean apply(final String from) {
        return from != null && from.startsWith(prefix);
    }

    public String toString() {
        return "Predicate:STARTS_WITH";
    }
}
