/*
 * Compares values that may be null: two nulls are equal, a single null sorts first unless
 * nullsLast is set, and otherwise compareTo decides.
 */
package de.lanteno.base;

public class ComparableUtils {

	public static <T> int compareNullable(final Comparable<T> a, final T b, boolean nullsLast) {
		if (a == null) {
			if (b == null) {
				return 0;
			}
			return (nullsLast ? 1 : -1);
		}
		
		if (b == null) {
			return (nullsLast ? -1 : 1);
		}
		
		return a.compareTo(b);
	}
	
	public static <T> int compareNullable(final Comparable<T> a, final T b) {
		return compareNullable(a, b, false);
	}
}
