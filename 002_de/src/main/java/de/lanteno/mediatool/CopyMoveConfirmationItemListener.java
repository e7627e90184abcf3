/*
 * Item listener that keeps the requireCopyMoveConfirmation setting equal to its checkbox's state.
 */
package de.lanteno.mediatool;

import de.lanteno.datastore.DataStore;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class CopyMoveConfirmationItemListener implements ItemListener {

	final DataStore settings;
	final JCheckBox checkBox;
	final AdvancedPreferencesPanel panel;

	CopyMoveConfirmationItemListener(final AdvancedPreferencesPanel panel, final DataStore settings, final JCheckBox checkBox) {
		this.panel = panel;
		this.settings = settings;
		this.checkBox = checkBox;
	}

	/**
	 * Runs on both select and deselect events and reads the box rather than the event, so the
	 * stored value matches what the box shows.
	 */
	public void itemStateChanged(final ItemEvent e) {
		settings.putBoolean("requireCopyMoveConfirmation", checkBox.isSelected());
	}
}
