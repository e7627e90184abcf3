package de.lanteno.base;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class Checks {

    /**
     * Returns the given value if it is not null or empty.
     *
     * @param array   possibly empty iterable
     * @param message exception message
     * @return given parameter
     * @throws NullPointerException if {@code null}
     * @throws IllegalArgumentException if empty
     */
    public static <T> Iterable<T> checkNotEmpty(final Iterable<T> array, String message) {
        Preconditions.checkNotNull(array, message);
        // Pulls a fresh iterator once, so an iterable that can only be iterated once is already
        // used up afterwards.
        if (!array.iterator().hasNext()) throw new IllegalArgumentException(message);
        return array;
    }


    public static <T> Iterable<T> checkNotEmpty(final Iterable<T> array) {
        return checkNotEmpty(array, "empty iterable not allowed");
    }

    /**
     * Returns the given value if it is not null or empty.
     *
     * @param array   possibly empty array
     * @param message exception message
     * @return given parameter
     * @throws NullPointerException if array is {@code null}
     * @throws IllegalArgumentException if array has 0 length
     */
    public static <T> T[] checkNotEmpty(final T[] array, final String message) {
        Preconditions.checkNotNull(array, message);
        // A non-empty array may still contain null elements. Only the length is checked.
        if (array.length == 0) throw new IllegalArgumentException(message);
        return array;
    }


    public static <T> T[] checkNotEmpty(final T[] array) {
        return checkNotEmpty(array, "empty array not allowed");
    }

    /**
     * Ensures the given string is neither null nor empty.
     *
     * @param s chars to check
     * @throws IllegalArgumentException if the parameter is null or empty
     */
    public static void checkStringNotEmpty(final String s) {

        // Throws IllegalArgumentException on null rather than NullPointerException, unlike
        // checkNotEmpty.
        if (s == null) throw new IllegalArgumentException("null string not allowed");
        if (s.length() == 0) throw new IllegalArgumentException("empty string not allowed");
    }

    public static String checkNotEmpty(final String s, final String errorMsg) {
        checkNotNullOrEmpty(s, errorMsg);
        return s;
    }

    public static void checkNotNullOrEmpty(final String s, final String errorMsg) {

        // Same rule as checkStringNotEmpty, but it throws with the caller's message for both null
        // and empty input.
        if (Strings.isNullOrEmpty(s)) throw new IllegalArgumentException(errorMsg);
    }
}
