/*
 * Keyboard delete action for the presets list. It ends any in-place edit, then deletes the
 * selected preset, and is enabled only while the view model's canDelete value is true.
 */
package de.lanteno.mediatool.rename;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DeleteItemAction extends AbstractAction {
    DeleteItemAction(ManageFileNamingPresetsDialog dialog) {
        this.dialog = dialog;
    }

    final ManageFileNamingPresetsDialog dialog;

    @Override
    public void actionPerformed(ActionEvent e) {
        // The inline editor is stopped first so it no longer works on the item that is about to be
        // removed.
        dialog.presetListController.stopEditing();
        dialog.viewModel.deleteSelected();
    }

    @Override
    public boolean isEnabled() {
        return dialog.viewModel.getCanDelete().getValue();
    }
}
