/*
 * Holds a current selection and notifies change listeners with the previous and new value each
 * time setSelection runs, even when both are the same object. The no-argument constructor starts
 * with an empty DefaultSelection.
 */
package de.lanteno.swing2;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;

import javax.annotation.Nonnull;

public class ObservableSelection<T> implements SelectionModel<T>
{
  @Nonnull
  private final ListenerList<Sequence<T>> listeners = new ListenerList<Sequence<T>>();
  @Nonnull
  private Sequence<T> current;

  public ObservableSelection()
  {
    this( new DefaultSelection<T>() );
  }

  public ObservableSelection( Sequence<T> selection )
  {
    // No listener can be registered yet, so this first notification reaches nobody; its previous
    // value is null.
    setSelection( selection );
  }

  @Override
  public final Sequence<T> selection()
  {
    return this.current;
  }

  public void setSelection( Sequence<T> selection )
  {
    final Sequence<T> previous = this.current;
    this.current = selection;
    listeners.fireChanged( previous, this.current );
  }

  @Override
  public ChangeListener2<?> addChangeListener( final ChangeListener2<Sequence<T>> l )
  {
    listeners.add( l );
    // Returns the listener so the caller can keep it for later removal.
    return l;
  }

  @Override
  public void removeChangeListener( final ChangeListener2<Sequence<T>> l )
  {
    listeners.remove( l );
  }
}
