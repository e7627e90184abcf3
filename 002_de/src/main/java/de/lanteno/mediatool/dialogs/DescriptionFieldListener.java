/*
 * Copies the title text field into the options held by an ExportExcelOptionsPanel on every
 * document change, so settings.title always matches the field's current text.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.swing.listener.DocumentChangeListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

class DescriptionFieldListener extends DocumentChangeListener {
    final JTextField titleField;
    final ExportExcelOptionsPanel dialog;

    DescriptionFieldListener(ExportExcelOptionsPanel dialog, JTextField titleField) {
        this.dialog = dialog;
        this.titleField = titleField;
    }

    @Override
    protected void onDocumentChanged(DocumentEvent e) {
        dialog.settings.title = titleField.getText();
    }
}
