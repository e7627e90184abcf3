/*
 * Action that removes the selected tags by calling removeSelected on the owning dialog's
 * package-visible tags model.
 */
package de.lanteno.mediatool.metadata;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*package*/ class RemoveSelectedTagsAction extends AbstractAction
{

    final TagsDialog dialog;

    /*package*/ RemoveSelectedTagsAction(TagsDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        this.dialog.tagsModel.removeSelected();
    }

}
