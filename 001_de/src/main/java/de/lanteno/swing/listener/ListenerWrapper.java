/*
 * Forwards property change events to a listener that is held only weakly, so registering the
 * wrapper does not keep that listener reachable. Once the listener has been collected, the next
 * event removes the wrapper from its source when that source is an Action or a Component.
 */
package de.lanteno.swing.listener;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.Action;

/**
 * Wrapper for making a property change listener weak.
 *
 */
public final class ListenerWrapper implements PropertyChangeListener {

    private final WeakReference<PropertyChangeListener> listenerRef;

    public ListenerWrapper(PropertyChangeListener listener) {
        // Checked at construction, because a null listener would look collected from the start.
        if (listener == null) {
            throw new NullPointerException("Listener must be specified.");
        }

        this.listenerRef = new WeakReference<PropertyChangeListener>(listener);
    }

    public boolean isListenerCollected() {
        return this.listenerRef.get() == null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        PropertyChangeListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.propertyChange(evt);
        } else {
            // Sources of other types keep the wrapper registered, and it then does nothing on each
            // event.
            if (evt.getSource() instanceof Action) {
                ((Action) evt.getSource()).removePropertyChangeListener(this);
            } else if (evt.getSource() instanceof Component) {
                ((Component)evt.getSource()).removePropertyChangeListener(this);
            }
        }
    }
}
