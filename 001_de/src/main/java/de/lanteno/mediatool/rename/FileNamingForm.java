/*
 * Builds and maintains the rename form. run() lays out the output directory selector, the preset
 * selector, one input per extra variable and a hidden options area with replace-text and case
 * settings. Each input is bound two-way to a property of the RenameController's settings. The form
 * listens to the controller's busy binding to rewrite a status line that summarises errors and
 * warnings across the preview mappings, and to the extra-variables list to rebuild the variable
 * inputs. run() creates every component the callbacks use, so nothing else here works before it
 * has run.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.mediatool.variables.VariableBinding;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.mediatool.variables.VariableLength;
import de.lanteno.base.ThrowingTask;
import de.lanteno.swing.DebouncedRunner;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogBuilderFactory;
import de.lanteno.listeners.ListenerGroup;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;

import javax.inject.Inject;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.DimConstraint;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;

import static de.lanteno.listeners.ListenerGroup.addChangeListener;
import static de.lanteno.listeners.ListenerGroup.addListChangeListener;
import static de.lanteno.mediatool.Resources.formatText;
import static de.lanteno.mediatool.Resources.getText;
import static de.lanteno.swing.Bindings2.comboSelectionBinding;
import static de.lanteno.swing.Bindings2.componentEnabledBinding;
import static de.lanteno.swing.Bindings2.labelBinding;
import static de.lanteno.swing.Bindings2.spinnerBinding;
import static de.lanteno.swing.Bindings2.textBinding;
import static de.lanteno.swing.Bindings2.toggleSelectedBinding;
import static de.lanteno.swing.ComboBoxSupport.setLabelFunction;
import static de.lanteno.swing.LayoutConstants.ROW_GAP;
import static de.lanteno.swing.LayoutConstants.TAB_GAP;
import static de.lanteno.swing.LayoutConstants.createLayoutWithInsets;
import static de.lanteno.swing.LayoutConstants.createRowsSpec;
import static de.lanteno.swing.LayoutConstants.spanWidth;
import static de.lanteno.swing.LayoutConstants.spanWidthWithPadding;
import static de.lanteno.swing.ThemeConstants.LIGHT_GRAY_HALF;
import static de.lanteno.swing.ThemeConstants.ORANGE;
import static de.lanteno.swing.ThemeConstants.RED;
import static de.lanteno.swing.autocomplete.TextComponents.commitOnValidEdit;
import static de.lanteno.swing.autocomplete.TextComponents.useDecimalEditor;
import static de.lanteno.swing.plaf.dark.UI.createFieldLabel;
import static de.lanteno.swing.plaf.dark.UI.packWindow;
import static de.lanteno.swing.plaf.dark.UI.rightAlignConstraints;

/**
 * Implementing ThrowingTask lets the UI be built in run() after injection has supplied the
 * factories rather than in the constructor. As a ListChangeListener it receives changes to the
 * settings' extra-variables list.
 */
public class FileNamingForm extends JPanel implements ThrowingTask, ListChangeListener<VariableBinding> {

    /**
     * Icons are created once per class and shared by every form instance; the error and warning
     * variants differ only in colour.
     */
    private static final Icon errorIcon = SwingResources.getIcon("exclamation-triangle", Size.SMALL, RED);
    private static final Icon warningIcon = SwingResources.getIcon("exclamation-triangle", Size.SMALL, ORANGE);

    private final PresetEditorFactory presetSelectorFactory;

    private final FileNamingFactory directoryFieldFactory;

    private final FileNamingPresetBuilderFactory previewDialogFactory;

    private final DialogBuilderFactory dialogFactory;

    private final RenameController model;

    /**
     * Collects every listener registered in run(); each add call receives the current group,
     * starting from null, and its result replaces it.
     */
    private ListenerGroup binding = null;

    /**
     * Holds the inputs of non-configurable variables and is hidden whenever it ends up empty.
     */
    private JPanel variablePanel;

    private JLabel messageLabel;

    private JButton previewButton;

    private JButton optionsButton;

    private ButtonDialog previewDialog;

    /**
     * Runs updatePreviewStatus through a DebouncedRunner built with 800; it is triggered only from
     * updateProblemStatus while the controller is busy.
     */
    private DebouncedRunner previewRefresher = new DebouncedRunner(this::updatePreviewStatus, 800);

    /**
     * Toggled by the options button; after every rebuild it holds the configurable variable inputs
     * followed by replacePanel and casePanel, in that order.
     */
    private JPanel optionsPanel;

    private JPanel replacePanel;

    private JPanel casePanel;

    @Inject
    public FileNamingForm(PresetEditorFactory presetSelectorFactory,
                          FileNamingFactory directoryFieldFactory,
                          FileNamingPresetBuilderFactory previewDialogFactory,
                          DialogBuilderFactory dialogFactory,
                          RenameController model) {
        this.presetSelectorFactory = presetSelectorFactory;
        this.directoryFieldFactory = directoryFieldFactory;
        this.previewDialogFactory = previewDialogFactory;
        this.dialogFactory = dialogFactory;
        this.model = model;
    }

    @Override
    public void run() {
        setName("fileNamingForm");
        setLayout(new MigLayout(createLayoutWithInsets(false), createRowsSpec(12)));

        RenameSettings settings = model.getSettings();
        // Preview mode leaves out the directory row, so the pattern row becomes the first line of
        // the form.
        if (!model.getSettings().isPreviewMode()) {
            JLabel directoryLabel = createFieldLabel(getText("FileNamingForm.Labels.Directory"));
            OutputDirectorySelector fileField =
                    directoryFieldFactory.create()
                            .setResultSupplier(model.getDialogResultSupplier())
                            .setDirectories(model.getInputFiles()).setPolicy(
                            new RecentPolicy().setMode(model.getCollisionPolicy()))
                            .setPathProperty(model.getSettings().baseDirProperty())
                            .create();
            add(directoryLabel, rightAlignConstraints().span(2));
            add(fileField, "growx, span, wrap");
        }

        // The keep-folder-structure checkbox is left out in dry runs and is disabled whenever the
        // controller's valid-pattern binding is false.
        if (!model.getSettings().isDryRun()) {
            JCheckBox keepStructureCheckBox =
                    new JCheckBox(getText("FileNamingForm.Labels.KeepFolderStructure"));
            toggleSelectedBinding(keepStructureCheckBox, settings.keepDirectoryStructureProperty());
            componentEnabledBinding(keepStructureCheckBox, model.getValidPatternBinding());
            add(keepStructureCheckBox, "skip 2, span, wrap");
        }

        JLabel patternLabel = createFieldLabel(getText("FileNamingForm.Labels.FileNamePattern"));
        JComponent patternSelector = presetSelectorFactory.createEditor()
                .setModes(settings.getSources())
                .setSelectedPreset(model.getSelectedPreset())
                .create();
        patternSelector.setName("presetSelector");

        add(patternLabel, rightAlignConstraints().span(2));
        add(patternSelector, "span 8" + ", wmin " + spanWidth(5));

        optionsButton = new JButton(getText("FileNamingForm.Labels.ShowOptions"));
        StyleClasses.addStyleClasses(optionsButton, StyleClass.NAKED);
        optionsButton.setName("showOptions");
        add(optionsButton, "span");

        variablePanel = new JPanel();
        variablePanel.setLayout(new MigLayout(createLayoutWithInsets(false),
                createRowsSpec(10)));
        // variablePanel and optionsPanel each start a new row and span 10 columns;
        // rebuildVariableFields fills both at the end of run().
        add(variablePanel, "newline, " + "grow 0, " + "span 10");

        optionsPanel = new JPanel();
        optionsPanel.setLayout(new MigLayout(createLayoutWithInsets(false),
                createRowsSpec(10)));
        optionsPanel.setVisible(false);
        add(optionsPanel, "newline, grow 0, span 10");

        // replace original input panel
        replacePanel = new JPanel();
        // The column spec is createRowsSpec(10) with its sixth entry (index 5) replaced by a
        // default DimConstraint. casePanel reuses this same AC object, so both panels share that
        // column set.
        AC replaceLayout = createRowsSpec(10);
        DimConstraint[] cons = replaceLayout.getConstaints();
        cons[5] = new DimConstraint();
        replaceLayout.setConstaints(cons);
        replacePanel.setLayout(new MigLayout(createLayoutWithInsets(false), replaceLayout));
        // This placement does not last: rebuildVariableFields clears optionsPanel and re-adds
        // replacePanel and casePanel after the configurable variables.
        optionsPanel.add(replacePanel, "grow 0, span 10");

        JLabel replaceOrigLabel = createFieldLabel(getText("FileNamingForm.Labels.ReplaceOrig"));
        JXTextField replaceOriginal = new JXTextField();
        replaceOriginal.setName("replaceOrigInput");
        textBinding(replaceOriginal, settings.replaceOriginalProperty());
        replacePanel.add(replaceOrigLabel, rightAlignConstraints().span(2));
        replacePanel.add(replaceOriginal, "growx, span 3");

        JLabel replaceWithLabel = createFieldLabel(getText("FileNamingForm.Labels.ReplaceWith"));
        JXTextField replaceWith = new JXTextField();
        replaceWith.setName("replaceWithInput");
        textBinding(replaceWith, settings.replaceWithProperty());
        replacePanel.add(replaceWithLabel, rightAlignConstraints());
        replacePanel.add(replaceWith, "growx, span 3");

        // case options
        casePanel = new JPanel(new MigLayout(createLayoutWithInsets(false), replaceLayout));
        JLabel caseOptionLabel = createFieldLabel(getText("FileNamingForm.Labels.Case"));
        casePanel.add(caseOptionLabel, rightAlignConstraints().span(2));

        JComboBox<CaseMode> caseType = new JComboBox(de.lanteno.mediatool.rename.CaseMode.values());
        comboSelectionBinding(caseType, model.getSettings().caseModeProperty());
        // Each CaseMode is labelled through a resource key built from its enum name; the null item
        // yields null instead of throwing.
        setLabelFunction(caseType, (CaseMode item) -> item != null
                ? getText("FileNamingForm.CaseType." + item.name()) : null);
        casePanel.add(caseType, "span, wrap");

        JLabel spaceReplaceLabel = createFieldLabel(getText("FileNamingForm.Labels.ReplaceSpaces"));
        casePanel.add(spaceReplaceLabel, rightAlignConstraints().span(2));

        JCheckBox replaceSpaceCheckBox = new JCheckBox();
        toggleSelectedBinding(replaceSpaceCheckBox,
                model.getSettings().replaceWhitespaceProperty());
        casePanel.add(replaceSpaceCheckBox, "split, span 3");
        JTextField replaceSpaceField = new JTextField();
        textBinding(replaceSpaceField, model.getSettings().whitespaceReplacementProperty());
        // The replacement text is editable only while the replace-whitespace checkbox is selected.
        componentEnabledBinding(replaceSpaceField, model.getSettings().replaceWhitespaceProperty());
        casePanel.add(replaceSpaceField, "growx, span");
        optionsPanel.add(casePanel, "grow 0, span 10");

        JLabel filenamePreviewLabel =
                createFieldLabel(getText("FileNamingForm.Labels.FileNameExample"));
        JLabel filenamePreview = new JLabel();
        filenamePreview.setForeground(ThemeConstants.ACCENT);
        filenamePreview.setName("filenamePreview");
        // Caps the example label at eight spans wide, so a long generated name cannot stretch the
        // whole form.
        filenamePreview.setMaximumSize(new Dimension(spanWidth(8), Integer.MAX_VALUE));
        add(filenamePreviewLabel, rightAlignConstraints().span(2).newline());
        add(filenamePreview, "gaptop " + TAB_GAP + ", span 8, wrap 0");
        labelBinding(filenamePreview, model.getFilenameBinding());

        messageLabel = new JLabel();
        messageLabel.setIconTextGap(6);
        messageLabel.setName("message");
        messageLabel.setText(formatText("FileNamingPreview.Status.Updating"));
        // Starts hidden; updateProblemStatus or updatePreviewStatus make it visible once the busy
        // binding is evaluated.
        messageLabel.setVisible(false);
        add(messageLabel, "skip 2," + "span 8,split");

        previewButton = new JButton(getText("FileNamingForm.Labels.ShowPreview"));
        StyleClasses.addStyleClasses(previewButton, StyleClass.NAKED);
        previewButton.setName("showDetails");
        add(previewButton, "gapleft " + ROW_GAP);

        // The change listener registered below fires only on later changes, so an already busy
        // controller is handled here. messageLabel and previewButton must already exist at this
        // point because updateProblemStatus writes to both.
        if (model.getBusyBinding().getValue()) {
            updateProblemStatus();
        }

        binding = addChangeListener(binding, model.getBusyBinding(),
                (ChangeListener) (observableValue, aBoolean, t1) -> updateProblemStatus());

        // Must come after optionsPanel, replacePanel and casePanel exist, since it clears
        // optionsPanel and re-adds those two panels.
        rebuildVariableFields();
        // From here on, changes to the extra-variables list reach onChanged, which can rebuild the
        // fields again.
        binding = addListChangeListener(binding, settings.getExtraVariables(), this);

        previewButton.addActionListener(e -> showPreviewDialog());
        optionsButton.addActionListener(e -> toggleOptions());
    }

    /**
     * Creates the dialog on first use and reuses it afterwards, so repeated clicks only show and
     * raise the same modeless window. The picker receives the busy binding as its enabled flag and
     * the settings mode as its context.
     */
    private void showPreviewDialog() {
        if (previewDialog == null) {
            FileNamingPresetBuilder picker = previewDialogFactory.createBuilder()
                    .setItems(model.getMappings())
                    .setEnabled(model.getBusyBinding())
                    .setContext(model.getSettings().getMode());
            previewDialog = dialogFactory.create()
                    .owner(SwingUtilities.getWindowAncestor(this))
                    .title(getText("FileNamingPreview.Title"))
                    .content(picker::create)
                    .setMinimumSize(new Dimension(spanWidthWithPadding(6), DpiScaler.scale(200)))
                    .setModality(Dialog.ModalityType.MODELESS)
                    .addButton(ButtonType.OK_BUTTON)
                    .addButton(ButtonType.RESIZABLE)
                    .build();
            previewDialog.setOkText(getText("FileNamingPreview.Close"));
            previewDialog.setLocationRelativeTo(previewDialog.getOwner());

            previewDialog.setSize(new Dimension(spanWidthWithPadding(14), DpiScaler.scale(400)));
        }

        previewDialog.setVisible(true);
        previewDialog.toFront();
    }

    /**
     * Called by previewRefresher. It re-checks the busy binding and changes nothing unless the
     * controller is still busy, so a late run after the work has finished leaves the problem
     * summary in place.
     */
    private void updatePreviewStatus() {
        if (model != null && model.getBusyBinding() != null && model.getBusyBinding()
                .getValue()) {
            messageLabel.setForeground(LIGHT_GRAY_HALF);
            messageLabel.setIcon(null);
            messageLabel.setText(formatText("FileNamingPreview.Status.Updating"));
            messageLabel.setVisible(true);
            previewButton.setText(getText("FileNamingForm.Labels.ShowPreview"));
        }
    }

    /**
     * Works in two phases. While the controller is busy it only triggers previewRefresher.
     * Otherwise it collects the mappings whose issue is ERROR or WARNING, where a mapping without
     * an issue counts as neither, and writes a summary: the first block sets visibility and button
     * text, and the second block sets icon, colour and text whenever any problem exists.
     */
    private void updateProblemStatus() {
        if (model.getBusyBinding().getValue()) {
            previewRefresher.trigger();
            return;
        }
        List<PreviewMapping> errors = model.getMappings().stream().filter(m -> m.getIssue() != null)
                .filter(m -> m.getIssue().getSeverity() == Severity.ERROR)
                .collect(Collectors.toList());
        List<PreviewMapping> warnings = model.getMappings().stream().filter(m -> m.getIssue() != null)
                .filter(m -> m.getIssue().getSeverity() == Severity.WARNING)
                .collect(Collectors.toList());
        boolean hasErrors = errors.size() > 0;
        boolean hasWarnings = warnings.size() > 0;
        int errorCount = errors.size();
        int warningCount = warnings.size();

        if (!hasErrors && !hasWarnings) {
            // With no problems the key depends on the settings mode and is formatted with the
            // total mapping count; for example, 12 clean mappings give that mode's message with
            // 12.
            String key = "FileNamingPreview.Status.NoProblemFound." + model.getSettings().getMode();
            messageLabel.setText(formatText(key, model.getMappings().size()));
            messageLabel.setVisible(true);
            messageLabel.setForeground(ThemeConstants.LIGHT_GRAY);
            messageLabel.setIcon(null);
            previewButton.setText(getText("FileNamingForm.Labels.ShowPreview"));
        } else {
            messageLabel.setVisible(true);
            previewButton.setText(getText("FileNamingForm.Labels.ShowDetails"));
        }

        // Errors outrank warnings: with both present only the red error styling is used, and the
        // text carries both counts.
        if (hasErrors && hasWarnings) {
            messageLabel.setIcon(errorIcon);
            messageLabel.setForeground(RED);
            messageLabel.setText(formatText("ErrorAndWarningCount", errorCount, warningCount));
        } else if (hasErrors) {
            // The number of distinct issue types decides the detail. One error of type X shows X's
            // description alone. Three errors all of type X show the ErrorCount text for 3, a
            // colon and X's description. Errors of two types show only the count.
            List<IssueType> errorTypes =
                    errors.stream().map(m -> m.getIssue().getType()).distinct()
                            .collect(Collectors.toList());
            messageLabel.setIcon(errorIcon);
            if (errorTypes.size() == 1) {
                messageLabel.setForeground(RED);
                if (errorCount == 1) {
                    messageLabel.setText(describeError(errorTypes.get(0)));
                } else {
                    messageLabel.setText(formatText("ErrorCount", errorCount) + ": " +
                            describeError(errorTypes.get(0)));
                }
            } else {
                messageLabel.setForeground(RED);
                messageLabel.setText(formatText("ErrorCount", errorCount));
            }
        } else if (hasWarnings) {
            // Warnings follow the same rules with the warning icon and orange.
            List<IssueType> warningTypes =
                    warnings.stream().map(m -> m.getIssue().getType()).distinct()
                            .collect(Collectors.toList());
            messageLabel.setIcon(warningIcon);
            if (warningTypes.size() == 1) {
                messageLabel.setForeground(ORANGE);
                if (warningCount == 1) {
                    messageLabel.setText(describeError(warningTypes.get(0)));
                } else {
                    messageLabel.setText(formatText("WarningCount", warningCount) + ": " +
                            describeError(warningTypes.get(0)));
                }
            } else {
                messageLabel.setForeground(ORANGE);
                messageLabel.setText(formatText("WarningCount", warningCount));
            }
        }
    }

    /**
     * Looks up the text by the enum constant's name; being protected, it can be overridden to
     * change the wording.
     */
    protected String describeError(IssueType type) {
        return getText("FileNamingPreview.Errors." + type.name());
    }

    /**
     * Returns the controller's busy binding itself, so callers observe the same object the form
     * listens to.
     */
    public ObservableValue<Boolean> previewEnabledProperty() {
        return model.getBusyBinding();
    }

    /**
     * Rebuilds only for structural changes. The loop walks every sub-change, and any that is not a
     * pure update (an add, removal, replacement or permutation) sets the flag. Changes that only
     * update element properties leave the fields alone. One rebuild and one repack cover a whole
     * batch of sub-changes.
     */
    @Override
    public void onChanged(Change<? extends VariableBinding> change) {
        boolean updated = false;
        while (change.next()) {
            if (!change.wasUpdated()) {
                updated = true;
            }
        }
        if (updated) {
            rebuildVariableFields();
            packWindow(this);
        }
    }

    /**
     * Flips the panel's visibility, switches the button text between the HideOptions and
     * ShowOptions keys, and repacks the window so it fits the new content.
     */
    private void toggleOptions() {
        boolean visible = !optionsPanel.isVisible();
        optionsPanel.setVisible(visible);
        optionsButton.setText(
                getText("FileNamingForm.Labels." + (visible ? "HideOptions" : "ShowOptions")));
        packWindow(this);
    }

    /**
     * Discards and recreates every variable input from the settings' extra variables, in list
     * order. Configurable definitions go to optionsPanel and the rest to variablePanel. A
     * definition whose value class is neither String nor Integer gets no field and no label. Each
     * binding's property must match its value class, otherwise the cast throws ClassCastException.
     */
    private void rebuildVariableFields() {
        variablePanel.removeAll();
        optionsPanel.removeAll();
        model.getSettings().getExtraVariables().stream().forEach(binding -> {
            JComponent field = null;
            VariableDefinition def = binding.getDefinition();
            JLabel label = createFieldLabel(
                    getText("FileNamingForm.Labels.VariableValues." + def.getName()));
            label.setName("variableFieldLabel." + def.getName());
            CC labelCons = rightAlignConstraints().span(2);
            CC fieldCons = new CC();
            // For text fields the first match wins in the order SHORT, LONG, MEDIUM. A set holding
            // both SHORT and LONG gives a one-column, right-aligned field; a set with none of them
            // gives a field that only grows.
            Set<VariableLength> sizes = def.getSizes();
            if (String.class.isAssignableFrom(def.getValueClass())) {
                StringProperty prop = (StringProperty) binding.getProperty();
                JXTextField textField = new JXTextField();
                textBinding(textField, prop);
                fieldCons.growX();
                if (sizes.contains(VariableLength.SHORT)) {
                    fieldCons.growX().span(1);
                    textField.setHorizontalAlignment(SwingConstants.RIGHT);
                } else if (sizes.contains(VariableLength.LONG)) {
                    fieldCons.growX().span(8);
                } else if (sizes.contains(VariableLength.MEDIUM)) {
                    fieldCons.growX().span(5);
                }
                field = textField;
            } else if (Integer.class.isAssignableFrom(def.getValueClass())) {
                JPanel fieldPanel = new JPanel(new MigLayout("insets 0"));
                IntegerProperty prop = (IntegerProperty) binding.getProperty();
                // The spinner accepts the full int range in steps of 1 and starts from the
                // property's current value.
                JSpinner intField = new JSpinner(
                        new SpinnerNumberModel(prop.get(), Integer.MIN_VALUE, Integer.MAX_VALUE,
                                1));
                useDecimalEditor(intField);
                commitOnValidEdit(intField);
                spinnerBinding(intField, prop);
                fieldCons.span();
                fieldPanel.add(intField);
                // Reset sets this property back to 1 and also resets the controller's global
                // index, whichever variable the button belongs to.
                if (sizes.contains(VariableLength.RESETTABLE)) {
                    JButton resetButton = new JButton(getText("FileNamingForm.Buttons.Reset"));
                    resetButton.addActionListener(e -> {
                        prop.setValue(1);
                        model.resetGlobalIndex();
                    });
                    fieldPanel.add(resetButton);
                }
                // For the globalIndex variable, the controller's current index is written into the
                // property on a later event-queue turn, after this rebuild has finished.
                if (def.getName().equals("globalIndex")) {
                    SwingUtilities.invokeLater(() -> {
                        prop.setValue(model.getGlobalIndex());
                    });
                }
                field = fieldPanel;
            }
            if (field != null) {
                field.setName("variableField." + def.getName());
                JPanel panel = def.isConfigurable() ? optionsPanel : variablePanel;
                // Only a panel's first entry stays on the panel's opening row; every later label
                // starts a new row, giving one variable per row.
                if (panel.getComponentCount() > 0) {
                    labelCons.newline();
                }
                panel.add(label, labelCons);
                panel.add(field, fieldCons);
            }
        });
        variablePanel.setVisible(variablePanel.getComponentCount() > 0);
        // replaceCons always ends up with newline because of the call on the next add, whether or
        // not configurable variables were added. casePanel is added with the same constraint
        // object, so it also starts its own row.
        CC replaceCons = new CC().grow(0).span(10);
        if (optionsPanel.getComponentCount() > 0) {
            replaceCons.newline();
        }
        optionsPanel.add(replacePanel, replaceCons.newline());
        optionsPanel.add(casePanel, replaceCons);
    }

}
