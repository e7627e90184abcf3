/*
 * Swing action behind the tag editor's remove button and its delete keys. It maps each selected
 * row of owner.tagList to the MediaItemId in listModel, passes that id to owner.target.addItem,
 * then notifies the owner's change listener and rebuilds both models.
 */
package de.lanteno.mediatool.ui.metadata;

import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.SelectableListModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RemoveTagAction extends AbstractAction {

    private final ArrayListModel<MediaItemId> listModel;
    private final SelectableListModel<Object> comboModel;
    final TagEditor owner;

    RemoveTagAction(TagEditor owner, ArrayListModel<MediaItemId> listModel,
            SelectableListModel<Object> comboModel) {
        super(Resources.getText("MetaData.TaggingUi.Buttons.Remove"));
        this.owner = owner;
        this.listModel = listModel;
        this.comboModel = comboModel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Selected indices are read from the list before refreshModels repopulates listModel.
        for (int i : owner.tagList.getSelectedIndices()) {
            MediaItemId tvi = listModel.getElementAt(i);
            owner.target.addItem(tvi);
        }

        owner.notifyChanged();
        owner.refreshModels(listModel, comboModel);

    }
}
