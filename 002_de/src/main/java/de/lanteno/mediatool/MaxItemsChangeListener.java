/*
 * Property listener that stores each new Integer value of its field under maxItemsPerIndexingRun.
 */
package de.lanteno.mediatool;

import de.lanteno.datastore.DataStore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MaxItemsChangeListener implements PropertyChangeListener {

	final DataStore settings;
	final AdvancedPreferencesPanel panel;

	MaxItemsChangeListener(final AdvancedPreferencesPanel panel, final DataStore settings) {
		this.panel = panel;
		this.settings = settings;
	}

	public void propertyChange(final PropertyChangeEvent evt) {
		// The new value must be an Integer; a null one fails when unboxed.
		Integer value = (Integer) evt.getNewValue();
		settings.putInt("maxItemsPerIndexingRun", value.intValue());
	}
}
