/*
 * Builds and drives the tag widgets for one TrackList: an editable combo offering the store's tags
 * that the target lacks, a multi-select list of the target's tags sorted by name, and a remove
 * button. buildUi runs once and must precede layoutComponents, registerWithLayout and
 * setControlsEnabled, which use the components it creates; the getters return null until then.
 * Each edit changes target first, then notifyChanged passes it to the change listener, then
 * refreshModels rebuilds combo and list from tagService and target. setTarget works before or
 * after buildUi and repopulates whichever models exist.
 */
package de.lanteno.mediatool.ui.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.base.NaturalOrderComparator;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.TrackList;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.EditableEditor;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagEditor {

    private static final Logger log = LoggerFactory.getLogger(TagEditor.class);

    private boolean built;
    private DescriptiveMetadataStore tagService;
    /**
     * May be null, in which case the combo is disabled and the list stays empty; package-visible
     * because RemoveTagAction reads it.
     */
    TrackList target;
    private Consumer<DescriptiveMetaData> changeListener;
    private JComboBox<Object> tagCombo;
    /**
     * Package-visible so RemoveTagAction can read the selected indices.
     */
    JXList tagList;
    private JButton removeButton;
    private JLabel label;
    private JScrollPane scrollPane;

    private RemoveTagAction removeAction;

    public TagEditor(TrackList track, DescriptiveMetadataStore tagService) {
        Preconditions.checkNotNull(tagService);
        this.tagService = tagService;
        // In the constructor the combo and list are still null, so this only stores the target.
        setTarget(track);
    }

    public void setTarget(TrackList target) {
        this.target = target;

        // The casts hold because buildUi creates the combo with a SelectableListModel and the list
        // with an ArrayListModel.
        if(this.tagCombo != null) {
            this.tagCombo.setEnabled(target != null);
            populateTagCombo((SelectableListModel<Object>) this.tagCombo.getModel());
        }
        if(this.tagList != null) {
            populateTagList((ArrayListModel<MediaItemId>) this.tagList.getModel());
        }
    }

    public void setChangeListener(Consumer<DescriptiveMetaData> changeListener) {
        this.changeListener = changeListener;
    }

    public void buildUi() {
        checkNotBuilt();

        label = UI.createFieldLabel(Resources.getText("MetaData.TaggingUi.Labels.Tags"));

        // These model instances are captured by the editing listener and handed to
        // RemoveTagAction, so all of them rebuild the same models through refreshModels.
        ArrayListModel<MediaItemId> listModel = new ArrayListModel<>();
        populateTagList(listModel);
        tagList = new JXList(listModel);
        tagList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tagList.setHighlighters(HighlighterFactory.createSimpleStriping(ThemeConstants.CHARCOAL));

        SelectableListModel<Object> comboModel = new SelectableListModel<>();
        populateTagCombo(comboModel);

        tagCombo = new JComboBox<>(comboModel);
        ComboBoxSupport.setDefaultPlaceholder(tagCombo);
        // Index -1 starts the combo with no item selected.
        tagCombo.setSelectedIndex(-1);
        tagCombo.setEditable(true);
        tagCombo.setMaximumRowCount(20);
        tagCombo.setEnabled(target != null);
        // Tags are added only through this listener, which is registered only if the combo's
        // editor is an EditableEditor.
        if (tagCombo.getEditor() instanceof EditableEditor) {
            ((EditableEditor) (tagCombo.getEditor()))
                    .addEditingListener(e -> {
                        // The value is a MediaItemId when an offered tag was picked, or the typed
                        // String otherwise.
                        Object obj = tagCombo.getSelectedItem();
                        log.debug("Editing stopped with value '{}'", obj);
                        if (obj != null) {
                            MediaItemId tvi;
                            if (obj instanceof MediaItemId) {
                                tvi = (MediaItemId) obj;
                                target.addItems(new MediaItemId[]{tvi});
                                notifyChanged();
                                this.refreshModels(listModel, comboModel);
                            } else if (obj instanceof String && !Strings.isNullOrEmpty(obj.toString().trim())) {
                                // typed text becomes a new tag
                                tvi = new MediaItemId(obj.toString().trim());
                                // The new id, named by the trimmed text, is registered with
                                // tagService before it is added to the target.
                                tagService.addTag(tvi);
                                target.addItems(new MediaItemId[]{tvi});
                                notifyChanged();
                                this.refreshModels(listModel, comboModel);
                            }

                            // Runs for every non-null value, so blank text and values of other
                            // types are dropped without any change and the selection is cleared as
                            // well.
                            tagCombo.setSelectedIndex(-1);
                        }
                    });
        }
        ComboBoxSupport.setPlaceholder(tagCombo, Resources.getText(
                "MetaData.TaggingUi.Labels.SelectOrCreate"));
        ComboBoxSupport.decorate(tagCombo);

        // Starts disabled since no row is selected yet; the selection listener below keeps it in
        // step.
        this.removeAction = new RemoveTagAction(this, listModel, comboModel);
        removeAction.setEnabled(false);
        removeButton = new JButton(removeAction);

        // Backspace, Meta+Backspace and Delete in the list run the same action as the button.
        tagList.getInputMap().put(
                KeyStroke.getKeyStroke("BACK_SPACE"),
                "removeSelected");
        tagList.getInputMap()
                .put(KeyStroke.getKeyStroke("meta BACK_SPACE"),
                        "removeSelected");
        tagList.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "removeSelected");
        tagList.getActionMap().put("removeSelected", removeAction);

        tagList.addListSelectionListener(e -> {
            updateRemoveEnabled();
        });

        scrollPane = new JScrollPane(tagList);

        built = true;
    }

    private void updateRemoveEnabled() {
        // getSelectedValue is null exactly when no row is selected.
        removeAction.setEnabled(tagList.getSelectedValue() != null);
    }

    public void layoutComponents(Container container) {
        container.add(label, UI.rightAlignedLabelConstraints().
                 height("" + DpiScaler.scale(26)).alignY("top"));
        container.add(tagCombo, "growx, wrap");
        container.add(scrollPane, "skip, growx, h " + DpiScaler.scale(100) + "!, wrap");
        container.add(removeButton, "skip, split, wrap");
    }

    /**
     * Alternative to layoutComponents: the list itself is added rather than scrollPane, and the
     * label is given as a resource key instead of the built label.
     */
    public void registerWithLayout(FormBuilder manager) {
        manager.addField("MetaData.TaggingUi.Labels.Tags", tagCombo, WidthSize.FULL);
        manager.addComponent(tagList, WidthSize.FULL, 100);
        manager.addButtons(new JButton[]{removeButton});
    }

    public JComboBox getTagCombo() {
        return tagCombo;
    }

    public JList getTagList() {
        return tagList;
    }

    public JButton getRemoveButton() {
        return removeButton;
    }

    public JLabel getLabel() {
        return label;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    protected void notifyChanged() {
        // Only DescriptiveMetaData targets are reported; with another TrackList type or no
        // listener set, edits still change the target but nothing is notified.
        if (changeListener != null && target instanceof DescriptiveMetaData)
            changeListener.accept((DescriptiveMetaData) target);
    }

    private void populateTagList(ArrayListModel<MediaItemId> model) {
        // Cleared first so a null target leaves the list empty instead of keeping the previous
        // target's tags.
        model.clear();
        if (target != null) {
            model.addAllElements(getSortedTags());
        }
    }

    // offers all known tags that the target does not carry yet
    private void populateTagCombo(SelectableListModel<Object> comboModel) {
            // removeAll below needs getTags to return a modifiable list.
            List<MediaItemId> tags = tagService.getTags();
            if (target != null) {
                // Removal relies on MediaItemId equality; the order produced by getSortedTags
                // plays no part.
                tags.removeAll(getSortedTags());
            }
            comboModel.refresh();
            comboModel.setAllElements(tags);
            comboModel.reset();

    }

    final void refreshModels(ArrayListModel<MediaItemId> listModel,
            SelectableListModel<Object> comboModel) {
        populateTagCombo(comboModel);
        populateTagList(listModel);
    }

    private List<MediaItemId> getSortedTags() {
        // Ordered by name with NaturalOrderComparator under the default locale, so order may
        // differ between locales.
        List<MediaItemId> sortedTags = target.getItems();
        // Sorts the list returned by getItems in place and builds a new comparator for each
        // comparison.
        sortedTags.sort((t1, t2) -> new NaturalOrderComparator(Locale.getDefault())
                .compare(t1.getName(), t2.getName()));
        return sortedTags;
    }

    private void checkNotBuilt() {
        // Throws IllegalStateException when buildUi is called a second time.
        Preconditions.checkState(!built, "UI already built");
    }

    public void setControlsEnabled(boolean enabled) {
        ComponentUtils.setEnabledAll(enabled, tagCombo, tagList);
        // Re-enabling recomputes the remove action from the current selection instead of switching
        // it on, so it stays off while no row is selected.
        if (enabled) {
            updateRemoveEnabled();
        } else {
            removeAction.setEnabled(false);
        }
    }
}
