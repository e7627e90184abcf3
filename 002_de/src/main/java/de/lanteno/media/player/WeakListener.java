/*
 * Wraps a change listener in a weak reference, so holding the wrapper does not keep the listener
 * alive. Once the listener is collected, changes are dropped silently and getListener returns
 * null.
 */
package de.lanteno.media.player;

import java.lang.ref.WeakReference;

public final class WeakListener<V> implements ChangeListener2<V> {

    private final WeakReference<ChangeListener2<V>> listenerRef;

    public WeakListener(final ChangeListener2<V> listener) {
        // A null listener is rejected at once rather than producing a wrapper that never forwards
        // anything.
        if (listener == null) {
            throw new NullPointerException("Listener must be specified.");
        }
        this.listenerRef = new WeakReference<>(listener);
    }

    public ChangeListener2<V> getListener() {
        return listenerRef.get();
    }

    @Override
    public void changed(final V oldValue, final V newValue) {
        final ChangeListener2<V> listener = listenerRef.get();
        if (listener != null) {
            listener.changed(oldValue, newValue);
        }
    }

}
