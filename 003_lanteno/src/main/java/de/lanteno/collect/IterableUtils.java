/*
 * Static helpers over Iterables: an overlap test, first and last match searches delegated to
 * IteratorUtils, counting, sorting into new lists, and conversion to Vector. find and findLast
 * return null when nothing matches, and any tests for that null.
 */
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
	public static boolean containsAny(Iterable<?> it, Iterable<?> others) {
		// A Collection uses its own contains. Any other iterable is rescanned in full for each
		// element of others, so the number of equals calls can reach the product of the two sizes.
		if (it instanceof Collection) {
			final Collection itCollection = (Collection) it;
			for (Object other : others) {
				if (itCollection.contains(other)) {
					return true;
				}
			}
		} else {
			for (Object other : others) {
				for (Object o : it) {
					// equals is called on the element from others, so a null there throws
					// NullPointerException in this branch.
					if (other.equals(o)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static <T> T find(final Iterable<T> iterable, Predicate<? super T> predicate) {
		return IteratorUtils.find(iterable.iterator(), predicate);
	}

	public static <T> T findLast(final Iterable<T> iterable, Predicate<? super T> predicate) {
		return IteratorUtils.findLast(iterable.iterator(), predicate);
	}

	public static <T> boolean any(final Iterable<T> iterable, Predicate<? super T> predicate) {
		// find returns null both for no match and for a matched null element, so a null that
		// matches counts as no match.
		return null!=IteratorUtils.find(iterable.iterator(), predicate);
	}

	public static <F> int count(final Iterable<F> collection, final com.google.common.base.Predicate<F> predicate) {
		Preconditions.checkNotNull(collection, "null iterable");
		Preconditions.checkNotNull(predicate, "null predicate");

		int size = 0;

		for (F element : collection) {
			if (predicate.apply(element)) {
				size++;
			}
		}

		return size;
	}

	/**
	 * Copies into a new ArrayList before sorting, so the source iterable keeps its order.
	 * Collections.sort is stable.
	 */
	public static <T> List<T> sorted(Iterable<T> it, Comparator<T> comparator) {
		final ArrayList<T> l = new ArrayList<T>();
		Iterables.addAll(l, it);
		Collections.sort(l, comparator);
		return l;
	}

	public static <T extends Comparable<T>> List<T> sorted(Iterable<T> it) {
		final ArrayList<T> l = new ArrayList<T>();
		Iterables.addAll(l, it);
		Collections.sort(l);
		return l;
	}

  /**
   * A Collection is copied through the Vector constructor, and any other iterable is added element
   * by element.
   */
  public static <T> Vector<T> toVector(final Iterable<T> items) {
    if (items instanceof Collection) {
      return new Vector<>((Collection<T>) items);
    }
    final Vector<T> v = new Vector<>();
    for (T item : items) {
      v.add(item);
    }
    return v;
  }
}
