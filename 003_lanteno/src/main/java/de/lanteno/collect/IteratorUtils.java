/*
 * Searches an iterator that Guava's Iterators.filter filters lazily. find stops at the first
 * match. findLast drains the whole iterator and keeps the latest match. Both return null when
 * nothing matches.
 */
package de.lanteno.collect;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.Iterator;

public class IteratorUtils {
  public static <T> T find(final Iterator<T> iterable, Predicate<? super T> predicate) {
    final Iterator<T> result = Iterators.filter(iterable, predicate);
    return result.hasNext() ? result.next() : null;
  }

  public static <T> T findLast(Iterator<T> iterable, Predicate<? super T> predicate) {
    final Iterator<T> result = Iterators.filter(iterable, predicate);
    T recent = null;
    while (result.hasNext()) {
      recent = result.next();
    }
    return recent;
  }

}
