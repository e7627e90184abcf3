/*
 * Copies base into a new ArrayList, pre-sized when base is a Collection, then appends the varargs
 * in order. A null varargs array appends nothing.
 */
package de.lanteno.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ListUtils {
	public static <T> ArrayList<T> concat(final Iterable<T> base, final T... append) {
		final ArrayList<T> l = base instanceof Collection ? new ArrayList<>(((Collection) base).size()) : new ArrayList<>();
		for (T b : base) {
			l.add(b);
		}
		if (append != null) {
			l.addAll(Arrays.asList(append));
		}
		return l;
	}
}
