/*
 * Notifies registered listeners of a change from an old value to a new value. The listener list is
 * an immutable snapshot that add and remove replace with a new copy, so a loop in fire keeps
 * walking the list it started with even when listeners are removed meanwhile. fire calls each
 * listener on the caller's thread, logs and swallows its exceptions, and drops weak wrappers whose
 * target has been collected. fireAsync hands the same work to one thread shared by every notifier,
 * which runs the calls one after another in submission order.
 */
package de.lanteno.base;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for sending change notifications to registered listeners.
 *
 * @param <V> The value type at which changes will occur.
 */
public class ChangeNotifier<V> implements Iterable<ChangeListener<V>> {

	private static final Logger LOG = LoggerFactory.getLogger(ChangeNotifier.class);

	/**
	 * Static, so all notifiers share this single thread; it is a daemon thread so pending
	 * notifications do not keep the JVM running.
	 */
	private static ExecutorService asyncExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread result = new Thread(r);
		result.setName("AsyncReporter");
		result.setDaemon(true);
		return result;
	});

	private ImmutableList<ChangeListener<V>> listeners = ImmutableList.of();

	/**
	 * Duplicates are allowed, so a listener added twice is called twice per fire.
	 */
	public void addListener(ChangeListener<V> listener) {
		List<ChangeListener<V>> l = new ArrayList<>(listeners);
		l.add(listener);
		this.listeners = ImmutableList.copyOf(l);
	}

	/**
	 * Removes only the first equal entry, and replaces the snapshot only when something was
	 * actually removed.
	 */
	public void removeListener(ChangeListener<?> listener) {
		List<ChangeListener<V>> l = new ArrayList<>(listeners);
		if (l.remove(listener))
			this.listeners = ImmutableList.copyOf(l);
	}

	public void clear() {
		listeners = ImmutableList.of();
	}

	public void fire(V oldValue, V newValue) {
		for (ChangeListener<V> listener : listeners) {
			// A weak wrapper is unwrapped here rather than called, so a cleared target is removed
			// directly and the wrapper's own stale callback is not used on this path.
			if (listener instanceof WeakChangeListener) {
				var l = ((WeakChangeListener<V>) listener).getListener();
				if (l != null) {
					try {
						l.onChange(oldValue, newValue);
					} catch (Exception e) {
						LOG.warn("Error in change listener", e);
					}
				} else {
					LOG.debug("Removing WeakValueListener");
					removeListener(listener);
				}
			} else {
				try {
					listener.onChange(oldValue, newValue);
				} catch (Exception e) {
					LOG.warn("Error in change listener", e);
				}
			}
		}
	}

	public void fireAsync(V oldValue, V newValue) {
		asyncExecutor.execute(() -> fire(oldValue, newValue));
	}

	@Override
	public Iterator<ChangeListener<V>> iterator() {
		return listeners.iterator();
	}

	public boolean isEmpty() {
		return listeners.isEmpty();
	}

}
