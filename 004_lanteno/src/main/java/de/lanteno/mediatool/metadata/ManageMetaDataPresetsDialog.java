/*
 * Resizable dialog for editing metadata presets, with a list of presets on the left and a form of
 * fields for the selected preset on the right. MetaDataPresetManager owns the presets, the
 * selection, validity and the add, duplicate and delete enablement, and the dialog only binds
 * Swing components to it. When the selection changes, refreshDetails rebinds every text field to
 * the newly selected preset's string properties, or hides the form when nothing is selected. The
 * three preset actions call back into this dialog's listBinding, so createContent must have run
 * before any of them fires. On close, any list edit is stopped and the manager is disposed.
 */
package de.lanteno.mediatool.metadata;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import de.lanteno.beans.ListenerRegistration;
import de.lanteno.core.util.Maybe;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.metadata.editor.PresetEditor;
import de.lanteno.os.OperatingSystem;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.DynamicPopupMenu;
import de.lanteno.swing.EditableList;
import de.lanteno.swing.EditableListModel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ListEditBinding;
import de.lanteno.swing.SegmentedButtonPanel;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.StyleHint;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonBarPosition;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.action.ActionMapBuilder;
import de.lanteno.ui.action.NamedAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.util.Set;

import javafx.beans.property.Property;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class ManageMetaDataPresetsDialog extends ButtonDialog<Void>
{

    /**
     * The single source for presets, the selected preset, OK validity, and whether deleting or
     * duplicating is allowed.
     */
    private final MetaDataPresetManager manager;

    /**
     * Supports in-place renaming in the list; the setter writes the edited text as the preset's
     * label.
     */
    private final EditableListModel<MetaDataPreset> presetList;
    private final NamedAction deleteAction;
    private final NamedAction addAction;
    private final NamedAction duplicateAction;
    /**
     * The selection listener's registration; it is null until createContent rebinds it.
     */
    private ListenerRegistration binding;
    /**
     * Colours presets that the manager reports as in use.
     */
    private ColorHighlighter inUseHighlighter;
    /**
     * This field is package-visible so the preset actions can call stopEditing; it stays null
     * until createContent runs.
     */
    ListEditBinding<MetaDataPreset> listBinding;
    private JPanel detailsPanel;
    private PresetEditor presetEditor;
    /**
     * Each entry pairs a label key, a text component and a getter for the preset property that
     * component edits.
     */
    private Set<MetaDataField> metaDataFields;

    @Inject
    public ManageMetaDataPresetsDialog(Window owner,
            MetaDataPresetManager manager)
    {
        super(owner, Resources.getText("ManageMetaDataPresetsDialog.Title"), ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON, ButtonType.RESIZABLE);

        this.manager = manager;
        // The OK (Save) button is only enabled while the manager's validity property holds.
        bindOkEnabled(manager.validProperty());

        // A null or empty name is ignored, so clearing a preset's name in place keeps its old
        // label instead of blanking it.
        presetList = new EditableListModel<>((MetaDataPreset preset, Object value) -> {
            String name = value.toString();
            if (!Strings.isNullOrEmpty(name))
                preset.setLabel(name);
        });

        // Only MetaDataPreset values are tested, so any other list value is never highlighted.
        HighlightPredicate predicate = (Component renderer, ComponentAdapter adapter) -> {
            Object value = adapter.getValue();
            return value != null && value instanceof MetaDataPreset && manager.isInUse((MetaDataPreset) value);
        };
        // In the SwingX argument order, the background stays unchanged and the foreground becomes
        // EMPHASIS, both selected and unselected.
        inUseHighlighter = new ColorHighlighter(predicate, null, ThemeConstants.EMPHASIS, null, ThemeConstants.EMPHASIS);

        deleteAction = new DeletePresetAction(this, Resources.getText("ManageMetaDataPresetsDialog.Actions.Delete"), manager);
        // Delete is enabled only while the manager's canDelete property is true; duplicate below
        // follows the same pattern.
        Bindings2.bindEnabled(deleteAction, manager.canDeleteProperty()).bind();

        duplicateAction = new DuplicatePresetAction(this, Resources.getText("ManageMetaDataPresetsDialog.Actions.Duplicate"), manager);
        Bindings2.bindEnabled(duplicateAction, manager.canDuplicateProperty()).bind();

        addAction = new AddPresetAction(this, Resources.getText("ManageMetaDataPresetsDialog.Actions.Add"), manager);
        JButton addButton = new JButton(addAction);
        addButton.setName("addBtn");
        // Add is styled as the first segment and delete as the last, so the three buttons render
        // as one segmented group.
        StyleClasses.addStyleClasses(addButton, StyleHint.BUTTON_SEGMENT, StyleHint.FIRST);

        JButton duplicateButton = new JButton(duplicateAction);
        duplicateButton.setName("duplicateBtn");
        StyleClasses.addStyleClasses(duplicateButton, StyleHint.BUTTON_SEGMENT);

        JButton deleteButton = new JButton(deleteAction);
        deleteButton.setName("deleteBtn");
        StyleClasses.addStyleClasses(deleteButton, StyleHint.BUTTON_SEGMENT, StyleHint.LAST);

        // The segmented group sits on the left of the dialog's button bar, apart from OK and
        // Cancel.
        addButtonBarComponent(new SegmentedButtonPanel(1, addButton, duplicateButton, deleteButton),
                ButtonBarPosition.LEFT);

        setName("manageMetaDataPresets");

        setOkButtonText(Resources.getText("Actions.Save"));
        // The minimum size is twelve layout columns wide and 660 pixels high, with the height
        // scaled for the display DPI.
        setMinimumSize(new Dimension(LayoutConstants.columnsWidth(12), DpiScaler.scale(660)));
    }

    @Override
    protected void createContent(Container window)
    {
        window.setLayout(new MigLayout(LayoutConstants.defaultLayoutConstraints(),
                LayoutConstants.columnConstraints(12)));

        // This one property drives the list selection, the edit binding's current item, and the
        // details refresh.
        Property<MetaDataPreset> selectedPreset = manager.selectedPresetProperty();

        EditableList<MetaDataPreset> list = new EditableList<>(presetList);
        list.setName("presetList");
        // Single selection matches the manager's selection property, which holds one preset.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setHighlighters(HighlighterFactory.createSimpleStriping(ThemeConstants.STRIPE), inUseHighlighter);
        // The renderer shows "Untitled" for presets whose label is empty.
        list.setCellRenderer(new PresetCellRenderer(this));

        // The popup is rebuilt each time it opens, and removeAll stops entries from piling up over
        // repeated openings.
        list.setComponentPopupMenu(new DynamicPopupMenu(list, (JPopupMenu parent, Point click) -> {
            parent.removeAll();
            parent.add(addAction);
            parent.add(duplicateAction);
            parent.add(deleteAction);
        }));

        // The same three action instances back the buttons, the popup and these action-map keys,
        // so they share enablement.
        ActionMapBuilder.forComponent(list)
                .put("Add", addAction)
                .put("Duplicate", duplicateAction)
                .put("Delete", deleteAction)
                .install();

        // The supplier reports the current selection to the edit binding, or an empty Maybe when
        // no preset is selected.
        listBinding = ListEditBinding.create(
                list,
                presetList,
                () -> selectedPreset.getValue() == null ? new Maybe<>() : new Maybe<>(selectedPreset.getValue()),
                ListEditBinding.DEFAULT_POLICY);
        listBinding.install();

        // Items and selection are bound to the manager after the edit binding is installed.
        Bindings2.bindListItems(list, manager.presets());
        Bindings2.bindListSelection(list, selectedPreset);

        JScrollPane presetListScrollPane = new JScrollPane(list);
        // On non-Mac systems, scrolling moves 3 scaled pixels per unit.
        if (!OperatingSystem.isMac())
            presetListScrollPane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
        // A 1-pixel matte border on the right side only separates the list from the details form.
        presetListScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, DarkLookAndFeel.SEPARATOR_COLOR));
        // The list takes 4 of the 12 layout columns, and the details panel takes the remaining 8.
        window.add(presetListScrollPane, "span 4, grow, push, gap 0 0 2 2, hmin 160");

        JTextArea descriptionField = new JTextArea(3, 20);
        descriptionField.setName("description");
        descriptionField.setLineWrap(true);
        descriptionField.setWrapStyleWord(true);

        // Guava's ImmutableSet keeps insertion order, which the form loop below relies on to place
        // the Name field first and start a new section at Title.
        metaDataFields = ImmutableSet.of(
                new MetaDataField("ManageMetaDataPresetsDialog.Labels.Name", new JTextField(), MetaDataPreset::nameProperty),
                new MetaDataField("DescriptiveMetaData.Title", new JTextField(), MetaDataPreset::titleProperty),
                new MetaDataField("DescriptiveMetaData.Description", descriptionField, MetaDataPreset::descriptionProperty),
                new MetaDataField("DescriptiveMetaData.Reel", new JTextField(), MetaDataPreset::reelProperty),
                new MetaDataField("DescriptiveMetaData.Scene", new JTextField(), MetaDataPreset::sceneProperty),
                new MetaDataField("DescriptiveMetaData.Shot", new JTextField(), MetaDataPreset::shotProperty),
                new MetaDataField("DescriptiveMetaData.Take", new JTextField(), MetaDataPreset::takeProperty),
                new MetaDataField("DescriptiveMetaData.Angle", new JTextField(), MetaDataPreset::angleProperty),
                new MetaDataField("DescriptiveMetaData.Camera", new JTextField(), MetaDataPreset::cameraProperty)
        );

        // The editor must be initialized before addTo places its components in the form below.
        presetEditor = new PresetEditor(null, manager.editorModel());
        presetEditor.initialize();

        detailsPanel = new JPanel();
        window.add(detailsPanel, "span 8, grow, push");
        FormBuilder formBuilder = FormBuilder.create()
                .panel((Container) detailsPanel)
                .dialogInsets(false)
                .layout(FormLayout.NARROW_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .resources(Resources.getBundle());
        formBuilder.section("ManageMetaDataPresetsDialog.Labels.MetadataPreset");
        for (MetaDataField metaDataField : metaDataFields)
        {

            // This inserts the second section header just before the Title field, so Name alone
            // forms the first section.
            if (metaDataField.labelKey.equals("DescriptiveMetaData.Title"))
            {
                formBuilder.section("ManageMetaDataPresetsDialog.Labels.PredefinedMetadata");
            }

            // The multi-line description uses the text-area form field, and every other field is a
            // single aligned row.
            if (metaDataField.component instanceof JTextArea)
            {
                formBuilder.textAreaField(
                        metaDataField.labelKey,
                        (JTextArea) metaDataField.component,
                        FieldAlignment.FULL);
            }
            else
            {
                formBuilder.alignedField(
                        metaDataField.labelKey,
                        metaDataField.component,
                        FieldAlignment.FULL);
            }

        }
        presetEditor.addTo(formBuilder);

        formBuilder.build();

        // The refresh runs once here so that the panel's visibility and bindings match the
        // selection that exists before the listener is added.
        refreshDetails();
        // The previous registration is passed in, and it is null on the first build.
        binding = ListenerRegistration.rebindChangeListener(
                binding,
                selectedPreset,
                (ov, oldValue, newValue) -> refreshDetails());
    }

    @Override
    protected void onClose()
    {
        // The edit is stopped before disposing the manager, so a pending in-place edit is finished
        // while the manager is still usable.
        this.listBinding.stopEditing();
        manager.dispose();
        super.onClose();
    }

    /**
     * With no selection, the form is hidden and the existing field bindings stay as they are.
     * Otherwise each field's old binding is released before a new one is made, so no component
     * stays tied to the previously selected preset.
     */
    private void refreshDetails()
    {
        MetaDataPreset preset = manager.selectedPresetProperty().getValue();
        if (preset == null)
        {
            detailsPanel.setVisible(false);
        }
        else
        {
            detailsPanel.setVisible(true);
            presetEditor.setPreset(preset);

            metaDataFields.forEach(metaDataField -> {
                if (metaDataField.getBinding() != null)
                {
                    metaDataField.getBinding().release();
                    metaDataField.setBinding(null);
                }
                metaDataField.setBinding(
                        Bindings2.bindText(
                                metaDataField.component,
                                metaDataField.valueFunction.apply(preset)));
            });

        }
    }

}
