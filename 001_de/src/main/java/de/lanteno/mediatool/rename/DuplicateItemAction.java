/*
 * Keyboard duplicate action for the presets list. It ends any in-place edit before duplicating the
 * selected preset, and is enabled only while the view model reports a selection.
 */
package de.lanteno.mediatool.rename;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DuplicateItemAction extends AbstractAction {
    DuplicateItemAction(ManageFileNamingPresetsDialog dialog) {
        this.dialog = dialog;
    }

    final ManageFileNamingPresetsDialog dialog;

    @Override
    public void actionPerformed(ActionEvent e) {
        // Stopping the editor first keeps an open inline rename from staying active while the list
        // changes.
        dialog.presetListController.stopEditing();
        dialog.viewModel.duplicateSelected();
    }

    @Override
    public boolean isEnabled() {
        return dialog.viewModel
                .getHasSelection()
                .getValue();
    }
}
