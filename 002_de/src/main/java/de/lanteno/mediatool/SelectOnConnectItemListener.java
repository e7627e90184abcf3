package de.lanteno.mediatool;

import de.lanteno.datastore.DataStore;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Keeps navigator.selectOnDeviceConnect equal to the checkbox and writes it on each select or
 * deselect event.
 */
class SelectOnConnectItemListener implements ItemListener {

	final DataStore settings;
	final JCheckBox checkBox;
	final RemovableDevicesPanel panel;

	SelectOnConnectItemListener(final RemovableDevicesPanel panel, final DataStore settings, final JCheckBox checkBox) {
		this.panel = panel;
		this.settings = settings;
		this.checkBox = checkBox;
	}

	public void itemStateChanged(final ItemEvent e) {
		settings.putBoolean("navigator.selectOnDeviceConnect", checkBox.isSelected());
	}
}
