/*
 * Removes the tags selected in the panel's tag list from the media item, then notifies the panel's
 * change listener and rebuilds the tag list and the tag combo box. TaggingPanel registers this
 * action under the key "cut" in the list's action map, so the list's cut keystroke triggers it.
 */
package de.lanteno.mediatool.ratingtagging;

import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.SingleSelectionListModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class RemoveTagAction extends AbstractAction {
    private final ArrayListModel<CacheKey> tagListModel;
    private final SingleSelectionListModel<Object> tagComboModel;
    final TaggingPanel panel;

    RemoveTagAction(TaggingPanel panel, ArrayListModel /*of CacheKeys*/ tagListModel, SingleSelectionListModel tagComboModel) {
        super(Resources.getString("MetaData.TaggingUi.Buttons.Remove"));
        this.panel = panel;
        // Meta-X is shown as the accelerator, and the action command matches the key it is
        // registered under.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("meta X"));
        putValue(ACTION_COMMAND_KEY, "cut");

        this.tagListModel = tagListModel;
        this.tagComboModel = tagComboModel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // getSelectedIndices returns an array taken before the loop, and the models are rebuilt
        // only afterwards, so each index still points at the tag that was selected.
        for (int selectedIndex : panel.tagList.getSelectedIndices()) {
            CacheKey tag = tagListModel.getElementAt(selectedIndex);
            panel.mediaItem.removeTag(tag);
        }

        panel.notifyChanged();
        panel.refreshAll(tagListModel, tagComboModel);
    }

    /**
     * Enabled only while the list has a selection; the panel's list selection listener reads this
     * to enable the remove button.
     */
    @Override
    public boolean isEnabled() {
        return panel.tagList.getSelectedValue() != null;
    }
}
