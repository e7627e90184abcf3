/*
 * Dialog for managing file naming presets. It has a single-selection preset table, delete and
 * duplicate buttons in a right-hand column, and a pattern editor under the table. Table and
 * buttons act on the PresetManager model, which holds the selection, the sorted presets and change
 * state. Highlighters mark changed presets in orange and system presets with a lock icon and gray.
 * Each selection change runs defaultFlags, which makes the pattern field bound and editable for
 * user presets, read-only text for system presets, and cleared and disabled when nothing is
 * selected. OK cancels any table edit, saves the model, then defers to the base dialog.
 */
package de.lanteno.mediatool.naming;

import com.google.common.base.Strings;

import de.lanteno.listeners.ListenerGroup;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.ListSelection;
import de.lanteno.swing.BindingCallback;
import de.lanteno.swing.BindingLog;
import de.lanteno.swing.ConsumerListModel;
import de.lanteno.swing.ConsumerTable;
import de.lanteno.swing.EditBinding;
import de.lanteno.swing.Size;
import de.lanteno.swing.SelectionHighlighter;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dimension;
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
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.IconHighlighter;

public class PresetManagerDialog extends BaseDialog<NamingPreset> {
  /**
   * One icon shared by the table's lock highlighter and by the pattern label for system presets.
   */
  public static final Icon LOCK_ICON =
      SwingResources.getIcon("lock", Size.X_SMALL, ThemeConstants.SILVER);

  final PresetManager model;

  private final ConsumerListModel<NamingPreset> presetListModel;

  /**
   * Package-visible so VariablesButtonListener and CaretRestoreListener can change its text and
   * caret.
   */
  JXTextField patternField;
  /**
   * Binding of patternField to the selected user preset's pattern, or null. defaultFlags
   * deactivates it before each change of selection, so the field no longer edits the previous
   * preset.
   */
  private BindingCallback patternBinding;
  /**
   * Holds the selection listener added at the end of layoutContent.
   */
  private ListenerGroup presetBinding;
  private ColorHighlighter matchHighlighter;
  private final IconHighlighter lockIconHighlighter;
  private final ColorHighlighter systemPresetHighlighter;

  /**
   * Edit binding over the preset table. Its open edit is cancelled before delete, duplicate and
   * save.
   */
  EditBinding<NamingPreset> presetTable;
  private JButton variablesButton;
  private JLabel patternLabel;

  @Inject
  public PresetManagerDialog(Window window, PresetManager model) {
    super(window, Resources.getString("ManageFileNamingPresets.Title"), DialogOption.OK_BUTTON,
        DialogOption.CANCEL_BUTTON, DialogOption.RESIZABLE);
    this.model = model;
    setEnablement(model.getChangeTracker());

    // Rename callback for table edits. A null or empty entry keeps the old name, so a preset
    // cannot be renamed to blank.
    presetListModel = new ConsumerListModel<>((item, input) -> {
      String newName = input.toString();
      if (!Strings.isNullOrEmpty(newName)) {
        item.setName(newName);
      }
    }, NamingPreset::isUserDefined);
    // Highlights presets that the model reports as changed. Null cells and cells of other types
    // are never highlighted.
    final HighlightPredicate modifiedPredicate = (renderer, adapter) -> {
      Object value = adapter.getValue();
      if (value == null || !(value instanceof NamingPreset)) {
        return false;
      }
      return model.isChanged((NamingPreset) value);
    };
    // The orange colour is the second and fourth arguments, the foreground for normal and for
    // selected cells; backgrounds are left null.
    matchHighlighter = new ColorHighlighter(modifiedPredicate, null, ThemeConstants.ORANGE, null,
        ThemeConstants.ORANGE);
    // A system preset is one that is not user-defined. It gets the lock icon and a dimmed gray.
    final HighlightPredicate isSystemPredicate = (renderer, adapter) -> {
      Object value = adapter.getValue();
      if (value == null || !(value instanceof NamingPreset)) {
        return false;
      }
      return ! ((NamingPreset) value).isUserDefined();
    };
    lockIconHighlighter = new IconHighlighter(isSystemPredicate, LOCK_ICON);
    systemPresetHighlighter =
        new SelectionHighlighter(isSystemPredicate, null, ThemeConstants.LIGHT_GRAY_DIM, null, ThemeConstants.LIGHT_GRAY_DIM);
    setName("manageFileNamingPresets");
    setMinimumSize(new Dimension(640, 400));
  }

  /** {@inheritDoc} */
  @Override
  protected void layoutContent(Container content) {
    // Two columns, the growing table column and the button column. With auto-wrap, the table fills
    // the growing first row, the button panel spans both rows on the right, and the pattern panel
    // lands under the table.
    content.setLayout(new MigLayout("insets 0,gap 0,fill,wrap", "[fill,grow][]", "[top,grow,fill][]"));

    Property<NamingPreset> selectedItemProperty = model.getSelected();

    ConsumerTable<NamingPreset> libraryView = new ConsumerTable<NamingPreset>(presetListModel);
    libraryView.setName("presetList");
    libraryView.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    // Highlighters apply in array order: striping first, then the changed-orange, lock icon and
    // system gray.
    libraryView.setHighlighters(new Highlighter[] {
        HighlighterFactory.createSimpleStriping(Theme.STRIPE_COLOR), matchHighlighter,
        lockIconHighlighter, systemPresetHighlighter});

    // The Delete key and meta D run the same model calls as the buttons below. The actions'
    // isEnabled reads the same model flags that the buttons are bound to.
    ActionMap actions = libraryView.getActionMap();
    actions.put("deleteItem", new DeleteItemAction(this));
    actions.put("duplicateItem", new DuplicateItemAction(this));
    InputMap inputMap = libraryView.getInputMap();
    inputMap.put(KeyStroke.getKeyStroke("DELETE"), "deleteItem");
    inputMap.put(KeyStroke.getKeyStroke("meta D"), "duplicateItem");

    // Maps the model's selected preset to a one-item ListSelection, or to an empty one when
    // nothing is selected.
    presetTable = EditBinding.create(libraryView, presetListModel,
        () -> {
          return selectedItemProperty.getValue() == null ? new ListSelection<>() : new ListSelection<>(selectedItemProperty.getValue());
        }, EditBinding.selectAllConsumer);

    presetTable.activate();
    BindingLog.bind(libraryView, model.getSortedPresets());
    BindingLog.bind(libraryView, selectedItemProperty);

    JScrollPane libraryScroller = new JScrollPane(libraryView);
    libraryScroller.setBorder(BorderFactory.createEmptyBorder());
    libraryScroller.getVerticalScrollBar().setUnitIncrement(3);
    content.add(libraryScroller, "gap 0 0 2 2,hmin 160,wmin 300");

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new MigLayout("insets 15,gap 4,wrap", "[fill]"));
    content.add(buttonPanel, "spany 2");

    JButton deletButton =
        new JButton(Resources.getString("ManageFileNamingPresets.Preset.Delete"));
    deletButton.setName("deleteBtn");
    // Same order as DeleteItemAction: cancel the open edit, then delete. The button's enabled
    // state is bound to canDelete.
    deletButton.addActionListener(event -> {
      presetTable.cancel();
      model.deleteSelected();
    });
    BindingLog.bind(deletButton, model.getCanDelete());
    buttonPanel.add(deletButton);

    JButton duplicateBtn = new JButton(Resources.getString("ManageFileNamingPresets.Preset.Duplicate"));
    duplicateBtn.setName("duplicateBtn");
    // Same order as DuplicateItemAction. The button is enabled only while there is a selection.
    duplicateBtn.addActionListener((e) -> {
      presetTable.cancel();
      model.duplicateSelected();
    });
    BindingLog.bind(duplicateBtn, model.getHasSelection());
    buttonPanel.add(duplicateBtn);
    buttonPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, DarkLookAndFeel.darkBorderColor));

    JPanel patternPanel = new JPanel();
    patternPanel.setLayout(new MigLayout("insets 12 4 4 4,gapx 5,wrap", "[fill,grow][]"));
    content.add(patternPanel);

    patternLabel = UI.createFieldLabel(Resources.getString("ManageFileNamingPresets.Labels.Pattern"));
    patternLabel.setFont(ThemeConstants.FONT_LIGHT_ITALIC);
    patternPanel.add(patternLabel, "gapbefore 1, wrap");
    patternField = new JXTextField();
    patternField.setName("patternInput");
    patternPanel.add(patternField);

    variablesButton =
        new JButton(Resources.getString("SelectVariablesDialog.Title"));
    StyleClasses.addStyleClasses(variablesButton, StyleClass.NAKED);
    variablesButton.setName("variablesButton");
    patternPanel.add(variablesButton, "gapbefore 0, wrap");

    Window window = SwingUtilities.getWindowAncestor(this);
    variablesButton
        .addActionListener(new VariablesButtonListener(this, window));

    // Sets the pattern area for whatever is selected when layout runs. The listener below repeats
    // this on every selection change.
    defaultFlags();

    presetBinding = ListenerGroup.addChangeListener(presetBinding, selectedItemProperty,
        (ChangeListener<NamingPreset>) (value, oldValue, newValue) -> defaultFlags());
  }

  @Override
  protected void onOk() {
    // The open table edit is cancelled before the model saves, the same order used before delete
    // and duplicate.
    presetTable.cancel();
    model.save();
    super.onOk();
  }

  private void defaultFlags() {

    // Deactivated first, so clearing or rebinding the field does not write into the previously
    // selected preset.
    if (patternBinding != null) {
      patternBinding.deactivate();
    }

    Property<NamingPreset> selectedItemProperty = model.getSelected();

    // Nothing selected: patternBinding is reset to null, so the next call has nothing to
    // deactivate.
    if (selectedItemProperty.getValue() == null) {
      patternBinding = null;
      patternField.setText("");
      patternField.setEnabled(false);
      variablesButton.setEnabled(false);
      patternLabel.setText("");
      patternLabel.setIcon(null);
    } else if (selectedItemProperty.getValue().isUserDefined()) {
      patternField.setEnabled(true);
      variablesButton.setEnabled(true);
      patternLabel.setText(Resources.getString("ManageFileNamingPresets.Labels.Pattern.User"));
      patternLabel.setIcon(null);
      StringProperty modelPattern = selectedItemProperty.getValue().fileNamePatternProperty();
      patternBinding = BindingLog.bind(patternField, modelPattern);
    } else {
      patternField.setText(selectedItemProperty.getValue().getFileNamePattern());
      patternField.setEnabled(false);
      variablesButton.setEnabled(false);
      patternLabel.setText(Resources.getString("ManageFileNamingPresets.Labels.Pattern.System"));
      patternLabel.setIcon(LOCK_ICON);
    }
  }
}
