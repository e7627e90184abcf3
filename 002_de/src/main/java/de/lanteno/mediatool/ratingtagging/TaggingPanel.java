/*
 * Builds and lays out the controls for editing one media item's tags: a list of the item's tags, a
 * combo box offering every other known tag plus a create-new entry, and a remove button. build
 * must run exactly once, before addTo or the getters, which return null until then. The combo's
 * TagSelectionListener and the RemoveTagAction change the item and then call notifyChanged and
 * refreshAll, which rebuild both models from the item and the repository. addTo expects a
 * MigLayout parent, since the constraints are MigLayout strings and CC objects.
 */
package de.lanteno.mediatool.ratingtagging;

import com.google.common.base.Preconditions;

import de.lanteno.base.Comparators;
import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SingleSelectionListModel;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import net.miginfocom.layout.CC;

/**
 * Dialog content for editing tags.  Note that tags are read from an
 * external source (instance of the MetadataStore) during the construction
 * of this UI component.
 */
public class TaggingPanel {
    /**
     * Set at the end of build, so a second build call fails the state check.
     */
    private boolean built;
    MetadataStore tagRepository;
    MediaItem mediaItem;
    private Consumer<MediaItem> changeListener;
    /**
     * The combo model holds this exact String instance as its last entry, and TagSelectionListener
     * recognizes it by identity.
     */
    static final String CREATE_NEW_TAG_LABEL = Resources.getString("MetaData.TaggingUi.Tags.ContextMenue.CreateNew");
    private JLabel tagAsLabel;
    JComboBox tagComboBox;
    JList tagList;
    private JButton removeButton;
    private JLabel tagsLabel;
    private JScrollPane tagsScrollPane;

    public TaggingPanel(MediaItem mediaItem, MetadataStore tagRepository) {
        Preconditions.checkNotNull(mediaItem);
        Preconditions.checkNotNull(tagRepository);
        this.mediaItem = mediaItem;
        this.tagRepository = tagRepository;
    }

    public void setChangeListener(Consumer<MediaItem> changeListener) {
        this.changeListener = changeListener;
    }

    public void build() {
        checkNotBuilt();

        tagsLabel = UI.createFieldLabel(Resources.getString("MetaData.TaggingUi.Labels.Tags"));

        // The models are held only here and by the listener and action built below, which pass
        // them back to refreshAll.
        ArrayListModel<CacheKey> tagListModel = new ArrayListModel<>();
        refreshTagList(tagListModel);
        tagList = new JList(tagListModel);

        tagList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        SingleSelectionListModel<Object> tagComboModel = new SingleSelectionListModel<>();
        refreshComboBox(tagComboModel);
        tagComboBox = new JComboBox<>(tagComboModel);
        // Starting with no selection makes the combo act as a picker, so the first pick fires a
        // SELECTED event.
        tagComboBox.setSelectedIndex(-1);
        tagComboBox.addItemListener(new TagSelectionListener(this, tagListModel, tagComboModel));

        tagAsLabel = new JLabel(Resources.getString("MetaData.TaggingUi.Labels.TagAs"));

        RemoveTagAction removeAction = new RemoveTagAction(this, tagListModel, tagComboModel);
        removeButton = new JButton(removeAction);
        // Stays disabled until the selection listener below sees a selected tag.
        removeButton.setEnabled(false);
        // Binding meta-V to "none" disables the list's paste keystroke, so pasting into the tag
        // list does nothing.
        tagList.getInputMap().put(KeyStroke.getKeyStroke("meta V"), "none");
        // JList binds its cut keystroke to the "cut" action key, so replacing that entry makes cut
        // remove the selected tags instead of exporting them.
        tagList.getActionMap().put("cut", removeAction);
        tagList.addListSelectionListener(e -> removeButton.setEnabled(removeAction.isEnabled()));

        tagsScrollPane = new JScrollPane(tagList);

        built = true;
    }

    /**
     * Fills the MigLayout grid row by row. The first row holds the tags label and the scroll pane,
     * which has a fixed 100-pixel height. On the next row the label column is skipped, and the
     * cell is split among the tag-as label, the combo box (fixed width from
     * LayoutConstants.totalSize(3)) and the remove button.
     */
    public void addTo(Container parent) {
        parent.add(tagsLabel, UI.rightAlignedLabelConstraints()
            .alignY("top")
            .gapTop("5"));
        parent.add(tagsScrollPane, new CC().growX().height("100!").wrap());
        parent.add(tagAsLabel, "skip, split");
        parent.add(tagComboBox, "w " + LayoutConstants.totalSize(3) + "!");
        parent.add(removeButton, "wrap");
    }

    public JLabel getTagAsLabel() {
        return tagAsLabel;
    }

    public JComboBox getTagComboBox() {
        return tagComboBox;
    }

    public JList getTagList() {
        return tagList;
    }

    public JButton getRemoveButton() {
        return removeButton;
    }

    public JLabel getTagsLabel() {
        return tagsLabel;
    }

    public JScrollPane getTagsScrollPane() {
        return tagsScrollPane;
    }

    /**
     * Calls the change listener, if any, with the modified media item.
     */
    protected void notifyChanged() {
        if (changeListener != null) {
            changeListener.accept(mediaItem);
        }
    }

    /**
     * Clears the model and refills it with the item's tags in natural order.
     */
    private void refreshTagList(ArrayListModel<CacheKey> tagListModel) {
        tagListModel.clear();
        tagListModel.addAll(sortedTags());
    }

    /**
     * Offers every repository tag not already on the item, followed by the create-new entry; for
     * example, repository tags a, b and c with item tag b give a, c and the create-new entry.
     */
    private void refreshComboBox(SingleSelectionListModel<Object> tagComboModel) {
        tagComboModel.clear();
        List allTags = tagRepository.getAllTags();
        allTags.removeAll(sortedTags());
        tagComboModel.addAll(allTags);
        tagComboModel.add(CREATE_NEW_TAG_LABEL);
    }

    final void refreshAll(ArrayListModel<CacheKey> tagListModel, SingleSelectionListModel<Object> tagComboModel) {
        refreshComboBox(tagComboModel);
        refreshTagList(tagListModel);
    }

    /**
     * Sorts the list returned by getTags in place and returns that same list.
     */
    private List<CacheKey> sortedTags() {
        List<CacheKey> tags = mediaItem.getTags();
        Collections.sort(tags, Comparators.natural());
        return tags;
    }

    private void checkNotBuilt() {
        Preconditions.checkState(!built, "UI already built");
    }

    /**
     * The tags label and the scroll pane are not in this set, so they keep their current state.
     */
    public void setControlsEnabled(boolean enabled) {
        SwingHelper.setComponentsEnabled(enabled, tagComboBox, tagList, removeButton, tagAsLabel);
    }
}
