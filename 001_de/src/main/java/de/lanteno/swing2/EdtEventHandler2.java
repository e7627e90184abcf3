package de.lanteno.swing2;

import de.lanteno.support.events.EventHandler;

import javax.swing.SwingUtilities;

/**
 * An EventHandler decorator that ensures that all events are handled in the
 * EDT. It wraps a preexisting EventHandler instance with
 * {@link #EdtEventHandler2(EventHandler)}.
 * 
 * @param <T>
 *            Generic event parameter.
 */
public class EdtEventHandler2<T> implements EventHandler<T> {

    private final EventHandler<T> delegate;

    /**
     * Wraps a preexisting EventHandler with a EventHandler that ensures events
     * are handled on the EDT.
     * 
     * @param eventHandler
     *            The EventHandler to be decorated.
     */
    public EdtEventHandler2(EventHandler<T> eventHandler) {
        delegate = eventHandler;
    }

    /**
     * Invokes the wrapped delegate's {@link #handleEvent(Object)} method on the
     * EDT.
     */
    @Override
    public final void handleEvent(T event) {
        // On the EDT the delegate runs at once, before this returns. From any other thread the
        // call is queued and returns before the delegate runs. Being final, this dispatch cannot
        // be overridden.
        if (SwingUtilities.isEventDispatchThread()) {
            delegate.handleEvent(event);
        } else {
            SwingUtilities.invokeLater(() -> delegate.handleEvent(event));
        }
    }
}
