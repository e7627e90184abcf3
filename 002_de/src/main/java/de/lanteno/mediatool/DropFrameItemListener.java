/*
 * Item listener that copies its checkbox's state into the useDropFrame setting.
 */
package de.lanteno.mediatool;

import de.lanteno.datastore.DataStore;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class DropFrameItemListener implements ItemListener {

	final DataStore settings;
	final JCheckBox checkBox;
	final AdvancedPreferencesPanel panel;

	DropFrameItemListener(final AdvancedPreferencesPanel panel, final DataStore settings, final JCheckBox checkBox) {
		this.panel = panel;
		this.settings = settings;
		this.checkBox = checkBox;
	}

	/**
	 * Each toggle is written at once, reading the box itself on every select or deselect event.
	 */
	public void itemStateChanged(final ItemEvent e) {
		settings.putBoolean("useDropFrame", checkBox.isSelected());
	}
}
