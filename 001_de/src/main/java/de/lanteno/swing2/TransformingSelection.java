/*
 * Read-only view of a sequence that passes each element through a function on access; size and
 * emptiness come straight from the source, and nothing is cached, so the function runs again on
 * every read.
 */
package de.lanteno.swing2;

import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TransformingSelection<F, T> implements Sequence<T>
{
  @Nonnull
  private final Function<F,T> mapper;
  @Nonnull
  private final Sequence<F> source;

  public TransformingSelection( @Nullable final Sequence<F> source, @Nonnull final Function<F,T> function )
  {
    // A null source becomes an empty DefaultSelection, so a null previous value from a change
    // event still yields a usable empty view.
    this.source = source != null ? source : new DefaultSelection<F>();
    this.mapper = function;
  }

  @Override
  public Iterator<T> iterator()
  {
    return Iterators.transform( source.iterator(), mapper::apply );
  }

  @Override
  public T first()
  {
    final F e = source.first();
    // A null element comes back as null without calling the mapper, which also covers an empty
    // source.
    return e != null ? mapper.apply( e ) : null;
  }

  @Override
  public T last()
  {
    final F e = source.last();
    return e != null ? mapper.apply( e ) : null;
  }

  @Override
  public int size()
  {
    return source.size();
  }

  @Override
  public boolean isEmpty()
  {
    return source.isEmpty();
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append( "TransformingSelection{" );
    sb.append( "wrappedSelection=" ).append( source );
    sb.append( '}' );
    return sb.toString();
  }
}
