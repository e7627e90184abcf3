package de.lanteno.collect;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {

    /**
     *
     * @param array null is returned as false
     * @param cheese Predicate to match. Not null.
     * @return true iff at least one element yielded true
     */
    public static <T> boolean anyMatch(T[] array, Predicate<? super T> cheese) {
        // A null array counts as "no match", so the predicate is never called.
        if (array == null)
            return false;
        for (final T elem : array) {
            // Stops at the first match, so later elements are not tested.
            if (cheese.apply(elem)) return true;
        }
        return false;
    }

    /**
     * @param cheese not null
     * @param extre value to look for
     * @return true iff one of the elements in cheese is equal to extre
     */
    public static boolean contains(int[] cheese, int extre) {
        // A null array throws NullPointerException. An empty array returns false.
        for (int val : cheese) {
            if (val == extre)
                return true;
        }
        return false;
    }

    public static List<Double> toList(final double... values) {

        // null in gives null out, so callers must check for null. An empty array gives an empty
        // list.
        if (values == null)
            return null;
        // Presized to the input length, so no reallocation happens while boxing.
        final List<Double> result = new ArrayList<Double>(values.length);
        for (double d : values) {
            result.add(d);
        }
        return result;
    }


    public static List<Integer> toList(final int... values) {

        if (values == null)
            return null;
        // Boxes each value. The order of the input is kept.
        final List<Integer> result = new ArrayList<Integer>(values.length);
        for (int i : values) {
            result.add(i);
        }
        return result;
    }

  public static List<Long> toList(final long... values) {

        if (values == null)
            return null;
        // Boxes each value. The order of the input is kept.
        final List<Long> result = new ArrayList<Long>(values.length);
        for (long i : values) {
            result.add(i);
        }
        return result;
    }
}
