package de.lanteno.util;

import com.google.common.base.Predicate;

/**
 * Helpers on arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Whether any element of the array matches; false for an empty array.
     */
    public static <T> boolean anyMatch(T[] array, Predicate<? super T> predicate) {
        for (T element : array) {
            if (predicate.apply(element)) {
                return true;
            }
        }
        return false;
    }
}
