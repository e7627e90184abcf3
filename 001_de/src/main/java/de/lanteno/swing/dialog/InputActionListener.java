/*
 * Confirms the text input dialog when its field fires an action, which a JTextField does on Enter.
 */
package de.lanteno.swing.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InputActionListener implements ActionListener {
    final TextInputDialog dialog;

    InputActionListener(TextInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.confirm();
    }
}
