package de.lanteno.app.swing;

import de.lanteno.inject.event.EventSubscriber;

import javax.swing.SwingUtilities;

/**
 * This class can be used to forward any event to the EDT. If the event is fired on the EDT, the
 * event will be processed immediately. If the event is fired on a different Thread, it is pushed
 * to the EDT and processed later on. Note that event processing means to invoke the method
 * <code>public void handleEvent(T event) </code> on the underlying {@link EventSubscriber}.
 *
 * This is basically the same as {@link EdtHandler} without the need to derive any class from it. Just
 * wrap any (anonymous) EventSubscriber into a ForwardingEdtHandler to ensure that the event gets
 * processed on the EDT.
 */
public class ForwardingEdtHandler<T>
    implements EventSubscriber<T>
{
    private final EventSubscriber<T> delegate;

    /**
     * Create a new forwarding EdtHandler. The <code>delegate</code> will be called immediately
     * if the event fired on the EDT, otherwise the event will be forwarded to the EDT and processed
     * later.
     *
     * @param delegate a non- <code>null</code>  EventSubscriber.
     */
    public ForwardingEdtHandler(EventSubscriber<T> delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final void handleEvent(T thisEvent)
    {
        // On the EDT the delegate runs before handleEvent returns; from any other thread it is
        // only queued, so the caller may go on before the event is handled.
        if (SwingUtilities.isEventDispatchThread())
        {
            delegate.handleEvent(thisEvent);
        }
        else
        {
            SwingUtilities.invokeLater(() -> delegate.handleEvent(thisEvent));
        }
    }
}
