/*
 * Forwards every change to the name field's document to NewTagDialog.checkValid, keeping the OK
 * button and the message in step with the typed name.
 */
package de.lanteno.mediatool.export2;

import javax.swing.event.DocumentEvent;

import de.lanteno.swing.listener.DocumentAdapter;

class NewTagDocumentListener extends DocumentAdapter {

    final NewTagDialog dialog;

    NewTagDocumentListener(NewTagDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void documentChanged(DocumentEvent event) {
        dialog.checkValid();
    }

}
