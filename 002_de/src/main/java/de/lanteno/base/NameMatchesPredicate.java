package de.lanteno.base;

import com.google.common.base.Predicate;

import java.util.regex.Pattern;

/**
 * Matches Named2 objects whose whole name matches the given regular expression. A null name never
 * matches.
 */
final class NameMatchesPredicate implements Predicate<Named2> {

    final Pattern pattern;

    NameMatchesPredicate(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public boolean apply(final Named2 from) {
        String name = from.getName();
        return name != null && pattern.matcher(name).matches();
    }

    public String toString() {
        return "Predicate:NAME_MATCHES";
    }
}
