/*
 * Base for item filters. It keeps the metadata types a filter reads and a list of change
 * listeners, and routes the predicate call apply to the subclass's matches. Package code calls
 * fireActivated or fireDeactivated to tell every registered listener that the filter was attached
 * or detached.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractFilter implements ListenableFilter {

	private final MetadataType[] metadataTypes;

	/**
	 * Copy-on-write, so a fire loop iterates over a snapshot and adding or removing a listener
	 * during notification does not throw.
	 */
	private final List<FilterChangeListener> listeners = new CopyOnWriteArrayList<>();

	protected AbstractFilter(MetadataType... metadataTypes) {
		this.metadataTypes = metadataTypes;
	}

	@Override
	public void removeListener(FilterChangeListener l) {
		listeners.remove(l);
	}

	@Override
	public void addListener(FilterChangeListener l) {
		listeners.add(l);
	}

	@Override
	public List<MetadataType> getItems() {
		// Fixed-size view backed by the constructor's array; if no types were given, the list is
		// empty.
		return Arrays.asList(metadataTypes);
	}

	public abstract boolean matches(ViewItem item);

	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}

	void fireActivated() {
		for (final FilterChangeListener l : listeners) {
			l.onAttached(this);
		}
	}

	void fireDeactivated() {
		for (final FilterChangeListener l : listeners) {
			l.onDetached(this);
		}
	}

}
