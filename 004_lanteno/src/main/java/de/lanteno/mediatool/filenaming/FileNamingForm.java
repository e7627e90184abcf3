/*
 * Swing panel that edits the file-naming settings held by FileNamingPresenter: output directory,
 * folder and skip options, a preset selector, one input per naming variable, an advanced options
 * section that starts hidden, and a filename example with a validation status line. init builds
 * every component once and must run before any listener can fire. It subscribes to the presenter's
 * updating flag and to the settings' variable list. Each Subscription call receives the previous
 * binding, and the result is kept in one field. While updating is true, the status text is delayed
 * through a debouncer; once updating is false, preview mappings are counted by severity and
 * summarized. Structural changes to the variable list rebuild the variable fields through
 * refreshFields.
 */
package de.lanteno.mediatool.filenaming;

import de.lanteno.base.Initializable;
import de.lanteno.bindings.Subscription;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.variables.Variable;
import de.lanteno.mediatool.variables.VariableDescriptor;
import de.lanteno.mediatool.variables.VariableFlag;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ButtonStyle;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.Debouncer;
import de.lanteno.swing.FontIcon;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.components.SpinnerUtils;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogFactory;
import de.lanteno.swing.plaf.dark.Colors;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;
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
import javax.swing.SwingUtilities;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.DimConstraint;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;

public class FileNamingForm extends JPanel implements Initializable, ListChangeListener<Variable> {


    /**
     * Shared by all instances and chosen by severity in updatePreviewStatus; the error and warning
     * icons use the same glyph and differ only in theme color.
     */
    private static final Icon errorIcon = SwingResources.icon(FontIcon.EXCLAMATION_TRIANGLE.getCode(), IconSize.SMALL, ThemeConstants.ERROR);
    private static final Icon warningIcon = SwingResources.icon(FontIcon.EXCLAMATION_TRIANGLE.getCode(), IconSize.SMALL, ThemeConstants.WARNING);
    private static final Icon infoIcon = SwingResources.icon(FontIcon.INFO_CIRCLE.getCode(), IconSize.SMALL, ThemeConstants.INFO);
    private final FileNamingDialogProvider presetFactory;
    private final DirectoryFieldFactory directoryFieldFactory;
    private final PreviewFactory previewFactory;
    private final DialogFactory dialogBuilder;
    /**
     * Source of the settings, preview mappings, the updating flag and the global index used by the
     * integer fields.
     */
    private final FileNamingPresenter model;
    /**
     * Starts null, so the first Subscription call in init receives null as its previous binding.
     */
    private Subscription binding = null;
    private JPanel variablePanel;
    private JLabel statusLabel;
    private JButton previewButton;
    private JButton optionsButton;
    private ButtonDialog previewDialog;
    /**
     * updatePreviewStatus triggers this only while the presenter is updating. refreshPreviewStatus
     * checks the flag again when it runs, so a trigger that fires after updating has ended changes
     * nothing.
     */
    private Debouncer refreshThrottle = new Debouncer(this::refreshPreviewStatus, 800);
    /**
     * Starts hidden and is flipped by toggleOptions. It holds the advanced variable fields plus
     * the replace and case panels.
     */
    private JPanel optionsPanel;
    /**
     * Both sub-panels are created once in init. refreshFields empties optionsPanel and adds them
     * again after the advanced fields.
     */
    private JPanel replaceOptionsPanel;
    private JPanel caseOptionsPanel;


    @Inject
    public FileNamingForm(
            FileNamingDialogProvider presetFactory,
            DirectoryFieldFactory directoryFieldFactory,
            PreviewFactory previewFactory,
            DialogFactory dialogBuilder,
            FileNamingPresenter presetPresenter) {
        this.presetFactory = presetFactory;
        this.directoryFieldFactory = directoryFieldFactory;
        this.previewFactory = previewFactory;
        this.dialogBuilder = dialogBuilder;
        this.model = presetPresenter;
    }


    @Override
    public void init() {
        setName("fileNamingForm");
        setLayout(new MigLayout(LayoutConstants.layoutConstraints(false), LayoutConstants.columns(12)));
        FileNamingSettings settings = model.getSettings();
        {
            // The directory row is added only when the settings do not hide it. The field writes
            // into directoryProperty and is filtered and remembered through the presenter.
            if (!model.getSettings().isDirectoryHidden()) {
                add(UI.label(Resources.getString("FileNamingForm.Labels.Directory")), UI.labelCell().span(2));
                add(directoryFieldFactory.builder()
                                .context(model.getDirectoryContext())
                                .history(model.getDirectoryHistory())
                                .options(new FieldOptions().filter(model.getDirectoryFilter()))
                                .directory(model.getSettings().directoryProperty())
                                .build(),
                        "growx, span, wrap");
            }
            // Records whether the "Options" label is already placed. If it is, the skip-existing
            // checkbox skips the two label columns and sits under it; if not, it brings its own
            // label. With both options shown, there is one label and two stacked checkboxes.
            boolean keepFolderStructureOptionAdded = false;
            if (!model.getSettings().isKeepFolderStructureHidden()) {
                JCheckBox keepFolderStructure = new JCheckBox(Resources.getString("FileNamingForm.Labels.KeepFolderStructure"));
                Bindings2.bindSelected(keepFolderStructure, settings.keepFolderStructureProperty());
                Bindings2.bindEnabled(keepFolderStructure, model.keepFolderStructureEnabledProperty());
                add(UI.label(Resources.getString("Options")), UI.labelCell().span(2));
                keepFolderStructureOptionAdded = true;
                add(keepFolderStructure, "span, wrap");
            }

            if (!model.getSettings().isSkipExistingItemsHidden()) {
                JCheckBox skipExistingItemsCheckBox = new JCheckBox(Resources.getString("FileNamingForm.Labels.SkipExistingItems"));
                Bindings2.bindSelected(skipExistingItemsCheckBox, settings.skipExistingItemsProperty());
                if (keepFolderStructureOptionAdded) {
                    add(skipExistingItemsCheckBox, "skip 2, span, wrap");
                } else {
                    add(UI.label(Resources.getString("Options")), UI.labelCell().span(2));
                    add(skipExistingItemsCheckBox, "span, wrap");
                }
            }
        }
        // SELECTOR
        {
            add(UI.label(Resources.getString("FileNamingForm.Labels.FileNamePattern")), UI.labelCell().span(2));
            JComponent c = presetFactory.builder()
                    .preset(settings.presetProperty())
                    .options(model.getPresetOptions())
                    .build();
            c.setName("presetSelector");
            // The minimum width of five columns keeps the preset selector from shrinking below
            // readable size when the row is tight.
            add(c, "span 8, wmin " + LayoutConstants.columnWidth(5));
            optionsButton = new JButton(Resources.getString("FileNamingForm.Labels.ShowOptions"));
            StyleClasses.addStyleClasses(optionsButton, ButtonStyle.NAKED);
            optionsButton.setName("showOptions");
            add(optionsButton, "span");
        }

        {
            // VARIABLES
            variablePanel = new JPanel();
            variablePanel.setLayout(new MigLayout(LayoutConstants.layoutConstraints(false), LayoutConstants.columns(10)));
            // Filled by refreshFields with the fields of non-advanced variables.
            add(variablePanel, "newline, grow 0, span 10");
            optionsPanel = new JPanel();
            optionsPanel.setLayout(new MigLayout(LayoutConstants.layoutConstraints(false), LayoutConstants.columns(10)));
            // Hidden until the options button is pressed.
            optionsPanel.setVisible(false);
            add(optionsPanel, "newline, grow 0, span 10");
            // column constraints shared by the replace and case option panels; column 5 gets a default constraint
            AC ac = LayoutConstants.columns(10);
            DimConstraint[] cons = ac.getConstaints();
            cons[5] = new DimConstraint();
            // Written back so the altered array takes effect. The same AC instance is then given
            // to both the replace and the case panel, so their columns line up.
            ac.setConstaints(cons);
            // replace options
            {
                replaceOptionsPanel = new JPanel();
                replaceOptionsPanel.setLayout(new MigLayout(LayoutConstants.layoutConstraints(false), ac));
                // This placement is temporary: refreshFields, called later in init, removes
                // everything from optionsPanel and adds this panel again.
                optionsPanel.add(replaceOptionsPanel, "grow 0, span 10");

                JLabel replaceOrigLabel = UI.label(Resources.getString("FileNamingForm.Labels.ReplaceOrig"));
                JXTextField replaceOrig = new JXTextField();
                replaceOrig.setName("replaceOrigInput");
                Bindings2.bindText(replaceOrig, settings.replaceOrigProperty());
                replaceOptionsPanel.add(replaceOrigLabel, UI.labelCell().span(2));
                replaceOptionsPanel.add(replaceOrig, "growx, span 3");

                JLabel replaceWithLabel = UI.label(Resources.getString("FileNamingForm.Labels.ReplaceWith"));
                JXTextField replaceWith = new JXTextField();
                replaceWith.setName("replaceWithInput");
                Bindings2.bindText(replaceWith, settings.replaceWithProperty());
                replaceOptionsPanel.add(replaceWithLabel, UI.labelCell());
                replaceOptionsPanel.add(replaceWith, "growx, span 3");
            }
            // case options
            {
                caseOptionsPanel = new JPanel(new MigLayout(LayoutConstants.layoutConstraints(false), ac));
                caseOptionsPanel.add(UI.label(Resources.getString("FileNamingForm.Labels.Case")), UI.labelCell().span(2));
                JComboBox<CaseType> caseCombo = new JComboBox<CaseType>(CaseType.values());
                Bindings2.bindSelection(caseCombo, model.getSettings().caseTypeProperty());
                // Each CaseType is shown through a resource key built from its enum name, for
                // example "FileNamingForm.CaseType." plus the constant name; a null entry shows no
                // label.
                ComboBoxSupport.setLabelFunction(caseCombo, c -> c == null ? null : Resources.getString("FileNamingForm.CaseType." + c.name()));
                caseOptionsPanel.add(caseCombo, "span, wrap");

                caseOptionsPanel.add(UI.label(Resources.getString("FileNamingForm.Labels.ReplaceSpaces")), UI.labelCell().span(2));
                JCheckBox replaceSpacesCheckbox = new JCheckBox();
                Bindings2.bindSelected(replaceSpacesCheckbox, model.getSettings().replaceSpacesProperty());
                caseOptionsPanel.add(replaceSpacesCheckbox, "split, span 3");

                JTextField replaceSpacesWithInput = new JTextField();
                Bindings2.bindText(replaceSpacesWithInput, model.getSettings().replaceSpacesWithProperty());
                // The replacement text is editable only while the replace-spaces checkbox is
                // selected, because both are driven by the same property.
                Bindings2.bindEnabled(replaceSpacesWithInput, model.getSettings().replaceSpacesProperty());
                caseOptionsPanel.add(replaceSpacesWithInput, "growx, span");
                optionsPanel.add(caseOptionsPanel, "grow 0, span 10");
            }
        }


        {
            // CONTENT
            {
                JLabel v = UI.label(Resources.getString("FileNamingForm.Labels.FileNameExample"));
                JLabel preview = new JLabel();
                preview.setForeground(Colors.HIGHLIGHT);
                preview.setName("filenamePreview");
                // Width is capped at eight columns and height is left unbounded, so a long example
                // name cannot widen the form.
                preview.setMaximumSize(new Dimension(LayoutConstants.columnWidth(8), Integer.MAX_VALUE));
                add(v, UI.labelCell().span(2).newline());
                // "wrap 0" ends the row with no gap, so the status line sits right below the
                // example.
                add(preview, "gaptop " + LayoutConstants.GAP_SMALL + ", span 8, wrap 0");
                Bindings2.bindLabel(preview, model.filenamePreviewProperty());
            }
            {
                statusLabel = new JLabel();
                statusLabel.setIconTextGap(6);
                statusLabel.setName("message");
                // Starts with the updating text but stays hidden until refreshPreviewStatus or
                // updatePreviewStatus shows it.
                statusLabel.setText(Resources.formatText("FileNamingPreview.Status.Updating"));
                statusLabel.setVisible(false);
                // "split" lets the preview button share this cell, to the right of the status
                // text.
                add(statusLabel, "skip 2,span 8,split");
                previewButton = new JButton(Resources.getString("FileNamingForm.Labels.ShowPreview"));
                StyleClasses.addStyleClasses(previewButton, ButtonStyle.NAKED);
                previewButton.setName("showDetails");
                add(previewButton, "gapleft " + LayoutConstants.GAP_MEDIUM);
                // If the presenter is already updating when the form is built, the debouncer is
                // started now. Otherwise the status stays hidden until the flag first changes.
                if (model.updatingProperty().getValue()) {
                    updatePreviewStatus();
                }
                // Fires on both edges of the flag: going true schedules the pending text, and
                // going false computes the summary.
                binding = Subscription.onChange(binding, model.updatingProperty(), (observable, oldValue, newValue) -> {
                    updatePreviewStatus();
                });
            }
        }

        // Must run after variablePanel, optionsPanel and both option sub-panels exist, since it
        // clears and refills them.
        refreshFields();
        // The form itself is the list listener; see onChanged.
        binding = Subscription.onListChange(binding, settings.getVariables(), this);


        previewButton.addActionListener(event -> showPreviewDialog());
        optionsButton.addActionListener(this::toggleOptions);
    }

    /**
     * Builds the preview dialog on first use and reuses it afterwards. With hideOnClose, closing
     * only hides it, so the next call shows the same instance again. The preview content receives
     * the mappings and the updating flag, with the mode read at creation.
     */
    private void showPreviewDialog() {
        if (previewDialog == null) {
            de.lanteno.mediatool.filenaming.PreviewContent content = previewFactory.create()
                    .mappings(model.getPreviewMappings())
                    .updating(model.updatingProperty())
                    .mode(model.getSettings().getMode());

            previewDialog = dialogBuilder.builder()
                    .owner(SwingUtilities.getWindowAncestor(this))
                    .title(Resources.getString("FileNamingPreview.Title"))
                    .content(content::createComponent)
                    .minimumSize(new Dimension(LayoutConstants.wideColumnWidth(6), DpiScaler.scale(200)))
                    .hideOnClose(true)
                    .modality(Dialog.ModalityType.MODELESS)
                    .option(ButtonType.OK_BUTTON)
                    .option(ButtonType.RESIZABLE)
                    .okButtonText(Resources.getString("FileNamingPreview.Close"))
                    .build();
            // The initial size of 14 wide columns by 400 scaled pixels is larger than the minimum
            // size, so the user can shrink the resizable dialog.
            previewDialog.setSize(new Dimension(LayoutConstants.wideColumnWidth(14), DpiScaler.scale(400)));
        }
        previewDialog.setVisible(true);
        // Raises the dialog when it is already visible behind other windows.
        previewDialog.toFront();
    }


    /**
     * Runs when the debouncer fires. It returns early unless the presenter is still updating. It
     * then shows the pending text without an icon and resets the button label.
     */
    private void refreshPreviewStatus() {
        if (model == null || model.updatingProperty() == null || !model.updatingProperty().getValue()) return;
        statusLabel.setForeground(ThemeConstants.PENDING);
        statusLabel.setIcon(null);
        statusLabel.setText(Resources.formatText("FileNamingPreview.Status.Updating"));
        statusLabel.setVisible(true);
        previewButton.setText(Resources.getString("FileNamingForm.Labels.ShowPreview"));
    }

    /**
     * While updating, this only triggers the debouncer. Otherwise it splits the preview mappings
     * into error, warning and info lists, skipping mappings without a status, and picks one
     * summary.
     */
    private void updatePreviewStatus() {
        if (model.updatingProperty().getValue()) {
            refreshThrottle.trigger();
            return;
        }

        List<PreviewMappingViewData> errors = model.getPreviewMappings().stream()
                .filter(d -> d.getStatus() != null)
                .filter(d -> d.getStatus().getSeverity() == Severity.ERROR)
                .collect(Collectors.toList());
        List<PreviewMappingViewData> warnings = model.getPreviewMappings().stream()
                .filter(d -> d.getStatus() != null)
                .filter(d -> d.getStatus().getSeverity() == Severity.WARNING)
                .collect(Collectors.toList());
        List<PreviewMappingViewData> infos = model.getPreviewMappings().stream()
                .filter(d -> d.getStatus() != null)
                .filter(d -> d.getStatus().getSeverity() == Severity.INFO)
                .collect(Collectors.toList());

        int errorCount = errors.size();
        boolean hasErrors = errorCount > 0;
        int warningCount = warnings.size();
        boolean hasWarnings = warningCount > 0;
        int infoCount = infos.size();
        boolean hasInfos = infoCount > 0;


        // With no errors and no warnings: if there are infos, the label shows in info color and
        // its text is set in the info branch below. If there are none, a "no problem" key ending
        // in the current mode is formatted with the mapping count, for example 12 mappings gives
        // the text for 12.
        if (!hasErrors && !hasWarnings) {
            if (hasInfos) {
                statusLabel.setVisible(true);
                statusLabel.setForeground(ThemeConstants.INFO);
                previewButton.setText(Resources.getString("FileNamingForm.Labels.ShowPreview"));
            } else {
                String s = "FileNamingPreview.Status.NoProblemFound." + model.getSettings().getMode();
                statusLabel.setText(Resources.formatText(s, model.getPreviewMappings().size()));
                statusLabel.setVisible(true);
                statusLabel.setForeground(ThemeConstants.INFO);
                statusLabel.setIcon(null);
                previewButton.setText(Resources.getString("FileNamingForm.Labels.ShowPreview"));
            }
        } else {
            statusLabel.setVisible(true);
            previewButton.setText(Resources.getString("FileNamingForm.Labels.ShowDetails"));
        }
        // Errors take precedence. With both, for example 3 errors and 2 warnings, the combined
        // count text receives 3 and 2 under the error icon.
        if (hasErrors && hasWarnings) {
            statusLabel.setIcon(errorIcon);
            statusLabel.setForeground(ThemeConstants.ERROR);
            statusLabel.setText(Resources.formatText("ErrorAndWarningCount", errorCount, warningCount));
        } else if (hasErrors) {
            // Counts the distinct problems. A single distinct problem is shown by name, with a
            // count prefix when several mappings share it, for example "ErrorCount(4): message".
            // Several distinct problems show only the count.
            List<ValidationProblem> messages = errors.stream()
                    .map(e -> e.getStatus().getProblem())
                    .distinct()
                    .collect(Collectors.toList());
            statusLabel.setIcon(errorIcon);
            if (messages.size() == 1) {
                statusLabel.setForeground(ThemeConstants.ERROR);
                if (errorCount == 1) {
                    statusLabel.setText(errorMessage(messages.get(0)));
                } else {
                    statusLabel.setText(Resources.formatText("ErrorCount", errorCount) + ": " + errorMessage(messages.get(0)));
                }
            } else {
                statusLabel.setForeground(ThemeConstants.ERROR);
                statusLabel.setText(Resources.formatText("ErrorCount", errorCount));
            }
        } else if (hasWarnings) {
            // Follows the same rule as the error branch, using the warning icon, color and count
            // key.
            List<ValidationProblem> messages = warnings.stream()
                    .map(e -> e.getStatus().getProblem())
                    .distinct()
                    .collect(Collectors.toList());
            statusLabel.setIcon(warningIcon);
            if (messages.size() == 1) {
                statusLabel.setForeground(ThemeConstants.WARNING);
                if (warningCount == 1) {
                    statusLabel.setText(errorMessage(messages.get(0)));
                } else {
                    statusLabel.setText(Resources.formatText("WarningCount", warningCount) + ": " + errorMessage(messages.get(0)));
                }
            } else {
                statusLabel.setForeground(ThemeConstants.WARNING);
                statusLabel.setText(Resources.formatText("WarningCount", warningCount));
            }
        } else if (hasInfos) {
            // No foreground is set here; the info color set in the first branch above stays in
            // effect.
            List<ValidationProblem> messages = infos.stream()
                    .map(e -> e.getStatus().getProblem())
                    .distinct()
                    .collect(Collectors.toList());
            statusLabel.setIcon(infoIcon);
            if (messages.size() == 1) {
                if (infoCount == 1) {
                    statusLabel.setText(errorMessage(messages.get(0)));
                } else {
                    statusLabel.setText(Resources.formatText("InfoCount", infoCount) + ": " + errorMessage(messages.get(0)));
                }
            } else {
                statusLabel.setText(Resources.formatText("InfoCount", infoCount));
            }
        }
    }


    /**
     * Builds the resource key from the enum constant name. It is used for errors, warnings and
     * infos alike.
     */
    protected String errorMessage(ValidationProblem problem) {
        return Resources.getString("FileNamingPreview.Errors." + problem.name());
    }


    /**
     * Drains every sub-change, which JavaFX requires before wasUpdated can be read. Pure update
     * events, where an element's contents changed, are ignored. Any add, remove, replace or
     * permutation rebuilds the fields once per notification, not once per sub-change.
     */
    @Override
    public void onChanged(Change<? extends Variable> change) {
        boolean nonUpdate = false;
        while (change.next()) {
            if (!change.wasUpdated()) {
                nonUpdate = true;
            }
        }
        if (nonUpdate) {
            refreshFields();
            UI.relayout(this);
        }
    }


    /**
     * Flips the options section and swaps the button text. The key is joined without a separator
     * before the suffix, giving "FileNamingForm.Labels.HideOptions" when the section opens.
     */
    private void toggleOptions(ActionEvent actionEvent) {
        boolean visible = !optionsPanel.isVisible();
        optionsPanel.setVisible(visible);
        String key = visible ? ".HideOptions" : ".ShowOptions";
        optionsButton.setText(Resources.getString("FileNamingForm.Labels" + key));
        UI.relayout(this);
    }


    /**
     * Rebuilds all variable inputs from the settings. String variables get a text field: SHORT
     * spans one column and is right-aligned, LONG spans 8, MEDIUM spans 5, and no flag just grows.
     * Integer variables get a spinner. A variable of any other type adds nothing, not even its
     * label. Advanced variables go to optionsPanel, the rest to variablePanel.
     */
    private void refreshFields() {
        variablePanel.removeAll();
        optionsPanel.removeAll();

        model.getSettings().getVariables().stream().forEach(v -> {
            JComponent component = null;

            VariableDescriptor descriptor = v.getDescriptor();

            JLabel fieldLabel =
                    UI.label(Resources.getString("FileNamingForm.Labels.VariableValues." + descriptor.getName()));
            fieldLabel.setName("variableFieldLabel." + descriptor.getName());
            CC labelCc = UI.labelCell().span(2);
            CC fieldCC = new CC();
            Set<VariableFlag> flags = descriptor.getFlags();
            // The descriptor type decides the widget, and the casts that follow rely on
            // valueProperty matching that type.
            if (String.class.isAssignableFrom(descriptor.getType())) {
                StringProperty sv = (StringProperty) v.valueProperty();
                JXTextField tf = new JXTextField();
                Bindings2.bindText(tf, sv);
                fieldCC.growX();
                if (flags.contains(VariableFlag.SHORT)) {
                    fieldCC.growX().span(1);
                    tf.setHorizontalAlignment(JTextField.RIGHT);
                } else if (flags.contains(VariableFlag.LONG)) {
                    fieldCC.growX().span(8);
                } else if (flags.contains(VariableFlag.MEDIUM)) {
                    fieldCC.growX().span(5);
                }
                component = tf;

            } else if (Integer.class.isAssignableFrom(descriptor.getType())) {
                JPanel container = new JPanel(new MigLayout("insets 0"));
                IntegerProperty iv = (IntegerProperty) v.valueProperty();
                // The spinner starts at the property's current value, covers the whole int range
                // and steps by 1.
                JSpinner spinner = new JSpinner(new SpinnerNumberModel(iv.getValue().intValue(),
                        Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
                SpinnerUtils.installEditorStyle(spinner);
                SpinnerUtils.installWheelSupport(spinner);
                Bindings2.bindValue(spinner, iv);
                fieldCC.span();
                container.add(spinner);

                if (flags.contains(VariableFlag.RESETTABLE)) {
                    JButton btn = new JButton(Resources.getString("FileNamingForm.Buttons.Reset"));
                    btn.addActionListener(e -> {
                        // Reset sets the field to 1 and then asks the presenter to reset its
                        // global index.
                        iv.setValue(1);
                        model.resetGlobalIndex();
                    });
                    container.add(btn);
                }
                if (descriptor.getName().equals("globalIndex")) {
                    // For the variable named globalIndex, the next index is fetched after the
                    // current event finishes. Each rebuild requests it again.
                    SwingUtilities.invokeLater(() -> iv.setValue(model.nextGlobalIndex()));
                }
                component = container;
            }

            if (component != null) {
                component.setName("variableField." + descriptor.getName());
                JPanel panel = descriptor.isAdvanced() ? optionsPanel : variablePanel;
                // Every field after the first in a panel starts a new row, so each variable gets
                // its own line.
                if (panel.getComponentCount() > 0) {
                    labelCc.newline();
                }
                panel.add(fieldLabel, labelCc);
                panel.add(component, fieldCC);
            }
        });

        // Hides the variable panel entirely when no non-advanced variables exist.
        variablePanel.setVisible(variablePanel.getComponentCount() > 0);
        // CC setters return the same instance, so newline() on panelCC marks the shared
        // constraint. Both sub-panels therefore start new rows below any advanced fields.
        CC panelCC = new CC().grow(0).span(10);
        if (optionsPanel.getComponentCount() > 0) {
            panelCC.newline();
        }
        optionsPanel.add(replaceOptionsPanel, panelCC.newline());
        optionsPanel.add(caseOptionsPanel, panelCC);
    }

    /**
     * Returns the presenter's updating property itself, not a copy or a derived value.
     */
    public ObservableValue<Boolean> previewEnabledProperty() {
        return model.updatingProperty();
    }
}
