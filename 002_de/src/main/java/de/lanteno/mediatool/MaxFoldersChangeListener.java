/*
 * Property listener that stores each new Integer value of its field under
 * maxFoldersPerIndexingRun.
 */
package de.lanteno.mediatool;

import de.lanteno.datastore.DataStore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MaxFoldersChangeListener implements PropertyChangeListener {

	final DataStore settings;
	final AdvancedPreferencesPanel panel;

	MaxFoldersChangeListener(final AdvancedPreferencesPanel panel, final DataStore settings) {
		this.panel = panel;
		this.settings = settings;
	}

	public void propertyChange(final PropertyChangeEvent evt) {
		// The value is unboxed, so an event whose new value is null throws NullPointerException.
		Integer value = (Integer) evt.getNewValue();
		settings.putInt("maxFoldersPerIndexingRun", value.intValue());
	}
}
