/*
 * Keeps an immutable snapshot of change listeners and delivers old/new value pairs to them, either
 * on the calling thread or on one shared daemon thread. Each add or remove builds a new
 * ImmutableList, so a notification loop keeps iterating the snapshot it started with even if
 * listeners change meanwhile. Weak listeners are unwrapped before each call, and ones whose target
 * is gone are dropped during notification.
 */
package de.lanteno.media.player;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerList<V> implements Iterable<ChangeListener2<V>> {
	private static final Logger log = LoggerFactory.getLogger(ListenerList.class);
	/**
	 * Static and single-threaded, so async notifications from every ListenerList run one at a
	 * time, in submission order, on the thread named AsyncReporter; as a daemon thread it does not
	 * keep the JVM alive.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor(r -> {Thread t = new Thread(r);t.setName("AsyncReporter");t.setDaemon(true);return t;});
	private ImmutableList<ChangeListener2<V>> listeners = ImmutableList.of();

	public void addListener(ChangeListener2<V> listener) {
		List<ChangeListener2<V>> tmp = new ArrayList<>(listeners);
		tmp.add(listener);
		listeners = ImmutableList.copyOf(tmp);
	}
	
	public void removeListener(ChangeListener2<?> listener) {
		List<ChangeListener2<V>> tmp = new ArrayList<>(listeners);
		// The field is replaced only when something was removed; removal matches by equals and
		// drops only the first match.
		if (tmp.remove(listener)) {
			listeners = ImmutableList.copyOf(tmp);
		}
	}
	
	// The names below are the ones the program's callers use for the methods above.
	public void add(ChangeListener2<V> listener) {
		addListener(listener);
	}

	public void remove(ChangeListener2<?> listener) {
		removeListener(listener);
	}

	public void fire(V oldValue, V newValue) {
		notifyChanged(oldValue, newValue);
	}

	public void fireChanged(V oldValue, V newValue) {
		notifyChanged(oldValue, newValue);
	}

	public void fireChange(V oldValue, V newValue) {
		notifyChanged(oldValue, newValue);
	}

	public void clear() {
		listeners = ImmutableList.of();
	}
	
	public void notifyChanged(V oldValue, V newValue) {
		for (ChangeListener2<V> l : listeners) {
			if (l instanceof WeakListener) {
				ChangeListener2<?> strl = ((WeakListener<?>)l).getListener();
				if (strl != null) {
					@SuppressWarnings("unchecked")
					ChangeListener2<V> cl = (ChangeListener2<V>) strl;
					cl.changed(oldValue, newValue);
				} else {
					log.debug("Removing WeakValueListener");
					// Removing here swaps the field while this loop continues over the snapshot it
					// started with.
					removeListener(l);
				}
			} else {
				l.changed(oldValue, newValue);
			}
		}
	}
	
	public void notifyChangedAsync(V oldValue, V newValue) {
		executor.execute(()->notifyChanged(oldValue,newValue));
	}

	@Override
	public Iterator<ChangeListener2<V>> iterator() {
		return listeners.iterator();
	}
	
	public boolean isEmpty() {
		return listeners.isEmpty();
	}
}
