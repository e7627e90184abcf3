package de.lanteno.swing.plaf.dark;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Enter action for the editor text field.
 */
class DarkComboBoxUI$DarkCustomComboTextField$1 extends AbstractAction {
    DarkComboBoxUI$DarkCustomComboTextField$1(DarkComboBoxUI$DarkCustomComboTextField field,
            DarkComboBoxUI$DarkComboBoxEditor editor, Action defaultEnterAction) {
        super();
        this.editor = editor;
        this.defaultEnterAction = defaultEnterAction;
        this.textField = field;
    }

    final DarkComboBoxUI$DarkComboBoxEditor editor;
    final Action defaultEnterAction;
    final DarkComboBoxUI$DarkCustomComboTextField textField;

    @Override
    public void actionPerformed(ActionEvent e) {
        // Popup open: accept the list selection and select all text. If no item was accepted,
        // commit the typed text instead.
        if (textField.owner.popup.isVisible()) {
            final boolean selected = DarkComboBoxUI.acceptPopupSelection(textField.owner.comboBox, e);
            if (textField.owner.editor instanceof DarkComboBoxUI$DarkCustomComboTextField) {
                ((DarkComboBoxUI$DarkCustomComboTextField) textField.owner.editor).selectAll();
            }

            if (!selected) {
                this.editor.commitEdit();
            }
        } else {
            // Popup closed: run the field's default accept action. If the text is unchanged
            // afterwards, Enter goes on to the root pane.
            final String beforeText = ((DarkComboBoxUI$DarkCustomComboTextField) textField.owner.editor).getText();

            defaultEnterAction.actionPerformed(e);

            final String afterText = ((DarkComboBoxUI$DarkCustomComboTextField) textField.owner.editor).getText();

            if (Objects.equals(beforeText, afterText)) {
                DarkComboBoxUI.dispatchEnterKey(textField.owner.comboBox, e);
            }
        }
    }
}
