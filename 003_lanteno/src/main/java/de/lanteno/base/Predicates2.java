/*
 * Factories for Guava predicates over objects, Named2 names and strings. Each call returns a new
 * anonymous predicate that captures its argument, and most of them give a fixed label from
 * toString to help when debugging.
 */
package de.lanteno.base;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.regex.Pattern;

public class Predicates2 {
    /**
     * Compares references with ==, so an equal but distinct object does not match.
     */
    public static <T> Predicate<T> identityOf(final T obj) {
        return new Predicate<T>() {
            @Override
            public boolean apply(T o) {
                return obj == o;
            }

            @Override
            public String toString() {
                return "Predicate:IDENTIY";
            }
        };
    }

    public static Predicate<Named2> nameEquals(final String name) {
        return new Predicate<Named2>() {
            @Override
            public boolean apply(Named2 named) {
                // Null-safe on both sides: a null name matches only a null argument.
                return Objects.equal(named.getName(), name);
            }

            @Override
            public String toString() {
                return "Predicate:NAME_EQUALS";
            }
        };
    }

    public static Predicate<Named2> nameEndsWith(final String name) {
        return new Predicate<Named2>() {
            @Override
            public boolean apply(Named2 named) {
                // Unlike nameEquals, this and nameContains call methods on the name directly, so a
                // Named2 with a null name throws NullPointerException.
                return named.getName().endsWith(name);
            }

            @Override
            public String toString() {
                return "Predicate:NAME_ENDS_WITH";
            }
        };
    }

    public static Predicate<Named2> nameContains(final CharSequence part) {
        return new Predicate<Named2>() {
            @Override
            public boolean apply(Named2 named) {
                return named.getName().contains(part);
            }

            @Override
            public String toString() {
                return "Predicate:NAME_CONTAINS";
            }
        };
    }

    public static Predicate<? extends Named2> nameMatches(final String regex) {
        return new Predicate<Named2>() {
            // Compiled once when the predicate is built, so an invalid regex fails at creation.
            // matches() needs the whole name to match, not just a substring.
            private Pattern pattern = Pattern.compile(regex);

            @Override
            public boolean apply(Named2 named) {
                return pattern.matcher(named.getName()).matches();
            }
        };
    }

    public static Predicate<String> startsWith(final String prefix) {
        return new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return input.startsWith(prefix);
            }

            @Override
            public String toString() {
                return "Predicate:STARTS_WITH";
            }
        };
    }

    public static <T> Predicate<T> anyOf(final T... others) {
        return new Predicate<T>() {
            @Override
            public boolean apply(T i) {
                // A null input is rejected with NullPointerException. With no others given, every
                // non-null input yields false. Example: anyOf("a", "b") accepts "b" through
                // equals.
                Preconditions.checkNotNull(i);
                for (T other : others) {
                    if (i.equals(other)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public static Predicate<String> equalsIgnoreCase(final String value) {
        return new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                // The input is the receiver here, so a null input throws while a null value simply
                // gives false.
                return input.equalsIgnoreCase(value);
            }

            @Override
            public String toString() {
                return "Predicate:EQUALS_IGNORE_CASE";
            }
        };
    }
}
