package de.lanteno.swing.dialog;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Asks the user for one line of text.
 */
public final class InputDialog {

    private InputDialog() {
    }

    /**
     * Shows a modal prompt with the label before a text field that starts with the initial value.
     *
     * @return the entered text, or null when the user cancels
     */
    public static String showInputDialog(Window owner, String title, String label, String initialValue) {
        return (String) JOptionPane.showInputDialog(owner, label, title, JOptionPane.QUESTION_MESSAGE, null, null,
                initialValue);
    }
}
