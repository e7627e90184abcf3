/*
 * Raw-typed selection holding exactly one value. size always returns 1, isEmpty always returns
 * false, and first, last and the iterator all yield that value, even when it is null.
 */
package de.lanteno.swing2;

import java.util.Collections;
import java.util.Iterator;

final class SingleSelection implements Selection {

  final Object value;

  SingleSelection(Object v) {
    value = v;
  }

  @Override
  public Iterator iterator() {
    return Collections.singleton(value).iterator();
  }

  @Override
  public Object first() {
    return value;
  }

  @Override
  public Object last() {
    return value;
  }

  @Override
  public int size() {
    return 1;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

}
