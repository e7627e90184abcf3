/*
 * Dialog with one labeled text field whose current text is the dialog's result. Enter in the field
 * confirms the dialog, and the field gets focus when the window opens.
 */
package de.lanteno.swing.dialog;

import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class TextInputDialog extends ButtonDialog {

    /**
     * Package-visible so InputFocusListener can reach it; it is null until buildContent runs.
     */
    JTextComponent input;
    private final String initialText;
    private final String label;

    public TextInputDialog(Window owner, String title, Dialog.ModalityType modalityType, ButtonType[] buttons, String label, String initialText) {
        super(owner, title, modalityType, buttons);
        this.label = label;
        this.initialText = initialText;
    }

    @Override
    protected void buildContent(Container contentPane) {
        contentPane.setLayout(new MigLayout("fill"));

        contentPane.add(UI.createFieldLabel(label));
        input = new JTextField(initialText);
        // "wmin 100" gives the field a minimum width of 100 pixels in MigLayout.
        contentPane.add(input, "wmin 100");

        // Registered here because the field it focuses only exists once the content is built.
        addWindowListener(new InputFocusListener(this));
        if (input instanceof JTextField) {
            JTextField field = (JTextField) input;
            field.addActionListener(new InputActionListener(this));
        }
    }

    protected String getInputText() {
        return input.getText();
    }

    @Override
    protected Object resultValue() {
        // The text is read at the moment the result is asked for, not when the field changes.
        return getInputText();
    }

}
