package de.lanteno.swing.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hands a button dialog's window opening to its onWindowOpened hook, and treats closing the window
 * as cancelling it, so its result is CANCELLED.
 */
class DialogWindowListener extends WindowAdapter {

    final ButtonDialog<?> dialog;

    DialogWindowListener(ButtonDialog<?> dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowOpened(WindowEvent e) {
        dialog.onWindowOpened(e);
    }

    @Override
    public void windowClosing(WindowEvent e) {
        dialog.onCancel();
    }
}
