package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract base class for criteria.
 * <p />
 * Calls {@link #addListener(FilterChangeListener)} and {@link #removeListener(FilterChangeListener)} register
 * and unregister listeners of this filter.
 * <p />
 * To signal its activation or deactivation, call the methods {@code notifyActivated} and
 * {@code notifyDeactivated}, which notify the respective listeners.
 */
public abstract class AbstractMediaFilter implements ListenableFilter {
	
	/**
     * List of the metadata items that this criterion must scan for.
     */
    private final MetadataType[] metadataTypes;
    
	/**
	 * Registered listeners, copy-on-write list in order to prevent ConcurrentModificationExceptions
	 * from occurring.
	 */
    private final List<FilterChangeListener> listeners = new CopyOnWriteArrayList<FilterChangeListener>();
    
    /**
     * Constructor.
     * 
     * @param metadataTypes List of the metadata items that this criterion must scan for.
     */
    protected AbstractMediaFilter(MetadataType... metadataTypes) {
    	// The array is kept as given, and getDataTypes returns a fixed-size list view backed by
    	// it.
    	this.metadataTypes = metadataTypes;
    }

	/** {@inheritDoc} */
	@Override
	public void removeListener(final FilterChangeListener listener) {
		// Removes one occurrence only; a listener added twice stays registered once.
		listeners.remove(listener);
	}

	/** {@inheritDoc} */
	@Override
	public void addListener(final FilterChangeListener listener) {
		// Duplicates are not rejected, and a listener added twice is notified twice.
		listeners.add(listener);
	}

	/** {@inheritDoc} */
	@Override
	public List<MetadataType> getItems() {
		return Arrays.asList(metadataTypes);
	}
	
	//
	// Notification methods
	//

	/**
	 * Notifies listeners of deactivated filter.
	 */
	void notifyDeactivated() {
		// Iteration runs over a snapshot, so listeners added or removed from inside a callback
		// take effect from the next notification on.
		for (FilterChangeListener listener : listeners) {
			listener.onDetached(this);
		}
	}

	/**
	 * Notifies listeners of activated filter.
	 */
	void notifyActivated() {
		for (FilterChangeListener listener : listeners) {
			listener.onAttached(this);
		}
	}
}
