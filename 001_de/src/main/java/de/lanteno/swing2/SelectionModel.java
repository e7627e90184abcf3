/*
 * Source of a current selection; by default it ignores change listeners, and addChangeListener
 * only returns the listener given.
 */
package de.lanteno.swing2;

import de.lanteno.media.player.ChangeListener2;

public interface SelectionModel<T>
{
  Sequence<T> selection();

  default ChangeListener2<?> addChangeListener( final ChangeListener2<Sequence<T>> l )
  {
    return l;
  }

  default void removeChangeListener( final ChangeListener2<Sequence<T>> l )
  {
  }
}
