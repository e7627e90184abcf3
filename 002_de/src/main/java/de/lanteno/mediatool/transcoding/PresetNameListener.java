/*
 * Checks the save dialog's name field on each document change. The trimmed name enables OK only
 * when the preset store finds no preset by that name, and only then does it become the dialog's
 * presetName.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.listener.DocumentChangeListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

class PresetNameListener extends DocumentChangeListener {

    final SavePresetDialog dialog;
    final JTextField nameField;

    PresetNameListener(SavePresetDialog dialog, JTextField nameField) {
        this.dialog = dialog;
        this.nameField = nameField;
    }

    @Override
    public void onDocumentChanged(DocumentEvent event) {
        String n = nameField.getText().trim();
        boolean b = dialog.owner.presetStore.find(n) == null;

        dialog.setOkEnabled(b);

        dialog.clearMessage();

        if (b) {
            dialog.presetName = n;
            dialog.owner.log.debug("setting preset name to {}", dialog.presetName);
        } else {
            // A taken name leaves presetName at the last free name typed, and OK stays disabled
            // until the text changes again.
            dialog.setMessage(Resources.getString("TranscodingDialog.SavePresetDialog.Messages.AlreadyExists"));
        }
    }
}
