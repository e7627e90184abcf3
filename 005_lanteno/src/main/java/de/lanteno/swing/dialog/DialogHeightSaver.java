/*
 * Stores the dialog's current height under the given key when the user asks to close it.
 */
package de.lanteno.swing.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import de.lanteno.datastore.DataStore;

class DialogHeightSaver extends WindowAdapter {

    final JDialog         dialog;
    final DataStore       store;
    final String          key;

    DialogHeightSaver(JDialog dialog, DataStore store, String key) {
        this.dialog = dialog;
        this.store = store;
        this.key = key;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // Removing itself first means the height is saved once, even if closing is requested
        // again.
        dialog.removeWindowListener(this);
        store.putInt(key, dialog.getHeight());
    }
}
