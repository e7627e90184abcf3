/*
 * Item listener that copies its checkbox's state into pluggableDevices.createUUID.
 */
package de.lanteno.mediatool;

import de.lanteno.datastore.DataStore;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class CreateUuidItemListener implements ItemListener {

	final DataStore settings;
	final JCheckBox checkBox;
	final RemovableDevicesPanel panel;

	CreateUuidItemListener(final RemovableDevicesPanel panel, final DataStore settings, final JCheckBox checkBox) {
		this.panel = panel;
		this.settings = settings;
		this.checkBox = checkBox;
	}

	/**
	 * Fires on select and deselect alike; the current isSelected() value is what gets written, not
	 * the event's state.
	 */
	public void itemStateChanged(final ItemEvent e) {
		settings.putBoolean("pluggableDevices.createUUID", checkBox.isSelected());
	}
}
