package de.lanteno.base;

/**
 * Some util methods for comparison.
 */
public class Comparables {
  /**
   * @param tis the object to compare with
   * @param that the object to be compared
   * @param nullsLast the order of null values - if <code>null</code> values should go last
   * @return negative result if this is less than that, 0 if equal, otherwise positive
   */
  public static <T> int compareNullSafe(Comparable<T> tis, T that, boolean nullsLast) {
    if (tis == null) {
      // Two nulls are equal. With nullsLast a single null sorts after any value, otherwise before
      // it.
      return (that == null ? 0 : nullsLast ? 1 : -1);
    } else if (that == null) {
      return nullsLast ? -1 : 1;
    }
    // Both are non-null here, so the result is exactly tis.compareTo(that).
    return tis.compareTo(that);
  }

  /**
   * Alias for {@link #compareNullSafe(Comparable, Object, boolean)} with <code>nullsLast = false</code>.
   *
   * @param tis the object to compare with
   * @param that the object to be compared
   * @return negative result if this is less than that, 0 if equal, otherwise positive
   */
  public static <T> int compareNullsFirst(Comparable<T> tis, T that) {
    return compareNullSafe(tis, that, false);
  }
}
