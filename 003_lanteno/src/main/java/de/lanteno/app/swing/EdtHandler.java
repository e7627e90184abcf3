package de.lanteno.app.swing;

import de.lanteno.inject.event.EventSubscriber;

import javax.swing.SwingUtilities;

/**
 * Derive from this class in order to create event handler which are invoked on the EDT.
 */
public abstract class EdtHandler<T>
    implements EventSubscriber<T>
{

    /**
     * On the EDT process runs at once; from other threads it is queued with invokeLater. Final so
     * subclasses cannot skip this.
     */
    @Override
    public final void handleEvent(T thisEvent)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            process(thisEvent);
        }
        else
        {
            SwingUtilities.invokeLater(() -> process(thisEvent));
        }
    }

    protected abstract void process(T thisEvent);
}
