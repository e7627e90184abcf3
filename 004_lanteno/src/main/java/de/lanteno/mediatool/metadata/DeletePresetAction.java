/*
 * Action that finishes any edit in progress on the dialog's preset list, then asks the manager to
 * delete the selected preset.
 */
package de.lanteno.mediatool.metadata;

import de.lanteno.ui.action.NamedAction;

import java.awt.event.ActionEvent;

/*package*/ class DeletePresetAction extends NamedAction
{

    final MetaDataPresetManager manager;
    final ManageMetaDataPresetsDialog dialog;

    /*package*/ DeletePresetAction(ManageMetaDataPresetsDialog dialog, String name, MetaDataPresetManager manager)
    {
        super(name);

        this.dialog = dialog;
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // Editing is stopped first so the list binding is no longer editing when the manager
        // removes the preset.
        this.dialog.listBinding.stopEditing();
        this.manager.deleteSelected();
    }

}
