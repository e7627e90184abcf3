/*
 * Wraps a listener in a weak reference so that registering it does not keep it reachable. onChange
 * forwards to the target while it is alive; once it is collected, the wrapper passes itself to
 * onStale so that its owner can unregister it. ChangeNotifier instead unwraps it through
 * getListener.
 */
package de.lanteno.base;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

public final class WeakChangeListener<V> implements ChangeListener<V> {

	private final WeakReference<ChangeListener<V>> target;
	private final Consumer<ChangeListener<V>> onStale;

	public WeakChangeListener(ChangeListener<V> listener, Consumer<ChangeListener<V>> onStale) {
		this.onStale = onStale;

		if (listener == null) {
			throw new NullPointerException("Listener must be specified.");
		}

		target = new WeakReference<>(listener);
	}

	public ChangeListener<V> getListener() {
		return target.get();
	}

	@Override
	public void onChange(V oldValue, V newValue) {
		ChangeListener<V> l = target.get();
		if (l != null) {
			l.onChange(oldValue, newValue);
		} else {
			onStale.accept(this);
		}
	}
}
