/*
 * Resizable dialog for adding, copying, renaming, deleting and editing metadata presets, backed by
 * an injected PresetManager. On the left, an editable list has its items and selection bound to
 * the manager's presets and selected property. On the right, a details form has text fields that
 * are rebound to the selected preset whenever the selection changes. Add, duplicate and delete
 * appear as segmented buttons, a popup menu and a context menu, and all of them share the same
 * three action instances. Edits go straight to the preset objects; the manager's apply is called
 * when the user confirms with OK, and presets the manager reports as changed are drawn in orange.
 */
package de.lanteno.mediatool.export2;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import de.lanteno.listeners.ListenerGroup;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ui.metadata.TagEditor;
import de.lanteno.process.Platform;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ContextPopupMenu;
import de.lanteno.swing.EditableList;
import de.lanteno.swing.EditorBinding;
import de.lanteno.swing.FocusRaisePanel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.PredicateListModel;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.ui.action.ContextMenuBuilder;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class ManageMetaDataPresetsDialog extends ButtonDialog<Void> {

    private final PresetManager controller;
    private final PredicateListModel<MetaDataPreset> presetsModel;
    private final BaseAction deleteAction;
    private final BaseAction addAction;
    private final BaseAction duplicateAction;
    private ListenerGroup binding;
    private ColorHighlighter invalidHighlighter;
    /**
     * Package-visible so the preset actions can call stopEditing on it before they change the
     * presets.
     */
    EditorBinding<MetaDataPreset> listBinding;
    private JPanel detailsPanel;
    private TagEditor detailsEditor;
    /**
     * Field definitions for the details form. They are created in buildContent and rebound by
     * refreshDetails, and stay null until buildContent has run.
     */
    private Set<PresetField> fields;

    @Inject
    public ManageMetaDataPresetsDialog(Window window, PresetManager controller) {
        super(window, Resources.getString("ManageMetaDataPresetsDialog.Title"), ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.RESIZABLE);
        this.controller = controller;
        // The dialog's button states are driven by the manager's change tracker.
        setButtonStates(controller.getChangeTracker());

        // The first lambda writes an edited cell value back as the preset's name. Empty text is
        // ignored, so an empty edit keeps the old name. The second lambda accepts every preset, so
        // no entry is filtered out.
        presetsModel = new PredicateListModel<MetaDataPreset>((o, value) -> {
            String sValue = value.toString();
            if (!Strings.isNullOrEmpty(sValue)) {
                o.setName(sValue);
            }
        }, preset -> true);
        // A row is highlighted only when its value is a MetaDataPreset that the manager reports as
        // changed; null and other values never match.
        HighlightPredicate hp = (renderer, adapter) -> {
            Object value = adapter.getValue();
            return value != null && value instanceof MetaDataPreset && controller.isChanged((MetaDataPreset) value);
        };
        // Sets an orange foreground for both normal and selected rows and leaves both backgrounds
        // unchanged.
        invalidHighlighter = new ColorHighlighter(hp, null, ThemeConstants.ORANGE, null, ThemeConstants.ORANGE);
        deleteAction = new DeletePresetAction(this, Resources.getString("ManageMetaDataPresetsDialog.Actions.Delete"), controller);
        // Delete and duplicate get their enabled state from the manager's selection bindings,
        // while add has no binding.
        Bindings2.actionBinding(deleteAction, controller.hasSelectionValue()).start();
        duplicateAction = new DuplicatePresetAction(this, Resources.getString("ManageMetaDataPresetsDialog.Actions.Duplicate"), controller);
        Bindings2.actionBinding(duplicateAction, controller.hasSelectionBinding()).start();
        addAction = new AddPresetAction(this, Resources.getString("ManageMetaDataPresetsDialog.Actions.Add"), controller);
        
        JButton addPresetBtn = new JButton(addAction);
        addPresetBtn.setName("addBtn");
        // The FIRST and LAST style classes mark the outer ends of one segmented group, in add,
        // duplicate, delete order.
        StyleClasses.addStyleClasses(addPresetBtn, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);
        JButton duplicatePresetBtn = new JButton(duplicateAction);
        duplicatePresetBtn.setName("duplicateBtn");
        StyleClasses.addStyleClasses(duplicatePresetBtn, StyleClass.BUTTON_SEGMENT);
        JButton removePresetBtn = new JButton(deleteAction);
        removePresetBtn.setName("deleteBtn");
        StyleClasses.addStyleClasses(removePresetBtn, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        // The three buttons go on the left of the dialog's button bar.
        addComponent(
                new FocusRaisePanel(1,
                        addPresetBtn,
                        duplicatePresetBtn,
                        removePresetBtn), ButtonPosition.LEFT);

        setName("manageMetaDataPresets");
        setOkText(Resources.getString("Actions.Save"));

        // The minimum size is twelve layout columns wide and 660 pixels high, scaled for screen
        // DPI.
        setMinimumSize(new Dimension(LayoutConstants.spanWidthWithPadding(12), DpiScaler.scale(660)));
    }

    @Override
    protected void buildContent(Container content) {
        content.setLayout(new MigLayout(
                LayoutConstants.createLayout(),
                LayoutConstants.createRowsSpec(12)));

        // This one selected-preset property drives the list selection, the editor binding's
        // selection supplier and the details refresh, which keeps all three in step.
        Property property = controller.selectedProperty();

        EditableList<MetaDataPreset> tableList = new EditableList<>(presetsModel);
        tableList.setName("presetList");
        tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableList.setHighlighters(
                HighlighterFactory.createSimpleStriping(ThemeConstants.CHARCOAL),
                invalidHighlighter);
        tableList.setCellRenderer(new PresetListCellRenderer(this));
        // Each time the popup is requested, its menu is cleared and refilled with the three shared
        // actions.
        tableList.setComponentPopupMenu(new ContextPopupMenu(tableList, (menu, p) -> {
            menu.removeAll();
            menu.add(addAction);
            menu.add(duplicateAction);
            menu.add(deleteAction);
        }));
        ContextMenuBuilder.forComponent(tableList)
                .add("Add", addAction)
                .add("Duplicate", duplicateAction)
                .add("Delete", deleteAction)
                .install();

        // The supplier gives the editor binding the currently selected preset, or an empty
        // selection when the property is null.
        listBinding = EditorBinding.forListSimple(tableList, presetsModel, 
            () -> {
                return property.getValue() == null ? new DefaultSelection<>() : new DefaultSelection<>((MetaDataPreset) property.getValue()); 
            },
            EditorBinding.selectAllText);
        listBinding.install();
        Bindings2.listItemsBinding(tableList, controller.getPresets());
        Bindings2.listSelectionBinding(tableList, property);

        JScrollPane tableScrollPane = new JScrollPane(tableList);
        // On Mac the scroll increment keeps its default. Elsewhere one wheel unit moves three
        // DPI-scaled pixels.
        if (!Platform.isMac()) {
            tableScrollPane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
        }
        tableScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, DarkLookAndFeel.darkBackground));
        // The list takes four of the twelve layout columns and leaves the other eight to the
        // details panel.
        content.add(tableScrollPane, "span 4, grow, push, gap 0 0 2 2, hmin 160");

        JTextArea descriptionField = new JTextArea(3, 20);
        descriptionField.setName("description");
        descriptionField.setLineWrap(true);
        descriptionField.setWrapStyleWord(true);
        // Each entry pairs a resource label key, its text component and the preset property it
        // binds to. ImmutableSet keeps insertion order, and the form loop below relies on that
        // order to place the section header.
        fields = ImmutableSet.of(
                new PresetField("ManageMetaDataPresetsDialog.Labels.Name", new JTextField(), MetaDataPreset::nameProperty),
                new PresetField("DescriptiveMetaData.Title", new JTextField(), MetaDataPreset::descriptionProperty),
                new PresetField("DescriptiveMetaData.Description", descriptionField, MetaDataPreset::sourceProperty),
                new PresetField("DescriptiveMetaData.Reel", new JTextField(), MetaDataPreset::copyrightProperty),
                new PresetField("DescriptiveMetaData.Scene", new JTextField(), MetaDataPreset::notesProperty),
                new PresetField("DescriptiveMetaData.Shot", new JTextField(), MetaDataPreset::keywordsProperty),
                new PresetField("DescriptiveMetaData.Take", new JTextField(), MetaDataPreset::formatProperty),
                new PresetField("DescriptiveMetaData.Angle", new JTextField(), MetaDataPreset::titleProperty),
                new PresetField("DescriptiveMetaData.Camera", new JTextField(), MetaDataPreset::creatorProperty));
        // The tag editor starts with no target on the manager's store, and refreshDetails sets its
        // target later.
        detailsEditor = new TagEditor(null, controller.getStore());
        detailsEditor.buildUi();
        detailsPanel = new JPanel();
        content.add(detailsPanel, "span 8, grow, push");

        FormBuilder form = FormBuilder.create()
                .into((Container) detailsPanel).withTitles(false).withStyle(LayoutStyle.NARROW_2_COLUMN_LAYOUT_WITH_SHORT_LABELS).withTexts(Resources.getFactory());
        form.addSection("ManageMetaDataPresetsDialog.Labels.MetadataPreset");
        // Fields are added in set order. A JTextArea gets a multi-line row and every other
        // component gets a single-line row, both at full width.
        for (PresetField field : fields) {
            // the predefined metadata section starts with the title field
            if (field.label.equals("DescriptiveMetaData.Title")) {
                form.addSection("ManageMetaDataPresetsDialog.Labels.PredefinedMetadata");
            }
            if (field.component instanceof JTextArea) {
                form.addTextAreaRow(field.label, (JTextArea) field.component, WidthSize.FULL);
            } else {
                form.addTextRow(field.label, field.component, WidthSize.FULL);
            }
        }
        // The tag editor adds its own rows after the preset fields, before the form is built.
        detailsEditor.registerWithLayout(form);
        form.build();

        // Fills the details form for the current selection once, and the listener below repeats
        // this on every selection change.
        refreshDetails();
        binding = ListenerGroup.addChangeListener(binding,
                property,
                (ChangeListener<MetaDataPreset>) (observable, oldValue, newValue) -> {
                    refreshDetails();
                });
    }

    @Override
    protected void onOk() {
        // List editing is stopped before the manager applies the changes, and only then does the
        // base class finish the OK handling.
        listBinding.stopEditing();
        controller.apply();
        super.onOk();
    }
    
    /**
     * With no selection, the details panel is hidden. Otherwise the tag editor is retargeted, and
     * each field's old binding is disposed before a new text binding to the selected preset's
     * property is made, so no field stays bound to an earlier preset.
     */
    private void refreshDetails() {
        MetaDataPreset preset = controller.selectedProperty().getValue();
        if (preset == null) {
            detailsPanel.setVisible(false);
        } else {
            detailsPanel.setVisible(true);
            detailsEditor.setTarget(preset);
            fields.forEach(f -> {
                if (f.getBinding() != null) {
                    f.getBinding().dispose();
                    f.setBinding(null);
                }
                f.setBinding(Bindings2.textBinding(f.component, f.propertyAccessor.apply(preset)));
            });
        }
    }

}
