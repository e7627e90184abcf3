/*
 * Lays out the FileCatalyst settings form inside the common endpoint form panel. Each control is
 * two-way bound to a property of the presenter's model, and dependent controls are enabled or
 * shown through further bindings. Three checkboxes drive this: congestion control enables
 * strategy, start rate and aggressiveness, and integrity checking and temporary names each enable
 * their own mode combo. The start rate spinner and its unit label are visible only while the
 * model's rateSpecified flag is true. customizeLayout only adds rows to the builder it is given;
 * the superclass decides when it runs.
 */
package de.lanteno.mediatool.fileCatalyst;

import de.lanteno.media.components.filecatalyst.CongestionAlgorithm;
import de.lanteno.media.components.filecatalyst.StartRateMode;
import de.lanteno.media.components.filecatalyst.TempNamePosition;
import de.lanteno.media.components.filecatalyst.TransferMode;
import de.lanteno.media.components.filecatalyst.VerifyMode;
import de.lanteno.mediatool.endpoint.EndpointFormPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.autocomplete.TextComponents;

import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class FileCatalystSettingsForm extends EndpointFormPanel<FileCatalystSettingsModel> {

    @Inject
    public FileCatalystSettingsForm(FileCatalystSettingsController controller) {
        super(controller);
    }

    @Override
    protected void customizeLayout(FormBuilder builder) {

        // All bindings target this one model instance, which the controller also fills and reads.
        FileCatalystSettingsModel config = presenter.getConfig();

        // Each enum combo lists every constant, and its label function turns the constant name
        // into a resource key. For example TransferMode.UDP looks up
        // "FileCatalystEndpointForm.Labels.Protocol.UDP", so each new enum constant needs a
        // matching resource entry.
        JComboBox<TransferMode> protocolCombobox = new JComboBox<>(new SelectableListModel<TransferMode>(TransferMode.values()));
        Bindings2.comboSelectionBinding(protocolCombobox, config.protocolProperty());
        ComboBoxSupport.setLabelFunction(protocolCombobox, value -> Resources.getText("FileCatalystEndpointForm.Labels.Protocol." + value.name()));

        JCheckBox congestionControlCheckbox = new JCheckBox(Resources.getText("FileCatalystEndpointForm.Labels.EnableCongestionControl"));
        Bindings2.toggleSelectedBinding(congestionControlCheckbox, config.enableCongestionControlProperty());

        JComboBox<CongestionAlgorithm> strategyBox = new JComboBox<>(new SelectableListModel<CongestionAlgorithm>(CongestionAlgorithm.values()));
        Bindings2.comboSelectionBinding(strategyBox, config.strategyProperty());
        // Only enabled state is bound here; the strategy value stays in the model while the box is
        // disabled.
        Bindings2.componentEnabledBinding(strategyBox, config.enableCongestionControlProperty());
        ComboBoxSupport.setLabelFunction(strategyBox, value -> Resources.getText("FileCatalystEndpointForm.Labels.Strategy." + value.name()));

        JComboBox<StartRateMode> startRateModeBox = new JComboBox<>(new SelectableListModel<StartRateMode>(StartRateMode.values()));
        Bindings2.comboSelectionBinding(startRateModeBox, config.startRateModeProperty());
        Bindings2.componentEnabledBinding(startRateModeBox, config.enableCongestionControlProperty());
        ComboBoxSupport.setLabelFunction(startRateModeBox, value -> Resources.getText("FileCatalystEndpointForm.Labels.StartRateMode." + value.name()));

        // The range runs from 0 to Integer.MAX_VALUE in steps of 1. commitOnValidEdit, as its name
        // states, commits typed values once they are valid, not only on focus loss.
        JSpinner startRateSpinner = TextComponents.commitOnValidEdit(new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1)));
        TextComponents.useDecimalEditor(startRateSpinner);
        Bindings2.spinnerBinding(startRateSpinner, config.startRateProperty());
        Bindings2.componentEnabledBinding(startRateSpinner, config.enableCongestionControlProperty());
        // Enabled and visible are bound separately: congestion control toggles enabled, and the
        // SPECIFY start rate mode toggles visible.
        Bindings2.componentVisibleBinding(startRateSpinner, config.rateSpecifiedProperty());

        JLabel unitLabel = new JLabel(Resources.getText("Units.KilobitPerSecond"));
        // The unit label follows the same visibility flag as the spinner, so the two appear and
        // disappear together.
        Bindings2.componentVisibleBinding(unitLabel, config.rateSpecifiedProperty());

        // Zero insets keep the mode box, spinner and unit label aligned with the other
        // single-component rows.
        JPanel startRatePanel = new JPanel(new MigLayout(new LC().insetsAll("0")));
        startRatePanel.add(startRateModeBox);
        startRatePanel.add(startRateSpinner);
        startRatePanel.add(unitLabel);

        // Aggressiveness is limited to 0 through 10 and starts at 10, matching the model's
        // default. A bound value outside this range conflicts with the spinner model's limits.
        JSpinner aggressivnessSpinner = TextComponents.commitOnValidEdit(new JSpinner(new SpinnerNumberModel(10, 0, 10, 1)));
        TextComponents.useDecimalEditor(aggressivnessSpinner);
        Bindings2.spinnerBinding(aggressivnessSpinner, config.aggressivenessProperty());
        Bindings2.componentEnabledBinding(aggressivnessSpinner, config.enableCongestionControlProperty());

        JCheckBox autoResumesCheckbox = new JCheckBox(Resources.getText("FileCatalystEndpointForm.Labels.AutoResumes"));
        Bindings2.toggleSelectedBinding(autoResumesCheckbox, config.autoResumesProperty());

        JCheckBox verifyIntegrityCheckbox = new JCheckBox(Resources.getText("FileCatalystEndpointForm.Labels.VerifyFileIntegrity"));
        Bindings2.toggleSelectedBinding(verifyIntegrityCheckbox, config.verifyIntegrityProperty());

        JComboBox<VerifyMode> fileIntegrityModeBox = new JComboBox<>(new SelectableListModel<VerifyMode>(VerifyMode.values()));
        ComboBoxSupport.setLabelFunction(fileIntegrityModeBox, value -> Resources.getText("FileCatalystEndpointForm.Labels.FileIntegrityMode." + value.name()));
        Bindings2.comboSelectionBinding(fileIntegrityModeBox, config.fileIntegrityModeProperty());
        // The integrity mode stays selectable only while verifyIntegrity is true.
        Bindings2.componentEnabledBinding(fileIntegrityModeBox, config.verifyIntegrityProperty());

        JCheckBox modificationTimestampCheckbox = new JCheckBox(Resources.getText("FileCatalystEndpointForm.Labels.FileModificationTimestamp"));
        Bindings2.toggleSelectedBinding(modificationTimestampCheckbox, config.modificationTimestampProperty());

        JCheckBox filePermissionsCheckbox = new JCheckBox(Resources.getText("FileCatalystEndpointForm.Labels.FilePermissions"));
        Bindings2.toggleSelectedBinding(filePermissionsCheckbox, config.filePermissionsProperty());

        JCheckBox temporaryNameCheckbox = new JCheckBox(Resources.getText("FileCatalystEndpointForm.Labels.TransferWithTemporaryName"));
        Bindings2.toggleSelectedBinding(temporaryNameCheckbox, config.transferWithTemporaryNameProperty());

        JComboBox<TempNamePosition> temporaryNameModeBox = new JComboBox<>(new SelectableListModel<TempNamePosition>(TempNamePosition.values()));
        ComboBoxSupport.setLabelFunction(temporaryNameModeBox, value -> Resources.getText("FileCatalystEndpointForm.Labels.TemporaryNameMode." + value.name()));
        Bindings2.comboSelectionBinding(temporaryNameModeBox, config.temporaryNameModeProperty());
        // The name position is editable only while transferring under a temporary name is checked.
        Bindings2.componentEnabledBinding(temporaryNameModeBox, config.transferWithTemporaryNameProperty());

        // Row order sets the visual order. The first block holds protocol and congestion settings;
        // after the separator, the empty-label row starts a checkbox column. There each
        // addCheckBoxWith pairs a checkbox with the combo it enables.
        builder.addRow("FileCatalystEndpointForm.Labels.Protocol", protocolCombobox)
               .addLabel("FileCatalystEndpointForm.Labels.CongestionControl").addCheckBoxes(congestionControlCheckbox)
               .addRow("FileCatalystEndpointForm.Labels.Strategy", strategyBox)
               .addRow("FileCatalystEndpointForm.Labels.StartRateMode", startRatePanel)
               .addRow("FileCatalystEndpointForm.Labels.Aggressiveness", aggressivnessSpinner)
               .addSeparator()
               .addLabel("").addCheckBoxes(autoResumesCheckbox)
               .addCheckBoxWith(verifyIntegrityCheckbox, fileIntegrityModeBox)
               .addCheckBoxes(modificationTimestampCheckbox)
               .addCheckBoxes(filePermissionsCheckbox)
               .addCheckBoxWith(temporaryNameCheckbox, temporaryNameModeBox);
    }
}
