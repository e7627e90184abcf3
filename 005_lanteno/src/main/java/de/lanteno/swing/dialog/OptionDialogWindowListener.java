/*
 * Window and focus listener for an option dialog. Closing records a null value, the closed event
 * detaches the value listener and the pane from the dialog, and the first focus gain selects the
 * pane's initial value.
 */
package de.lanteno.swing.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;

class OptionDialogWindowListener extends WindowAdapter {

    /**
     * Keeps initial focus from being reapplied every time the window regains focus.
     */
    private boolean                    focusRequested = false;
    final PropertyChangeListener valueListener;
    final JDialog                dialog;
    final OptionDialog           optionPane;

    OptionDialogWindowListener(OptionDialog optionPane, PropertyChangeListener valueListener,
            JDialog dialog) {
        this.valueListener = valueListener;
        this.dialog = dialog;
        this.optionPane = optionPane;
    }

    @Override
    public void windowClosing(WindowEvent we) {
        // A null value is what showConfirmFull reads as CLOSED_OPTION.
        optionPane.setValue(null);
    }

    @Override
    public void windowClosed(WindowEvent we) {
        optionPane.removePropertyChangeListener(valueListener);
        dialog.getContentPane().removeAll();
    }

    @Override
    public void windowGainedFocus(WindowEvent we) {
        // Once window gets focus, set initial focus
        if (!focusRequested) {
            optionPane.selectInitialValue();
            focusRequested = true;
        }
    }
}
