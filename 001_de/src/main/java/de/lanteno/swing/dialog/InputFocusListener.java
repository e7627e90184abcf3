/*
 * Moves keyboard focus into the text input dialog's field once the window opens, so typing starts
 * there at once.
 */
package de.lanteno.swing.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class InputFocusListener extends WindowAdapter {

    final TextInputDialog dialog;

    InputFocusListener(TextInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowOpened(WindowEvent e) {
        dialog.input.requestFocusInWindow();
    }

}
