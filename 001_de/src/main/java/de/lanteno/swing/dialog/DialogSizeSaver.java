/*
 * Window listener that stores a dialog's height in a DataStore under a key when closing starts;
 * the width is not saved.
 */
package de.lanteno.swing.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import de.lanteno.datastore.DataStore;

class DialogSizeSaver extends WindowAdapter {

	final JDialog dialog;
	final DataStore store;
	final String key;

	DialogSizeSaver(JDialog dialog, DataStore store, String key) {
		this.dialog = dialog;
		this.store = store;
		this.key = key;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		// Removes itself first, so this listener writes the height only once even if closing fires
		// again.
		dialog.removeWindowListener(this);
		store.putInt(key, dialog.getHeight());
	}

}
