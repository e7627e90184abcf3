/*
 * Action that finishes any edit in progress on the dialog's preset list, then asks the manager to
 * duplicate the selected preset.
 */
package de.lanteno.mediatool.metadata;

import de.lanteno.ui.action.NamedAction;

import java.awt.event.ActionEvent;

/*package*/ class DuplicatePresetAction extends NamedAction
{

    final MetaDataPresetManager manager;
    final ManageMetaDataPresetsDialog dialog;

    /*package*/ DuplicatePresetAction(ManageMetaDataPresetsDialog dialog, String name,
            MetaDataPresetManager manager)
    {
        super(name);

        this.dialog = dialog;
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // The edit is committed before duplicating, so a label just typed can be carried into the
        // copy.
        this.dialog.listBinding.stopEditing();
        this.manager.duplicateSelected();
    }

}
