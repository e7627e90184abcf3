/*
 * When the rename dialog opens, this selects the part of the name before the extension and focuses
 * the field.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.file.FileUtils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SelectNameOnOpenListener extends WindowAdapter {
    final RenameDialog dialog;

    SelectNameOnOpenListener(RenameDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void windowOpened(WindowEvent windowEvent) {
        // Putting the caret at the end of the name without its extension, then moving it back to
        // 0, selects exactly that part.
        dialog.nameField.setCaretPosition(FileUtils.removeExtension(dialog.nameField.getText()).length());
        dialog.nameField.moveCaretPosition(0);
        dialog.nameField.requestFocusInWindow();
    }
}
