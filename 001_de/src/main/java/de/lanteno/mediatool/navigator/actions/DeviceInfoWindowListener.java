/*
 * Listens on the device info dialog and, when its window is opened, scrolls the text area's scroll
 * pane back to its top.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.swing.ScrollPaneUtils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JScrollPane;

class DeviceInfoWindowListener extends WindowAdapter {

    final JScrollPane scrollPane;
    final DeviceInfoDialog dialog;

    DeviceInfoWindowListener(DeviceInfoDialog dialog, JScrollPane scrollPane) {
	super();
	this.dialog = dialog;
	this.scrollPane = scrollPane;
    }

    @Override
    public void windowOpened(WindowEvent e) {
	ScrollPaneUtils.scrollToTop(scrollPane);
    }
}
