package de.lanteno.swing2;

import javax.swing.SwingUtilities;

import de.lanteno.support.events.EventHandler;

/**
 * An event handler that makes sure all events are handled
 * in the Swing thread.
 *
 * @see EventHandler
 *
 */
public abstract class AbstractEventHandler<T> implements EventHandler<T> {

  @Override
  public final void handleEvent(final T event) {
    // handle() always runs on the event dispatch thread. Off that thread it is queued, and the
    // caller does not wait for it to run.
    if (SwingUtilities.isEventDispatchThread()) {
      handle(event);
    } else {
      SwingUtilities.invokeLater(new HandleEventTask(AbstractEventHandler.this, event));
    }
  }

  protected abstract void handle(T event);

}
