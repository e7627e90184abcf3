package de.lanteno.collect;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * Like {@link IterableUtils}, just for {@link java.util.Iterator}.
 */
public class IteratorUtils {

    /**
     * Potential first match.
     * @param haystack thing to search in
     * @param needle to search for
     * @param <T> entry types in iterator
     * @return null if none found
     */
    public static <T> T find(final Iterator<T> haystack, final Predicate<? super T> needle) {

        // The filter is lazy, so haystack is advanced only up to and including the first match.
        // The rest stays unread.
        final Iterator<T> filtered = Iterators.filter(haystack, needle);
        // Returns null on no match, and also when the first match is itself null.
        if (filtered.hasNext())
            return filtered.next();
        return null;
    }


    /**
     * Last match a.k.a. potential first match in reverse order.
     * @param haystack thing to search in
     * @param needle to search for
     * @param <T> entry types in iterator
     * @return null if none found
     */
    public static <T> T findLast(final Iterator<T> haystack, final Predicate<? super T> needle) {

        T result = null;
        // Uses up the whole iterator. Each match overwrites result, so the last one remains.
        for(final Iterator<T> filtered = Iterators.filter(haystack, needle);filtered.hasNext();)
            result = filtered.next();
        return result;
    }
}
