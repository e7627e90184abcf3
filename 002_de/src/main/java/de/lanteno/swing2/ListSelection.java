/*
 * A selection backed by a private ArrayList that is filled at construction by copying the given
 * element or collection. Later changes to the caller's collection therefore do not affect it.
 * first and last return null on an empty selection instead of throwing.
 */
package de.lanteno.swing2;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ListSelection<T> implements Selection<T> {

  private List<T> elements = new ArrayList<>();

  public ListSelection() {
  }

  public ListSelection(T element) {
    // A null element is rejected; the no-argument constructor is the way to get an empty
    // selection.
    Preconditions.checkNotNull(element);
    elements.add(element);
  }

  public ListSelection(Collection<T> collection) {
    Preconditions.checkNotNull(collection);
    elements.addAll(collection);
  }

  @Override
  public T first() {
    if (elements.isEmpty()) {
      return null;
    }
    return elements.get(0);
  }

  @Override
  public T last() {
    if (elements.isEmpty()) {
      return null;
    }
    return elements.get(elements.size() - 1);
  }

  @Override
  public int size() {
    return elements.size();
  }

  @Override
  public boolean isEmpty() {
    return elements.isEmpty();
  }

  @Override
  public Iterator<T> iterator() {
    return elements.listIterator();
  }

  @Override
  public String toString() {
    return "DefaultSelection [elements=" + elements + "]";
  }

}
