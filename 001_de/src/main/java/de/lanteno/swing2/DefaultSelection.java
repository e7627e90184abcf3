/*
 * List-backed selection keeping elements in insertion order; first and last return null for an
 * empty selection instead of throwing.
 */
package de.lanteno.swing2;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DefaultSelection<T> implements Sequence<T>
{
  private List<T> elements = new ArrayList<T>();

  public DefaultSelection()
  {
  }

  /**
   * A null element is rejected with NullPointerException; the collection constructor checks only
   * the collection, so null elements inside it are kept.
   */
  public DefaultSelection( T element )
  {
    Preconditions.checkNotNull( element );
    this.elements.add( element );
  }

  public DefaultSelection( Collection<T> collection )
  {
    Preconditions.checkNotNull( collection );
    // Elements are copied into the internal list, so later changes to the passed collection do not
    // affect this selection.
    this.elements.addAll( collection );
  }

  @Override
  public T first()
  {
    if( elements.isEmpty() )
    {
      return null;
    }
    return elements.get( 0 );
  }

  @Override
  public T last()
  {
    if( elements.isEmpty() )
    {
      return null;
    }
    return elements.get( elements.size() - 1 );
  }

  @Override
  public int size()
  {
    return elements.size();
  }

  @Override
  public boolean isEmpty()
  {
    return elements.isEmpty();
  }

  @Override
  public Iterator<T> iterator()
  {
    // The list iterator supports remove, so code iterating a selection can still shrink it.
    return elements.listIterator();
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append( "DefaultSelection [");
    sb.append( "elements=" ).append( elements );
    sb.append( ']' );
    return sb.toString();
  }
}
