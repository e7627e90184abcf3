/*
 * Dialog for managing file-naming presets. An editable list shows the view model's sorted presets,
 * with highlights for unsaved presets and for disabled, locked ones. Delete and duplicate buttons
 * and key bindings act on the single selection, and a pattern field edits the selected preset's
 * pattern. The constructor builds the list model and highlighters. buildContent creates the
 * components and bindings, and refreshPatternState rewires the pattern field on every selection
 * change. Disposing ends any inline edit and then saves through the view model.
 */
package de.lanteno.mediatool.rename;

import com.google.common.base.Strings;

import de.lanteno.listeners.ListenerGroup;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.mediatool.Resources;
import de.lanteno.process.Platform;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.EditableList;
import de.lanteno.swing.EditorBinding;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.Lifecycle;
import de.lanteno.swing.PredicateListModel;
import de.lanteno.swing.SelectionAwareHighlighter;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.renderer.ListItemRenderer;

import java.awt.Container;
import java.awt.Window;

import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import javax.inject.Inject;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.IconHighlighter;

public class ManageFileNamingPresetsDialog extends ButtonDialog<Preset> {

    /**
     * Shared by the list's icon highlighter and the pattern label for presets whose getEnabled is
     * false.
     */
    public static final Icon LOCK_ICON = SwingResources.getIcon("lock",
            Size.X_SMALL, ThemeConstants.SILVER);

    @Inject
    public ManageFileNamingPresetsDialog(Window owner, PresetManager viewModel) {
        super(owner, Resources.getText("ManageFileNamingPresets.Title"), ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON,
                ButtonType.RESIZABLE);
        this.viewModel = viewModel;
        setButtonStates(viewModel.getDirtyTracker());
        // Callback for an inline rename. A null or empty edited name is ignored, so clearing the
        // text keeps the preset's old name.
        this.presetListModel = new PredicateListModel<>((preset, name) -> {
            String newName = name.toString();
            if (!Strings.isNullOrEmpty(newName)) {
                preset.setName(newName);
            }
        }, Preset::getEnabled);
        // Matches only Preset values the view model reports as dirty. Null or any other value is
        // never highlighted.
        HighlightPredicate dirtyTracker = (renderer, adapter) -> {
            Object value = adapter.getValue();
            if (value != null && value instanceof Preset) {
                return viewModel.isDirty((Preset) value);
            } else {
                return false;
            }
        };
        // SwingX argument order is predicate, background, foreground, selected background,
        // selected foreground. Dirty presets get orange text whether selected or not, and their
        // backgrounds stay unchanged.
        this.userPatternHighlighter = new ColorHighlighter(dirtyTracker,
                null, ThemeConstants.ORANGE, null, ThemeConstants.ORANGE);

        // Marks presets with getEnabled false. Both the lock icon and the dim gray text use this
        // predicate.
        HighlightPredicate sysItemPredicate = (renderer, adapter) -> {
            Object value = adapter.getValue();
            if (value != null && value instanceof Preset) {
                Preset p = (Preset) value;
                return !p.getEnabled();
            } else {
                return false;
            }
        };
        this.userIconHighlighter = new IconHighlighter(sysItemPredicate, LOCK_ICON);
        this.systemPatternHighlighter = new SelectionAwareHighlighter(sysItemPredicate,
                null, ThemeConstants.LIGHT_GRAY_DIM, null, ThemeConstants.LIGHT_GRAY_DIM);
        setName("manageFileNamingPresets");
        // The 640x400 minimum is DPI-scaled, so it grows on high-density screens.
        setMinimumSize(DpiScaler.scaleDimension(640, 400));
    }


    final PresetManager viewModel;
    private final PredicateListModel<Preset> presetListModel;
    private final IconHighlighter userIconHighlighter;
    private final ColorHighlighter systemPatternHighlighter;
    JXTextField patternField;
    /**
     * Binding between the pattern field and the selected preset's pattern. refreshPatternState
     * stops it before changing the field.
     */
    private Lifecycle patternBinding;
    /**
     * Group that receives the selection change listener added at the end of buildContent.
     */
    private ListenerGroup binding;


    private ColorHighlighter userPatternHighlighter;

    @Override
    protected void buildContent(Container content) {
        // Two columns: the list fills and grows, and the button column takes its preferred width.
        // The first row grows and fills from the top, and the total width is capped at 12 span
        // units.
        content.setLayout(new MigLayout("insets 0" + ",gap 0" +
                ",fill" +
                ",wrap" +
                ",wmax " + LayoutConstants.spanWidth(12),
                "[fill,grow][]",
                "[top,grow,fill][]"));

        Property<Preset> selection = viewModel.getSelection();

        EditableList<Preset> presets = new EditableList<>(presetListModel);
        presets.setName("presetList");
        presets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Highlighters are applied in array order, after the charcoal striping. The dim gray for
        // locked presets comes after the orange for dirty ones.
        presets.setHighlighters(
                new Highlighter[]{HighlighterFactory.createSimpleStriping(ThemeConstants.CHARCOAL),
                        userPatternHighlighter,
                        userIconHighlighter,
                        systemPatternHighlighter});
        presets.setCellRenderer(new ListItemRenderer());

        ActionMap actionMap = presets.getActionMap();
        actionMap.put(DELETE_ITEM_ACTION_KEY, new DeleteItemAction(this));
        actionMap.put(DUPLICATE_ITEM_ACTION_KEY, new DuplicateItemAction(this));
        InputMap inputMap = presets.getInputMap();
        // The literal "deleteItem" equals DELETE_ITEM_ACTION_KEY, so both Delete and
        // meta+Backspace reach DeleteItemAction.
        inputMap.put(KeyStroke.getKeyStroke("DELETE"), "deleteItem");
        inputMap.put(KeyStroke.getKeyStroke("meta BACK_SPACE"), "deleteItem");
        // Duplicate is Command+D on macOS and Ctrl+D elsewhere.
        if (Platform.isMac()) {
            inputMap.put(KeyStroke.getKeyStroke("meta D"), DUPLICATE_ITEM_ACTION_KEY);
        } else {
            inputMap.put(KeyStroke.getKeyStroke("control D"), DUPLICATE_ITEM_ACTION_KEY);
        }

        // The supplier wraps the current selection, or gives an empty DefaultSelection when
        // nothing is selected.
        presetListController = EditorBinding.forListSimple(presets,
                presetListModel,
                () -> selection.getValue() == null ? new DefaultSelection<>() :
                        new DefaultSelection<>(selection.getValue()),
                EditorBinding.selectAllText);
        presetListController.install();
        // List items follow the view model's sorted presets, and list selection is tied to the
        // view model's selection property.
        Bindings2.listItemsBinding(presets, viewModel.getSortedPresets());
        Bindings2.listSelectionBinding(presets, selection);

        JScrollPane scroller = new JScrollPane(presets);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        // When the platform does not supply its own scroll step, the vertical unit increment is
        // set to a DPI-scaled 3.
        if (!Platform.usesNativeScrollIncrement()) {
            scroller.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
        }
        content.add(scroller, "gap 0 0 2 2,hmin 160,wmin 300");
        JPanel buttons = new JPanel();
        buttons.setLayout(new MigLayout("insets 15" +
                ",gap 4" +
                ",wrap",
                "[fill]"));
        content.add(buttons, "spany 2");
        JButton deleteBtn = new JButton(Resources.getText("ManageFileNamingPresets.Preset.Delete"));
        deleteBtn.setName("deleteBtn");
        // Same steps as DeleteItemAction: end the inline edit, then delete. Enablement follows the
        // same canDelete value.
        deleteBtn.addActionListener(e -> {
            presetListController.stopEditing();
            viewModel.deleteSelected();
        });
        Bindings2.componentEnabledBinding(deleteBtn,
                viewModel.getCanDelete());
        buttons.add(deleteBtn);
        JButton dupeBtn = new JButton(Resources.getText("ManageFileNamingPresets.Preset.Duplicate"));
        dupeBtn.setName("duplicateBtn");
        // Same steps as DuplicateItemAction. Enablement follows the hasSelection value, like that
        // action's isEnabled.
        dupeBtn.addActionListener(e -> {
            presetListController.stopEditing();
            viewModel.duplicateSelected();
        });
        Bindings2.componentEnabledBinding(dupeBtn,
                viewModel.getHasSelection());
        buttons.add(dupeBtn);
        // A one-pixel line on the left separates the button column from the list.
        buttons.setBorder(BorderFactory.createMatteBorder(
                0,
                1,
                0,
                0,
                DarkLookAndFeel.darkBackground));
        JPanel patternPanel = new JPanel();
        patternPanel.setLayout(new MigLayout("insets 12 4 4 4" +
                ",gapx 5" +
                ",wrap",
                "[fill,grow][]"));
        content.add(patternPanel);
        patternLabel = UI.createFieldLabel(Resources.getText("ManageFileNamingPresets.Labels.Pattern"));
        patternLabel.setFont(ThemeConstants.FONT_LIGHT_ITALIC);
        patternPanel.add(patternLabel, "gapbefore 1, wrap");
        patternField = new JXTextField();
        patternField.setName("patternInput");
        patternPanel.add(patternField);
        variablesButton = new JButton(Resources.getText("SelectVariablesDialog.Title"));
        StyleClasses.addStyleClasses(variablesButton, StyleClass.NAKED);
        variablesButton.setName("variablesButton");
        patternPanel.add(variablesButton, "gapbefore 0, wrap");
        // The listener inserts the chosen variable at the caret in patternField.
        variablesButton.addActionListener(new VariablesButtonListener(this));

        // Runs once for the current selection, because the listener added next fires only on later
        // changes.
        refreshPatternState();
        binding = ListenerGroup.addChangeListener(binding, selection, (ChangeListener<Preset>)
                (observable, oldValue, newValue) -> refreshPatternState());
    }

    JButton variablesButton;

    /**
     * Ending the inline edit before save lets a pending rename reach the presets before they are
     * stored.
     */
    @Override
    public void dispose() {
        presetListController.stopEditing();
        viewModel.save();
        super.dispose();
    }

    EditorBinding<Preset> presetListController;

    /**
     * Puts the pattern controls in one of three states: no selection, an editable preset, or a
     * locked preset. The previous binding is stopped first so the field is no longer tied to the
     * previously selected preset.
     */
    private void refreshPatternState() {
        if (patternBinding != null) {
            patternBinding.stop();
        }
        Property<Preset> selection = viewModel.getSelection();
        if (selection.getValue() == null) {
            // No selection: clear and disable the field, the variables button and the label.
            patternBinding = null;
            patternField.setText("");
            patternField.setEnabled(false);
            variablesButton.setEnabled(false);
            patternLabel.setText("");
            patternLabel.setIcon(null);
        } else {
            // Editable preset: enable the controls, show the user label, and bind the field to the
            // preset's pattern property.
            if (selection.getValue().getEnabled()) {
                patternField.setEnabled(true);
                variablesButton.setEnabled(true);
                patternLabel.setText(Resources.getText("ManageFileNamingPresets.Labels.Pattern.User"));
                patternLabel.setIcon(null);
                StringProperty filePatternProperty = selection.getValue().getFilePatternProperty();
                patternBinding = Bindings2.textBinding(patternField, filePatternProperty);
            } else {
                // Locked preset: the text is copied once and not bound, and the controls are
                // disabled. The label shows the system text and the lock icon.
                patternField.setText(selection.getValue().getFilePattern());
                patternField.setEnabled(false);
                variablesButton.setEnabled(false);
                patternLabel.setText(Resources.getText("ManageFileNamingPresets.Labels.Pattern.System"));
                patternLabel.setIcon(LOCK_ICON);
            }
        }
    }

    public static final String DELETE_ITEM_ACTION_KEY = "deleteItem";
    public static final String DUPLICATE_ITEM_ACTION_KEY = "duplicateItem";
    private JLabel patternLabel;
}
