/*
 * Selection of one element: size is always 1 and first and last both return it. A null instance
 * still counts, so first returns null while isEmpty is false.
 */
package de.lanteno.swing2;

import java.util.Collections;
import java.util.Iterator;

class SingleElementSelection<T> implements Sequence<T>
{
  final T instance;

  SingleElementSelection( final T instance )
  {
    this.instance = instance;
  }

  @Override
  public Iterator<T> iterator()
  {
    return Collections.singleton( instance ).iterator();
  }

  @Override
  public T first()
  {
    return instance;
  }

  @Override
  public T last()
  {
    return instance;
  }

  @Override
  public int size()
  {
    return 1;
  }

  @Override
  public boolean isEmpty()
  {
    return false;
  }
}
