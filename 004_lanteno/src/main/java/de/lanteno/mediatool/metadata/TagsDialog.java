/*
 * Resizable dialog for editing a set of tags, backed by TagsDialogModel. Choosing or typing a tag
 * in the editable combo adds it to the model. The list below shows the added tags and shares its
 * selection with the model, and entries the model reports as invalid are coloured orange.
 * Remove-selected is enabled only while the model has a selection, and the binding that controls
 * this is started in buildContent and stopped in dispose. The result is whatever the model's
 * createResult builds.
 */
package de.lanteno.mediatool.metadata;

import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export2.ApSetPair;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.EditableEditor;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.Lifecycle;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonEnablement;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import net.miginfocom.layout.AC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagsDialog extends ButtonDialog<ApSetPair>
{

    private static final Logger log = LoggerFactory.getLogger(TagsDialog.class);

    /*package*/ final TagsDialogModel tagsModel;

    /**
     * Assigned in buildContent and focused when the window opens.
     */
    private JComboBox<Object> tagInput;

    /**
     * Started in buildContent and stopped in dispose.
     */
    private Lifecycle actionBinding;
    private final ColorHighlighter invalidHighlighter;

    @Inject
    public TagsDialog(Window owner,
            TagsDialogModel tagsModel)
    {
        super(owner, tagsModel.getTitle(),
                ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.RESIZABLE);

        this.tagsModel = tagsModel;

        setOkText(Resources.getText("TagsDialog.OK"));

        // OK is enabled only while the model's validity property holds.
        setButtonStates(new ButtonEnablement(tagsModel.validProperty(), null));

        // Only MediaItemId values are tested, so any other list value is never coloured.
        HighlightPredicate invalidPredicate = (Component renderer, ComponentAdapter adapter) -> {
            Object value = adapter.getValue();
            return value != null && value instanceof MediaItemId && !tagsModel.isValid((MediaItemId) value);
        };
        invalidHighlighter = new ColorHighlighter(
                invalidPredicate,
                null,
                ThemeConstants.ORANGE,
                null,
                ThemeConstants.ORANGE);
    }

    @Override
    protected void buildContent(Container window)
    {
        // In the row constraints, only row 1, the tag list, grows; the combo row and the button
        // row keep their preferred height.
        window.setLayout(new MigLayout(LayoutConstants.createLayout().fillY(),
                LayoutConstants.createRowsSpec(6),
                new AC().grow(0).index(1).grow(100).index(2).grow(0)));

        RemoveSelectedTagsAction removeAction = new RemoveSelectedTagsAction(this);

        // Ties the remove action's enablement to whether the model has a selection.
        actionBinding = Bindings2.actionBinding(removeAction, tagsModel.hasSelectionProperty());
        actionBinding.start();

        tagInput = new JComboBox<>(new SelectableListModel());
        ComboBoxSupport.setDefaultPlaceholder(tagInput);
        // Index -1 clears the selection so the placeholder shows.
        tagInput.setSelectedIndex(-1);
        tagInput.setMaximumRowCount(20);
        tagInput.setEditable(true);
        tagInput.setName("availableTags");

        // Tags are added only when the combo's editor is an EditableEditor; after each added tag,
        // the input is cleared for the next entry.
        if (tagInput.getEditor() instanceof EditableEditor)
        {
            ((EditableEditor) tagInput.getEditor()).addEditingListener(e -> {
                tagsModel.addTag(tagInput.getSelectedItem());
                tagInput.setSelectedIndex(-1);
            });
        }

        ComboBoxSupport.setPlaceholder(tagInput, Resources.getText("MetaData.TaggingUi.Labels.SelectOrCreate"));
        ComboBoxSupport.decorate(tagInput);
        Bindings2.comboItemsBinding(tagInput, tagsModel.availableTags());
        window.add(tagInput, "span, growx");

        JXList addedTags = new JXList(new ArrayListModel<MediaItemId>());
        addedTags.setName("addedTags");
        // Multiple selection lets the remove action delete several tags at once.
        addedTags.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        addedTags.setHighlighters(HighlighterFactory.createSimpleStriping(ThemeConstants.CHARCOAL), invalidHighlighter);
        Bindings2.listItemsBinding(addedTags, tagsModel.addedTags());
        // The list's selection is kept in step with the model's selectedTags.
        Bindings2.listItemsStrictBinding(addedTags, tagsModel.selectedTags());

        // Backspace, meta+Backspace and Delete all map to one action name, which is bound below to
        // the same remove action as the button.
        addedTags.getInputMap().put(KeyStroke.getKeyStroke("BACK_SPACE"), "removeSelected");
        addedTags.getInputMap().put(KeyStroke.getKeyStroke("meta BACK_SPACE"), "removeSelected");
        addedTags.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "removeSelected");
        addedTags.getActionMap().put("removeSelected", removeAction);

        window.add(new JScrollPane(addedTags), "newline, growx, growy, span");

        JButton removeSelectedButton = new JButton(removeAction);
        removeSelectedButton.setName("removeSelected");
        removeSelectedButton.setText(Resources.getText("TagsDialog.Buttons.RemoveSelected"));
        // The split cell puts both buttons on one new row, and the next add fills the same cell.
        window.add(removeSelectedButton, "newline, span, split");

        JButton removeAllButton = new JButton(Resources.getText("TagsDialog.Buttons.RemoveAll"));
        removeAllButton.setName("removeAll");
        // Remove-all has no enablement binding, so it stays clickable even when the list is empty.
        removeAllButton.addActionListener(e -> {
            tagsModel.removeAll();
        });
        window.add(removeAllButton);
    }

    @Override
    protected void onWindowOpened(WindowEvent e)
    {
        // Focus starts in the tag input so the user can type right away.
        tagInput.requestFocusInWindow();
    }

    @Override
    public void dispose()
    {
        // Releases the enablement binding created in buildContent when the dialog closes.
        actionBinding.stop();
        super.dispose();
    }

    /**
     * Builds the result from the model's current state on each call.
     */
    protected ApSetPair getTagsModel()
    {
        return tagsModel.createResult();
    }

    /**
     * This is the value the dialog returns as its result.
     */
    @Override
    protected ApSetPair resultValue()
    {
        return getTagsModel();
    }

}
