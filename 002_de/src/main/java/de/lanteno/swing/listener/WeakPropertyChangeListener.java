/*
 * Forwards property change events to a listener held only weakly, so registering the wrapper does
 * not keep that listener alive; something else must hold a strong reference to it. Once the
 * listener is collected, the next event makes the wrapper unregister itself from its source if
 * that source is an Action or Component.
 */
package de.lanteno.swing.listener;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.Action;

/**
 * A weak reference based property change listener which delegates to its underlying listener.
 *
 */
public final class WeakPropertyChangeListener implements PropertyChangeListener {

    private final WeakReference<PropertyChangeListener> listenerRef;

    public WeakPropertyChangeListener(final PropertyChangeListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener must be specified.");
        }
        this.listenerRef = new WeakReference<>(listener);
    }

    public boolean isCollected() {
        return listenerRef.get() == null;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        final PropertyChangeListener listener = listenerRef.get();
        if (listener != null) {
            listener.propertyChange(evt);
        } else {
            // For any other source the event is dropped and the wrapper stays registered.
            if (evt.getSource() instanceof Action) {
                ((Action) evt.getSource()).removePropertyChangeListener(this);
            } else if (evt.getSource() instanceof Component) {
                ((Component) evt.getSource()).removePropertyChangeListener(this);
            }
        }
    }

}
