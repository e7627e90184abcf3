/*
 * Routes every event to handleEventOnEdt on the Swing event dispatch thread, calling it directly
 * when already there and otherwise queueing it with invokeLater.
 */
package de.lanteno.swing2;

import de.lanteno.support.events.EventHandler;

import javax.swing.SwingUtilities;

public abstract class EdtEventHandler<T> implements EventHandler<T>
{
  @Override
  public final void handleEvent( final T event )
  {
    if( SwingUtilities.isEventDispatchThread() )
    {
      handleEventOnEdt( event );
    }
    else
    {
      SwingUtilities.invokeLater( () -> handleEventOnEdt( event ) );
    }
  }

  protected abstract void handleEventOnEdt( T event );
}
