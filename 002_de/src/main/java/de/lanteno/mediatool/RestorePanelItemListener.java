package de.lanteno.mediatool;

import de.lanteno.datastore.DataStore;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Copies the checkbox state into browser.restorePanelOnDeviceReconnect on every item change,
 * selected or deselected.
 */
class RestorePanelItemListener implements ItemListener {

	final DataStore settings;
	final JCheckBox checkBox;
	final RemovableDevicesPanel panel;

	RestorePanelItemListener(final RemovableDevicesPanel panel, final DataStore settings, final JCheckBox checkBox) {
		this.panel = panel;
		this.settings = settings;
		this.checkBox = checkBox;
	}

	public void itemStateChanged(final ItemEvent e) {
		settings.putBoolean("browser.restorePanelOnDeviceReconnect", checkBox.isSelected());
	}
}
