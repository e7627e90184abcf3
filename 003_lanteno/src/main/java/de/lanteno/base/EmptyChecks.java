/*
 * Guard helpers that pass a value through only when it is non-null and holds at least one element
 * or character, and throw otherwise. A caller-supplied message is used for both the null case and
 * the empty case.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class EmptyChecks {
    /**
     * Emptiness is tested by asking a fresh iterator for one element. A null iterable gives
     * NullPointerException, and an empty one gives IllegalArgumentException, both with the same
     * message.
     */
    public static <T> Iterable<T> requireNonEmpty(Iterable<T> iterable, String message) {
        Preconditions.checkNotNull(iterable, message);
        if (!iterable.iterator().hasNext()) {
            throw new IllegalArgumentException(message);
        } else {
            return iterable;
        }
    }

    public static <T> Iterable<T> requireNonEmpty(Iterable<T> iterable) {
        return requireNonEmpty(iterable, "empty iterable not allowed");
    }

    public static <T> T[] requireNonEmpty(T[] array, String message) {
        Preconditions.checkNotNull(array, message);
        if (array.length == 0) {
            throw new IllegalArgumentException(message);
        } else {
            return array;
        }
    }

    public static <T> T[] requireNonEmpty(T[] array) {
        return requireNonEmpty(array, "empty array not allowed");
    }

    /**
     * Unlike requireNonEmpty, null gives IllegalArgumentException here, and a whitespace-only
     * string such as " " passes.
     */
    public static void requireNonEmptyString(String string) {
        if (string == null) {
            throw new IllegalArgumentException("null string not allowed");
        } else if (string.length() == 0) {
            throw new IllegalArgumentException("empty string not allowed");
        }
    }

    public static void requireNonEmptyWithMessage(String string, String message) {
        if (Strings.isNullOrEmpty(string)) {
            throw new IllegalArgumentException(message);
        }
    }
}
