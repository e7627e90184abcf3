/*
 * Toolbar and menu action that finishes any edit in progress on the dialog's preset list, then
 * asks the manager to add a preset.
 */
package de.lanteno.mediatool.metadata;

import de.lanteno.ui.action.NamedAction;

import java.awt.event.ActionEvent;

/*package*/ class AddPresetAction extends NamedAction
{

    final MetaDataPresetManager manager;
    final ManageMetaDataPresetsDialog dialog;

    /*package*/ AddPresetAction(ManageMetaDataPresetsDialog dialog, String name,
            MetaDataPresetManager manager)
    {
        super(name);

        this.dialog = dialog;
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // The dialog's list binding is only assigned once the dialog builds its content, so this
        // action must not fire before then.
        this.dialog.listBinding.stopEditing();
        this.manager.addPreset();
    }

}
