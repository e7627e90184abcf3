/*
 * Action that stops editing in the manage-presets dialog's list binding, then asks the preset
 * manager to remove the selected preset. The dialog ties its enabled state to a selection binding.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class DeletePresetAction extends BaseAction {

    final PresetManager controller;
    final ManageMetaDataPresetsDialog dialog;

    DeletePresetAction(ManageMetaDataPresetsDialog dialog, String text, PresetManager controller) {
        super(text);
        this.dialog = dialog;
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.listBinding.stopEditing();
        controller.removeSelected();
    }
}
