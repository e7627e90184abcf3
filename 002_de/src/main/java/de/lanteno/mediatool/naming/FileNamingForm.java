/*
 * Builds a Swing form for a NamingPreviewPresenter that edits a naming preset and shows how files
 * will be renamed. run() creates every component. It binds the directory, replace and variable
 * fields to the preset's properties and the example label to the presenter's output name, then
 * registers two listeners: one on the presenter's busy flag and one on the preset's variable list.
 * Busy changes go to updateProblemStatus. While the presenter is busy, that method defers to a
 * debounced refreshStatus that shows an updating message. Otherwise it summarises the errors and
 * warnings of the preview items. Structural changes to the variable list rebuild the variable
 * fields and repack the window.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.base.ThrowingRunnable;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.mediatool.variables.VariableWithValue;
import de.lanteno.swing.BindingLog;
import de.lanteno.swing.DebouncedRunner;
import de.lanteno.swing.Size;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.builder.ResultFactory;
import de.lanteno.swing.autocomplete.IntTextField;
import de.lanteno.swing.plaf.dark.Colors;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;

import javax.inject.Inject;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.DimConstraint;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;

public class FileNamingForm extends JPanel implements ThrowingRunnable, ListChangeListener<VariableWithValue> {

    public static final Insets NO_INSETS = new Insets(0, 0, 0, 0);

    /**
     * Both icons are created once and shared by every form: the same triangle glyph, red for
     * errors and orange for warnings.
     */
    public static final Icon ERROR_ICON = SwingResources.getIcon("exclamation-triangle", Size.SMALL, ThemeConstants.RED); //NOI18N
    public static final Icon WARNING_ICON = SwingResources.getIcon("exclamation-triangle", Size.SMALL, ThemeConstants.ORANGE); //NOI18N

    @Inject
    private PresetPickerModelFactory presetFactory;

    @Inject
    private ExportModelFactory previewModelFactory;

    @Inject
    private ResultFactory dialogFactory;

    @Inject
    private NamingPreviewPresenter fileNamingModel;
    
    /**
     * Starts as null. Each ListenerGroup add call receives the current group and returns the group
     * to keep, so both model listeners end up held here.
     */
    private ListenerGroup modelBinding = null;      
    private JXTextField directoryField;
    private JButton selectDirectoryButton;
    private JPanel mainOptionsPanel;
    private JLabel statusLabel;
    private JButton showPreviewButton;
    private JButton showOptionsButton;
    /**
     * Created on the first click of the preview button and reused afterwards, so later clicks only
     * show the same window again.
     */
    private BaseDialog previewDialog;
    /**
     * Every trigger while the presenter is busy goes through this runner, which calls
     * refreshStatus with 800 as its delay instead of updating the label on each change.
     */
    private DebouncedRunner refreshThrottle = new DebouncedRunner(this::refreshStatus, 800);
    private JPanel advancedOptionsPanel;
    private JPanel replaceOptionsPanel;

    /**
     * Must be called after injection, because it reads fileNamingModel, presetFactory and the
     * other injected fields straight away. It builds the rows from top to bottom and attaches the
     * listeners last.
     */
    @Override
    public void run() {
        setName("fileNamingForm");  //NOI18N
        setLayout(new MigLayout(
                LayoutConstants.layoutWithInsets(false),
                LayoutConstants.createRowConstraints(12)));

        // directory       
        JLabel directoryLabel = UI.createFieldLabel(
                Resources.getString("FileNamingForm.Labels.Directory")); //NOI18N

        directoryField = new JXTextField(
                Resources.getString("FileNamingForm.TextFields.Directory.DefaultText")); //NOI18N
        directoryField.setName("baseDirInput"); //NOI18N

        selectDirectoryButton = new JButton(Resources.getString("FileNamingForm.Buttons.Directory.SelectDirectory")); //NOI18N
        selectDirectoryButton.addActionListener(this::onSelectDirectory);  
        
        BindingLog.bind(directoryField, fileNamingModel.getNamingPreset().directoryProperty());
        
        // The first row fills the grid: label span 2, field span 8 and button span 2 add up to the
        // 12 passed to the layout above, and the button's wrap ends the row.
        add(directoryLabel, UI.rightAlignConstraints().span(2));
        add(directoryField, "growx, span 8"); //NOI18N
        add(selectDirectoryButton, new CC().span(2).wrap()); //NOI18N

        // preset picker
        JLabel pattern = UI.createFieldLabel(
                Resources.getString("FileNamingForm.Labels.FileNamePattern")); //NOI18N      
       
        // The picker gets the preset's description as its contexts and the presenter's selected
        // preset, so choosing a preset there works on the same state this form shows.
        JComponent presetSelector = presetFactory.createPresetPickerModel()
                .setContexts(fileNamingModel.getNamingPreset().getDescription())
                .setSelectedPreset(fileNamingModel.getSelectedPreset())
                .build();
        
        presetSelector.setName("presetSelector"); //NOI18N
        
        add(pattern, UI.rightAlignConstraints().span(2));
        // The label spans 2 and the picker 5, and the options button's bare "span" takes whatever
        // remains of the row.
        add(presetSelector, "growx, span 5"); //NOI18N
        showOptionsButton = new JButton(Resources.getString("FileNamingForm.Labels.ShowOptions"));
        StyleClasses.addStyleClasses(showOptionsButton, StyleClass.NAKED);
        showOptionsButton.setName("showOptions");
        add(showOptionsButton, "span");

        // editable variables
        mainOptionsPanel = new JPanel();
        mainOptionsPanel.setLayout(new MigLayout(
                LayoutConstants.layoutWithInsets(false),
                LayoutConstants.createRowConstraints(10)));        
        // The main panel holds the non-persistent variable fields that rebuildVariableFields adds.
        // It is hidden again when there are none.
        add(mainOptionsPanel, "newline, grow 0, span 10");
        advancedOptionsPanel = new JPanel();
        advancedOptionsPanel.setLayout(new MigLayout(
                LayoutConstants.layoutWithInsets(false),
                LayoutConstants.createRowConstraints(10)));
        // Starts hidden. toggleOptions flips it and relabels showOptionsButton.
        advancedOptionsPanel.setVisible(false);
        add(advancedOptionsPanel, "newline, grow 0, span 10");
        
        // replace original
        replaceOptionsPanel = new JPanel();  
        // The shared constraints are changed for this panel only: the entry at index 5 is replaced
        // by a default DimConstraint, so that grid slot loses the sizing the shared factory gave
        // it.
        AC rowConstraints = LayoutConstants.createRowConstraints(10);
        DimConstraint[] rows = rowConstraints.getConstaints();
        rows[5] = new DimConstraint();
        rowConstraints.setConstaints(rows);
        
        replaceOptionsPanel.setLayout(new MigLayout(
                LayoutConstants.layoutWithInsets(false),
                rowConstraints ));
        // This first add is undone by rebuildVariableFields (called near the end of run), which
        // clears advancedOptionsPanel and appends the panel again after the persistent variable
        // fields.
        advancedOptionsPanel.add(replaceOptionsPanel, "grow 0, span 10");
              
        JLabel replaceOrigLabel = UI.createFieldLabel(
                Resources.getString("FileNamingForm.Labels.ReplaceOrig")); //NOI18N
     
        JXTextField replaceOrigInput = new JXTextField();
        replaceOrigInput.setName("replaceOrigInput");
        BindingLog.bind(replaceOrigInput, fileNamingModel.getNamingPreset().replaceOriginalProperty());
        
        replaceOptionsPanel.add(replaceOrigLabel, UI.rightAlignConstraints().span(2));
        replaceOptionsPanel.add(replaceOrigInput, "growx, span 3"); //NOI18N       
       
        JLabel replaceWithLabel = UI.createFieldLabel(
                Resources.getString("FileNamingForm.Labels.ReplaceWith")); //NOI18N
        
        JXTextField replaceWithInput = new JXTextField();
        replaceWithInput.setName("replaceWithInput");
        BindingLog.bind(replaceWithInput, fileNamingModel.getNamingPreset().replaceWithProperty()); 
        
        replaceOptionsPanel.add(replaceWithLabel, UI.rightAlignConstraints());
        replaceOptionsPanel.add(replaceWithInput, "growx, span 3");        

        // preview        
        JLabel previewLabel = UI.createFieldLabel(
                Resources.getString("FileNamingForm.Labels.FileNameExample")); //NOI18N        
        JLabel filenamePreview = new JLabel();
        filenamePreview.setForeground(Colors.PREVIEW_TEXT);
        filenamePreview.setName("filenamePreview"); //NOI18N

        // The maximum width is the total size of 8 columns, matching the "span 8" the label gets
        // below, so a long example name is held to that width.
        filenamePreview.setMaximumSize(new Dimension(
                LayoutConstants.totalSize(8),
                Integer.MAX_VALUE));

        add(previewLabel, UI.rightAlignConstraints().span(2).newline());
        // "wrap 0" ends the row with no gap, so the status row follows directly under the example
        // name.
        add(filenamePreview, "gaptop 6, span 8, wrap 0"); //NOI18N        
        BindingLog.bind(filenamePreview, fileNamingModel.getOutputName());

        // status
        statusLabel = new JLabel();
        statusLabel.setIconTextGap(6);
        statusLabel.setName("message"); //NOI18N
        // Starts hidden with the updating text. It first becomes visible when refreshStatus or
        // updateProblemStatus runs.
        statusLabel.setText(Resources.formatText("FileNamingPreview.Status.Updating")); //NOI18N
        statusLabel.setVisible(false);
        // "skip 2" leaves the label columns empty so the status lines up under the fields. "split"
        // puts showPreviewButton into the same cell.
        add(statusLabel, "skip 2,span 8,split"); //NOI18N
        
        showPreviewButton = new JButton(Resources.getString("FileNamingForm.Labels.ShowPreview")); 
        StyleClasses.addStyleClasses(showPreviewButton, StyleClass.NAKED);   
        showPreviewButton.setName("showDetails"); //NOI18N
        add(showPreviewButton, "gapleft 10"); //NOI18N
      
        // add listeners
        if ((Boolean) fileNamingModel.isBusy().getValue()) {
            updateProblemStatus();
        }
        
        modelBinding = ListenerGroup.addChangeListener(modelBinding, 
                fileNamingModel.isBusy(), 
                (value, oldValue, newValue) -> updateProblemStatus());
        
        // The fields are built once before the list listener is attached. Later additions,
        // removals or reorderings reach onChanged, which rebuilds them.
        rebuildVariableFields();
        modelBinding = ListenerGroup.addListChangeListener(
                modelBinding,
                fileNamingModel.getNamingPreset().getVariables(), 
                this);  
       
        showPreviewButton.addActionListener(l -> showPreviewDialog());
        showOptionsButton.addActionListener(l -> toggleOptions());
    }

    /**
     * The export model gets the presenter's preview items, its busy flag and the preset's file
     * name pattern property, so the dialog shows the same state as this form. The dialog is
     * modeless, so the form stays usable while it is open.
     */
    private void showPreviewDialog() {
        if (previewDialog == null) {
            ExportModel model = previewModelFactory.createExportModel()
                    .setInputFiles(fileNamingModel.getPreviewItems())
                    .setRunning(fileNamingModel.isBusy())
                    .setOption(fileNamingModel.getNamingPreset().fileNamePatternProperty());
            previewDialog = dialogFactory.createResult()
                    .setWindow(SwingUtilities.getWindowAncestor(this))
                    .setTitle(Resources.getString("FileNamingPreview.Title"))
                    .setModel(model::build)
                    .setSize(new Dimension(640, 300))
                    .setModality(Dialog.ModalityType.MODELESS)
                    .addButton(DialogOption.OK_BUTTON)
                    .addButton(DialogOption.RESIZABLE)
                    .setOkText(Resources.getString("FileNamingPreview.Close"))
                    .build();
        }
        previewDialog.setVisible(true);
    }
    
    /**
     * Runs after the debounce delay, when the busy state may already have changed. It therefore
     * checks again and only shows the grey updating message if the presenter is still busy. When
     * idle it does nothing, because the busy listener has already called updateProblemStatus.
     */
    private void refreshStatus() {
        if (fileNamingModel != null && fileNamingModel.isBusy() != null
                && (Boolean) fileNamingModel.isBusy().getValue()) {
            statusLabel.setForeground(ThemeConstants.LIGHT_GRAY_HALF);
            statusLabel.setIcon(null);
            statusLabel.setText(Resources.formatText("FileNamingPreview.Status.Updating"));
            statusLabel.setVisible(true);
            showPreviewButton.setText(Resources.getString("FileNamingForm.Labels.ShowPreview"));
        }
    }

    /**
     * Cases are checked in order: busy, then neither errors nor warnings, then both, then errors
     * only, then warnings only. Items whose result is null count as neither. For example, 3 errors
     * of one kind show the formatted ErrorCount text for 3 followed by ": " and that kind's
     * description. 3 errors of two kinds show only the count. A single error shows only the
     * description.
     */
    private void updateProblemStatus() {
        if ((Boolean) fileNamingModel.isBusy().getValue()) {
            refreshThrottle.trigger();
            return;
        }
        List<FileNamingResult> errors = fileNamingModel.getPreviewItems().stream()
                .filter(i -> i.getResult() != null)
                .filter(i -> i.getResult().getSeverity() == IssueSeverity.ERROR)
                .collect(Collectors.toList());

        List<FileNamingResult> warnings = fileNamingModel.getPreviewItems().stream()
                .filter(i -> i.getResult() != null)
                .filter(i -> i.getResult().getSeverity() == IssueSeverity.WARNING)
                .collect(Collectors.toList());

        int errorCount = errors.size();
        boolean hasErrors = errorCount > 0;

        int warningCount = warnings.size();
        boolean hasWarnings = warningCount > 0;

        if (!hasErrors && !hasWarnings) {
            // no errors, no warnings: show the number of items
            String key = "FileNamingPreview.Status.NoProblemFound."
                + fileNamingModel.getNamingPreset().getMode();
            statusLabel.setText(Resources.formatText(key,
                    fileNamingModel.getPreviewItems().size()));
            statusLabel.setVisible(true);
            statusLabel.setForeground(ThemeConstants.LIGHT_GRAY);
            statusLabel.setIcon(null);
            showPreviewButton.setText(Resources.getString("FileNamingForm.Labels.ShowPreview"));
            return;
        }
        
        statusLabel.setVisible(true);
        // Whenever there is at least one issue, the button is relabelled to offer details. The
        // no-problem branch above sets it back to the preview label.
        showPreviewButton.setText(Resources.getString("FileNamingForm.Labels.ShowDetails"));

        if (hasErrors && hasWarnings) {
            statusLabel.setIcon(ERROR_ICON);
            statusLabel.setForeground(ThemeConstants.RED);
            statusLabel.setText(Resources.formatText("ErrorAndWarningCount", errorCount, warningCount));
            return;
        }

        if (hasErrors) {
            // Distinct kinds decide whether one description fits the whole list. With exactly one
            // kind, that kind's text is shown. With several kinds, only the count is shown.
            List<IssueKind> errorKinds = errors.stream()
                    .map(e -> e.getResult().getKind())
                    .distinct()
                    .collect(Collectors.toList());
            statusLabel.setIcon(ERROR_ICON);
            if (errorKinds.size() == 1) {
                statusLabel.setForeground(ThemeConstants.RED);
                if (errorCount == 1) {
                    // show the error message
                    statusLabel.setText(describeError(errorKinds.get(0)));
                } else {
                    // show the error count and the error message
                    statusLabel.setText(Resources.formatText("ErrorCount", errorCount) + ": " + describeError(errorKinds.get(0)));
                }
            } else {
                statusLabel.setForeground(ThemeConstants.RED);
                statusLabel.setText(Resources.formatText("ErrorCount", errorCount));
            }
            return;
        }

        if (hasWarnings) {
            List<IssueKind> warningKinds = warnings.stream()
                    .map(e -> e.getResult().getKind())
                    .distinct()
                    .collect(Collectors.toList());
            statusLabel.setIcon(WARNING_ICON);
            if (warningKinds.size() == 1) {
                statusLabel.setForeground(ThemeConstants.ORANGE);
                if (warningCount == 1) {
                    // show the warning message
                    statusLabel.setText(describeError(warningKinds.get(0)));
                } else {
                    // show the warning count and the warning message
                    statusLabel.setText(Resources.formatText("WarningCount", warningCount) + ": " + describeError(warningKinds.get(0)));
                }
            } else {
                statusLabel.setForeground(ThemeConstants.ORANGE);
                statusLabel.setText(Resources.formatText("WarningCount", warningCount));
            }
            return;
        }        
    }

    /**
     * The resource key is built from the enum constant's toString, so every IssueKind that can
     * reach the status label needs a matching FileNamingPreview.Errors entry.
     */
    protected String describeError(IssueKind kind) {
        return Resources.getString("FileNamingPreview.Errors."
                + kind.toString());
    }
    
    /**
     * Every sub-change in the batch is walked. Only changes that are not pure updates (additions,
     * removals, permutations) cause a rebuild. Value updates of existing variables are skipped, so
     * editing a bound field does not tear down and recreate the fields.
     */
    @Override
    public void onChanged(ListChangeListener.Change<? extends VariableWithValue> c) {
        boolean needsRefresh = false;
        while (c.next()) {
            if (!c.wasUpdated()) {
                needsRefresh = true;
            }
        }
        if (needsRefresh) {
            rebuildVariableFields();
            // The window is repacked because the number of field rows may have changed.
            UI.packWindow(this);
        }
    }
    
    private void toggleOptions() {
        boolean show = ! advancedOptionsPanel.isVisible();
        advancedOptionsPanel.setVisible(show);
        showOptionsButton.setText(Resources.getString(
                "FileNamingForm.Labels." + (show ? "HideOptions" : "ShowOptions")));        
        // The window is repacked so it grows or shrinks with the advanced panel.
        UI.packWindow(this);
    }

    /**
     * Both panels are cleared and refilled from the preset's current variables, in list order.
     * String variables get a text field whose span depends on the input length: SHORT spans 1 and
     * is right-aligned, LONG spans 8 and any other length spans 4. Integer variables get an
     * IntTextField spanning 1. Any other value class gets no field, and its label is dropped too.
     * Persistent variables go to the advanced panel, the rest to the main panel.
     */
    private void rebuildVariableFields() {
        mainOptionsPanel.removeAll();
        advancedOptionsPanel.removeAll();
        
        fileNamingModel.getNamingPreset().getVariables().stream().forEach((var) -> {
            JXTextField field = null;
            VariableDefinition definition = var.getVariable();
            JLabel label = UI.createFieldLabel(
                    Resources.getString(
                            "FileNamingForm.Labels.VariableValues."
                            + definition.getName()));
            // The label's name is derived from the variable name, like the field's name below, so
            // each pair can be found by name.
            label.setName("variableFieldLabel." + definition.getName()); //NOI18N
            
            CC labelConstraint = UI.rightAlignConstraints().span(2);
            CC variableConstraint = new CC();

            if (String.class.isAssignableFrom(definition.getValueClass())) {                 
                StringProperty value = (StringProperty) var.getValueProperty();
                field = new JXTextField();  
                BindingLog.bind(field, value);
                variableConstraint.growX();
                
                switch (definition.getInputLength()) {
                    case SHORT:
                        variableConstraint.growX().span(1);
                        field.setHorizontalAlignment(JTextField.RIGHT);
                        break;
                    case LONG:
                        variableConstraint.growX().span(8);
                        break;
                    default:
                        variableConstraint.growX().span(4);
                        break;
                }                                
            } else if (Integer.class.isAssignableFrom(definition.getValueClass())) {
                IntegerProperty intValue = (IntegerProperty) var.getValueProperty();
                // The limits are set to Integer.MIN_VALUE and Integer.MAX_VALUE, so the field
                // accepts the whole int range.
                IntTextField intControl = new IntTextField(10,
                        intValue.getValue(),
                        Integer.MIN_VALUE,
                        Integer.MAX_VALUE,
                        false);
                field = intControl;
                BindingLog.bind(intControl, intValue);
                variableConstraint.growX().span(1);
            }
            
            if (field != null) {
                field.setName("variableField." + definition.getName()); //NOI18N
                JPanel panel = definition.isPersistent() 
                        ? advancedOptionsPanel
                        : mainOptionsPanel;

                // The first label in a panel starts on the current row. Every later label starts a
                // new line, so each variable gets its own row.
                if (panel.getComponentCount() > 0) {
                    labelConstraint.newline();
                }
                
                panel.add(label, labelConstraint);
                panel.add(field, variableConstraint);
            }
        });
        
        // An empty main panel is hidden so it takes no space in the form.
        mainOptionsPanel.setVisible(mainOptionsPanel.getComponentCount() > 0);
        CC replaceOptionsConstraints = new CC()
                .grow(0).span(10);
        
        // The replace panel goes on its own line below any persistent variable rows. With no such
        // rows it is the panel's first component, so no newline is added.
        if (advancedOptionsPanel.getComponentCount() > 0) {
            replaceOptionsConstraints.newline();
        }
        
        advancedOptionsPanel.add(replaceOptionsPanel, replaceOptionsConstraints);
    }

    /**
     * The file dialog is switched to directory choice. A null getFile() means nothing was chosen,
     * and the field is then left unchanged. Otherwise the absolute path is built from the dialog's
     * directory and the chosen name.
     */
    private void onSelectDirectory(ActionEvent e) {
        FileDialog fileDialog = UI.createFileDialog(selectDirectoryButton);
        UI.chooseDirectory(fileDialog);
        String directoryName = fileDialog.getFile();
        
        if (directoryName != null) {
            File selectedDirectory = new File(
                    new File(fileDialog.getDirectory()),
                    directoryName);
            directoryField.setText(selectedDirectory.getAbsolutePath());
        }
    }

    /**
     * Returns the presenter's busy flag itself, not a copy, so callers observe the same value that
     * drives the status label.
     */
    public ObservableValue<Boolean> getPreviewEnabled() {       
        return fileNamingModel.isBusy();
    }
}
