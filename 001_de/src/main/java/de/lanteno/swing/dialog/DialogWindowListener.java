package de.lanteno.swing.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Treats closing a button dialog's window as cancelling it, so its result is CANCELLED.
 */
class DialogWindowListener extends WindowAdapter {

    final ButtonDialog<?> dialog;

    DialogWindowListener(ButtonDialog<?> dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        dialog.onCancel();
    }
}
