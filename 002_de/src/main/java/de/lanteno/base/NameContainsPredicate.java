package de.lanteno.base;

import com.google.common.base.Predicate;

/**
 * Matches Named2 objects whose name contains the given text. A null name never matches.
 */
final class NameContainsPredicate implements Predicate<Named2> {

    final String text;

    NameContainsPredicate(String text) {
        this.text = text;
    }

    public boolean apply(final Named2 from) {
        String name = from.getName();
        return name != null && name.contains(text);
    }

    public String toString() {
        return "Predicate:NAME_CONTAINS";
    }
}
