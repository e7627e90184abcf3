/*
 * Adds a tag to the media item when one is picked in the tag combo box, or opens a dialog to
 * create a tag when the trailing create-new entry is picked. After a change it notifies the
 * panel's listener and rebuilds both models, so the added tag moves from the combo to the list.
 * The combo selection is then cleared, so the box works as a picker instead of holding a value.
 */
package de.lanteno.mediatool.ratingtagging;

import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.dialogs.NewTagDialog;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.SingleSelectionListModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

class TagSelectionListener implements ItemListener {
    final ArrayListModel tagListModel;
    final SingleSelectionListModel tagComboModel;
    final TaggingPanel panel;

    TagSelectionListener(TaggingPanel panel, ArrayListModel tagListModel, SingleSelectionListModel tagComboModel) {
        this.panel = panel;
        this.tagListModel = tagListModel;
        this.tagComboModel = tagComboModel;
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        // Selecting an item also fires a DESELECTED event for the previous one; only the SELECTED
        // event is acted on.
        if (itemEvent.getStateChange() != ItemEvent.SELECTED) {
            return;
        }

        Object selectedItem = panel.tagComboBox.getSelectedItem();

        if (selectedItem != null) {
            if (selectedItem instanceof CacheKey) {
                CacheKey tag = (CacheKey) selectedItem;
                panel.mediaItem.addTag(tag);
                panel.notifyChanged();
                panel.refreshAll(tagListModel, tagComboModel);
            }
            else if (TaggingPanel.CREATE_NEW_TAG_LABEL == selectedItem) {

                // The create-new entry is recognized by identity with the label object the panel
                // appends to the combo model. A created tag is stored in the repository before
                // being added to the item; a null result leaves both unchanged.
                CacheKey tag = (CacheKey) new NewTagDialog(panel.tagRepository, SwingUtilities.getWindowAncestor(panel.tagComboBox), Resources.getString("NewTagDialog.Title")).showAndGetValue();

                if (tag != null) {
                    panel.tagRepository.addTag(tag);
                    panel.mediaItem.addTag(tag);
                    panel.notifyChanged();
                    panel.refreshAll(tagListModel, tagComboModel);
                }
            }

            // Clearing the selection lets the same entry be picked again; the DESELECTED event
            // this fires is ignored by the check above.
            panel.tagComboBox.setSelectedIndex(-1);
        }
    }
}
