/*
 * Selection model that shows another model's selection through a mapping function: selection wraps
 * the source's current selection, and when the source reports a change, listeners here receive the
 * old and new values wrapped the same way. The constructor subscribes to the source through a
 * WeakChangeListener2 that is given the source's removeChangeListener.
 */
package de.lanteno.swing2;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.base.WeakChangeListener2;

import java.util.function.Function;

import javax.annotation.Nonnull;

public class TransformingModel<F, T> implements SelectionModel<T>, ChangeListener2
{
  @Nonnull
  private final ListenerList<Sequence<T>> listeners = new ListenerList<Sequence<T>>();
  @Nonnull
  private final SelectionModel<F> source;
  @Nonnull
  private final Function<F,T> mapper;

  public TransformingModel( @Nonnull final SelectionModel<F> source, @Nonnull final Function<F,T> mapper )
  {
    this.source = source;
    this.mapper = mapper;
    this.source.addChangeListener( new WeakChangeListener2<>( this, this.source::removeChangeListener ) );
  }

  @Override
  public Sequence<T> selection()
  {
    // A new wrapper on each call; the mapper runs when elements are read, not here.
    return new TransformingSelection<F, T>( source.selection(), mapper );
  }

  @Override
  public ChangeListener2<?> addChangeListener( final ChangeListener2<Sequence<T>> l )
  {
    listeners.add( l );
    return l;
  }

  @Override
  public void removeChangeListener( final ChangeListener2<Sequence<T>> l )
  {
    listeners.remove( l );
  }

  public void fireSelectionChanged( Sequence<F> prev, Sequence<F> current )
  {
    listeners.fireChanged( new TransformingSelection( prev, mapper ), new TransformingSelection( current, mapper ) );
  }

  @Override
  public void changed( final Object oldValue, final Object newValue )
  {
    // The source is a model of F, so its change values are treated as sequences of F; a null value
    // becomes an empty view inside TransformingSelection.
    final Sequence<F> prev = (Sequence<F>) oldValue;
    final Sequence<F> current = (Sequence<F>) newValue;
    fireSelectionChanged( prev, current );
  }
}
