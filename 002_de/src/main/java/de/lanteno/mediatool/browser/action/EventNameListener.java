/*
 * Mirrors the export dialog's event-name text field into the dialog's options object as the user
 * types.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.swing.listener.DocumentChangeListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

class EventNameListener extends DocumentChangeListener {

    final ExportOptionsDialog dialog;
    final JTextField eventNameField;

    EventNameListener(final ExportOptionsDialog exportOptionsDialog, final JTextField field) {
        this.dialog = exportOptionsDialog;
        this.eventNameField = field;
    }


    @Override
    protected void onDocumentChanged(final DocumentEvent e) {
        // Copies the field's whole text, not the event's change, so inserts and removals both
        // leave eventName equal to what the field shows.
        dialog.options.eventName = eventNameField.getText();
    }

}
