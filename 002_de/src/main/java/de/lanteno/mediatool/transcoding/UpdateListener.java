/*
 * Forwards changes of a watched text document to the owner dialog's updateReadyState, whatever the
 * change was.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.swing.listener.DocumentChangeListener;

import javax.swing.event.DocumentEvent;

class UpdateListener extends DocumentChangeListener {

    final TranscodingDialog owner;

    UpdateListener(TranscodingDialog owner) {
        this.owner = owner;
    }

    @Override
    protected void onDocumentChanged(DocumentEvent event) {
        owner.updateReadyState();
    }
}
