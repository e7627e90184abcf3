/*
 * Forwards change events to a listener that is held only weakly, so the wrapper does not keep the
 * listener alive. After the listener has been collected, the next event passes this wrapper to
 * onCollected instead of being forwarded.
 */
package de.lanteno.base;

import de.lanteno.media.player.ChangeListener2;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

public final class WeakChangeListener2<V> implements ChangeListener2<V> {

  private final WeakReference<ChangeListener2<V>> listenerRef;

  private final Consumer<ChangeListener2<V>> onCollected;

  public WeakChangeListener2(ChangeListener2<V> listener, Consumer<ChangeListener2<V>> onCollected) {
    this.onCollected = onCollected;
    if (listener == null) {
      throw new NullPointerException("Listener must be specified."); //$NON-NLS-1$
    }
    listenerRef = new WeakReference<ChangeListener2<V>>(listener);
  }

  public ChangeListener2<V> getListener() {
    return listenerRef.get();
  }

  @Override
  public void changed(V oldValue, V newValue) {
    // The referent is read once into a local variable so it cannot be cleared between the null
    // check and the call.
    ChangeListener2<V> listener = listenerRef.get();
    if (listener != null) {
      listener.changed(oldValue, newValue);
    } else {
      onCollected.accept(this);
    }
  }
}
