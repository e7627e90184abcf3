package de.lanteno.app.swing;

import de.lanteno.base.ChangeListener;

/**
 * A class implementing this interface can provide a selection of objects.
 */
public interface SelectionProvider<T>
{
    /**
     * Retrieves the current selection of objects.
     *
     * @return the current selection
     */
    Selection<T> getSelection();

    /**
     * Default no-op for registering change listeners.
     * To be overridden in subclasses to allow for listener management.
     *
     * @param listener the listener
     * @return the registered listener
     */
    default ChangeListener<?> register(ChangeListener<Selection<T>> listener)
    {
        // The default stores nothing, so a listener passed here is never notified unless an
        // implementation overrides register and unregister.
        return listener;
    }

    /**
     * Default no-op for unregistering change listeners.
     * To be overridden in subclasses to allow for listener management.
     *
     * @param listener the listener
     */
    default void unregister(ChangeListener<Selection<T>> listener)
    {
    }
}
