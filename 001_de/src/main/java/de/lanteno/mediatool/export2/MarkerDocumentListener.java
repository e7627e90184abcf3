/*
 * Forwards every document change in the marker dialog's timecode fields to checkDuration, so the
 * duration limit is rechecked on each edit.
 */
package de.lanteno.mediatool.export2;

import javax.swing.event.DocumentEvent;

import de.lanteno.swing.listener.DocumentAdapter;

class MarkerDocumentListener extends DocumentAdapter {

    final MarkerDialog dialog;

    MarkerDocumentListener(MarkerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void documentChanged(DocumentEvent event) {
        dialog.checkDuration();
    }
}
