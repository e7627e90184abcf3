package de.lanteno.swing.dialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes a button dialog the way its cancel button does (bound to the CloseDialog shortcut).
 */
class CloseAction extends AbstractAction {

    final ButtonDialog<?> dialog;

    CloseAction(ButtonDialog<?> dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.onCancel();
    }
}
