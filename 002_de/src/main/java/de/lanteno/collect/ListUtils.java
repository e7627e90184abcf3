/*
 * Builds a new mutable list with the elements of an iterable followed by any extra values.
 */
package de.lanteno.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ListUtils {

    public static <T> ArrayList<T> concat(Iterable<T> first, T... second) {

        // A Collection's size sets the starting capacity; other iterables start with the default.
        final ArrayList<T> result = first instanceof Collection ? new ArrayList<T>(((Collection<?>) first).size()) : new ArrayList<T>();
        for (final T elem : first) {
            result.add(elem);
        }
        // A null varargs array adds nothing.
        if (second != null)
            result.addAll(Arrays.asList(second));
        return result;
    }
}
