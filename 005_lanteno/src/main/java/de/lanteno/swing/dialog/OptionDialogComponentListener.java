/*
 * Clears any answer left on the option pane from an earlier showing when its dialog is shown
 * again. The value listener ignores this reset value.
 */
package de.lanteno.swing.dialog;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JOptionPane;

class OptionDialogComponentListener extends ComponentAdapter {
    final OptionDialog optionPane;

    OptionDialogComponentListener(OptionDialog optionPane) {
        this.optionPane = optionPane;
    }

    @Override
    public void componentShown(ComponentEvent ce) {
        // reset the value each time the dialog is shown
        optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
    }
};
