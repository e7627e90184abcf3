package de.lanteno.collect;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class IterableUtils {

    /**
     * @param one  not null
     * @param some not null
     * @return true iff one contains any of some
     */
    public static boolean containsAny(final Iterable<?> one, final Iterable<?> some) {
        // For collections, the membership test uses the collection's own contains, so sets answer
        // quickly and their equality rules apply.
        if (one instanceof Collection) {
            final Collection<?> oneC = (Collection<?>) one;
            for (final Object other : some) {
                if(oneC.contains(other))
                    return true;
            }
        } else {
            // Otherwise every element of some is compared with every element of one, m times n. A
            // null element in some throws NullPointerException here.
            for (final Object other : some) {
                for (final Object mine : one) {
                    if (other.equals(mine))
                        return true;
                }
            }
        }
        return false;
    }


    /**
     * Potential first match.
     * @param haystack thing to search in
     * @param needle to search for
     * @param <T> entry types in iterable
     * @return null if none found
     */
    public static <T> T find(Iterable<T> haystack,Predicate<? super T> needle) {
        // Returns null both when nothing matches and when the match is itself null, so the two
        // cases look the same.
        return IteratorUtils.find(haystack.iterator(),needle);
    }

    /**
     * Last match a.k.a. potential first match in reverse order.
     * @param haystack thing to search in
     * @param needle to search for
     * @param <T> entry types in iterable
     * @return null if none found
     */
    public static <T> T findLast(Iterable<T> haystack,Predicate<? super T> needle) {
        // Walks the whole iterable even after a match, keeping the last one.
        return IteratorUtils.findLast(haystack.iterator(),needle);
    }


    public static <T> boolean  contains(Iterable<T> haystack,Predicate<? super T> needle) {
        // Because find returns null for "none", a predicate that only matches a null element makes
        // this return false.
        return find(haystack,needle) != null;
    }

    /**
     * @param iterable throw exception if null
     * @param predicate throw exception if null
     * @return 0 if input empty. predicate never called then.
     */
    public static <F> int count(Iterable<F> iterable, Predicate<F> predicate) {

        Preconditions.checkNotNull(iterable,"null iterable");
        Preconditions.checkNotNull(predicate,"null predicate");
        int result = 0;
        // Visits every element once, so the predicate is called exactly once per element.
        for (final F elem : iterable) {
            if(predicate.apply(elem))
                result++;
        }
        return result;
    }

    public static <T> List<T> sortedCopy(Iterable<T> toCopy, Comparator<T> comp) {

        final List<T> result = new ArrayList<T>();
        // The input is copied first, so sorting never modifies toCopy.
        Iterables.addAll(result, toCopy);
        // The sort is stable, so elements that compare equal keep their input order. A null
        // comparator falls back to natural ordering.
        Collections.sort(result,comp);
        return result;
    }

    public static <T extends Comparable<T>> List<T> sortedCopy(Iterable<T> toCopy) {

        final List<T> result = new ArrayList<T>();
        Iterables.addAll(result, toCopy);
        // Null elements throw NullPointerException during the natural-order sort.
        Collections.sort(result);
        return result;
    }

    public static <T> Vector<T> toVector(Iterable<T> toConvert) {
        if (toConvert instanceof Collection)
            return new Vector<T>((Collection<T>) toConvert);
        final Vector<T> result = new Vector<T>();
        // Other iterables are copied element by element in iteration order.
        for (T elem : toConvert) {
            result.add(elem);
        }
        return result;
    }
}
