/*
 * Static helpers that add elements to a caller-supplied collection from a supplier, an iterator,
 * an iterable or a varargs array.
 */
package de.lanteno.collect;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.Collection;
import java.util.Iterator;

public class CollectionUtils {
  /**
   * Calls the supplier size times, and a zero or negative size adds nothing.
   */
  public static <T> void fill(final Collection<? super T> it, final Supplier<T> generator, final int size) {
    for (int i = 0; i < size; i++) {
      it.add(generator.get());
    }
  }

  public static <T> void addAll(Collection<? super T> it, Iterator<T> items) {
    Preconditions.checkNotNull(it, "null collection");
    Preconditions.checkNotNull(items, "null iterator");

    while (items.hasNext()) {
      it.add(items.next());
    }
  }

  /**
   * Delegates to the Iterator overload and its checks, but a null iterable throws
   * NullPointerException on iterator() before those checks run.
   */
  public static <T> void addAll(Collection<? super T> it, Iterable<T> items) {
    addAll(it, items.iterator());
  }

  /**
   * items is not null-checked, so a null array throws NullPointerException in the loop.
   */
  public static <T> void addAll(Collection<? super T> it, T... items) {
    Preconditions.checkNotNull(it, "null collection");
    for (T item : items) {
      it.add(item);
    }
  }

}
