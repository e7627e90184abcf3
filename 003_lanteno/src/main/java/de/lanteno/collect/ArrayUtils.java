/*
 * Static helpers over arrays: a predicate search, an int membership test, and boxing conversions
 * from primitive arrays to lists.
 */
package de.lanteno.collect;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {
  /**
   * A null array returns false. Otherwise the predicate is applied in array order, and the scan
   * stops at the first match.
   */
  public static <T> boolean anyMatch(T[] it, Predicate<? super T> filter) {
    if (it==null) { return false; }
    for (T item : it) {
      if (filter.apply(item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Unlike anyMatch, this has no null check, so a null container throws NullPointerException.
   */
  public static boolean contains(int[] container, int elem) {
    for (int elem2 : container) {
      if (elem2==elem) {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts a double[] to a {@code List<Double>}.
   */
  public static List<Double> toList(final double... array) {
    // A null array returns null, not an empty list. The list is pre-sized to the array length and
    // keeps the element order.
    if (array==null) {
      return null;
    }
    final List<Double> l = new ArrayList<Double>(array.length);
    for (double d : array) {
      l.add(d);
    }
    return l;
  }

  /**
   * Converts an int[] to a {@code List<Integer>}.
   */
  public static List<Integer> toList(final int... array) {
    if (array==null) {
      return null;
    }
    final List<Integer> l = new ArrayList<Integer>(array.length);
    for (int d : array) {
      l.add(d);
    }
    return l;
  }

  public static List<Long> toList(final long... array) {
    if (array==null) {
      return null;
    }
    final List<Long> l = new ArrayList<Long>(array.length);
    for (long d : array) {
      l.add(d);
    }
    return l;
  }
}
