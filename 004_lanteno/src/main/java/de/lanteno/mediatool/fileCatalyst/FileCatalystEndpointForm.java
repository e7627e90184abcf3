/*
 * Builds the Swing form for FileCatalyst endpoint settings from the controller's model. Each
 * widget is bound to one model property through Bindings2, and dependent widgets have their
 * enabled or visible state bound to a switch property, so the controls react to model changes
 * without extra code in this class. Combo box entries are labelled by looking up a resource key
 * made from a fixed prefix plus the enum constant's name. The widgets are then handed to the
 * FormBuilder in display order.
 */
package de.lanteno.mediatool.fileCatalyst;

import de.lanteno.media.components.transfer.filecatalyst.RateMode;
import de.lanteno.media.components.transfer.filecatalyst.CongestionStrategy;
import de.lanteno.media.components.transfer.filecatalyst.IntegrityMode;
import de.lanteno.media.components.transfer.filecatalyst.TransferProtocol;
import de.lanteno.media.components.transfer.filecatalyst.TemporaryNameMode;
import de.lanteno.mediatool.delivery.FormView;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.spinner.SpinnerUtils;

import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class FileCatalystEndpointForm extends FormView<FileCatalystEndpointModel> {

	@Inject
	public FileCatalystEndpointForm(FileCatalystEndpointController controller) {
		super(controller);
	}

	@Override
	protected void buildForm(FormBuilder fb) {
		FileCatalystEndpointModel model = controller.getModel();

		JComboBox<TransferProtocol> protocol = new JComboBox<>(new SelectableListModel<>(TransferProtocol.values()));
		Bindings2.bindSelection(protocol, model.protocolProperty());
		// Label lookup example: TransferProtocol.UDP is shown with the text stored under
		// "FileCatalystEndpointForm.Labels.Protocol.UDP".
		ComboBoxSupport.install(protocol, value -> Resources.getString("FileCatalystEndpointForm.Labels.Protocol." + value.name()));

		JCheckBox enableCongestionControl = new JCheckBox(
				Resources.getString("FileCatalystEndpointForm.Labels.EnableCongestionControl"));
		Bindings2.bindSelected(enableCongestionControl, model.enableCongestionControlProperty());

		JComboBox<CongestionStrategy> congestionStrategy = new JComboBox<>(
				new SelectableListModel<>(CongestionStrategy.values()));
		Bindings2.bindSelection(congestionStrategy, model.congestionStrategyProperty());
		// Strategy, start rate mode, bandwidth limit and aggressiveness all take their enabled
		// state from enableCongestionControl, so unticking that box greys out the whole congestion
		// group.
		Bindings2.bindEnabled(congestionStrategy, model.enableCongestionControlProperty());
		ComboBoxSupport.install(congestionStrategy, value -> Resources.getString("FileCatalystEndpointForm.Labels.Strategy." + value.name()));

		JComboBox<RateMode> startRateMode = new JComboBox<>(new SelectableListModel<>(RateMode.values()));
		Bindings2.bindSelection(startRateMode, model.startRateModeProperty());
		Bindings2.bindEnabled(startRateMode, model.enableCongestionControlProperty());
		ComboBoxSupport.install(startRateMode,
				value -> Resources.getString("FileCatalystEndpointForm.Labels.StartRateMode." + value.name()));
		// The bandwidth limit spinner accepts whole numbers from 0 up to Integer.MAX_VALUE in
		// steps of 1, starting at 0.
		JSpinner bandwidthLimit = SpinnerUtils.configure(new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1)));
		SpinnerUtils.installEditorSupport(bandwidthLimit);
		Bindings2.bindValue(bandwidthLimit, model.bandwidthLimitProperty());
		Bindings2.bindEnabled(bandwidthLimit, model.enableCongestionControlProperty());
		// The limit and its unit label are visible only while specifyRate is true, which the model
		// derives from the start rate mode being SPECIFY; with AUTO both are hidden.
		Bindings2.bindVisible(bandwidthLimit, model.specifyRateProperty());
		JLabel kiloBitPerSec = new JLabel(Resources.getString("Units.KilobitPerSecond"));
		Bindings2.bindVisible(kiloBitPerSec, model.specifyRateProperty());
		// Zero insets let the rate mode box, limit spinner and unit label share a single form
		// field without extra padding.
		JPanel panel1 = new JPanel(new MigLayout(new LC().insetsAll("0")));
		panel1.add(startRateMode);
		panel1.add(bandwidthLimit);
		panel1.add(kiloBitPerSec);
		// Aggressiveness is limited to 0 through 10 in steps of 1, starting at 10, the same as the
		// model's default.
		JSpinner aggressiveness = SpinnerUtils.configure(new JSpinner(new SpinnerNumberModel(10, 0, 10, 1)));
		SpinnerUtils.installEditorSupport(aggressiveness);
		Bindings2.bindValue(aggressiveness, model.aggressivenessProperty());
		Bindings2.bindEnabled(aggressiveness, model.enableCongestionControlProperty());

		JCheckBox autoResume = new JCheckBox(Resources.getString("FileCatalystEndpointForm.Labels.AutoResumes"));
		Bindings2.bindSelected(autoResume, model.autoResumeProperty());

		JCheckBox verifyFileIntegrity = new JCheckBox(
				Resources.getString("FileCatalystEndpointForm.Labels.VerifyFileIntegrity"));
		Bindings2.bindSelected(verifyFileIntegrity, model.verifyFileIntegrityProperty());

		JComboBox<IntegrityMode> fileIngetrityMode = new JComboBox<>(
				new SelectableListModel<>(IntegrityMode.values()));
		ComboBoxSupport.install(fileIngetrityMode,
				value -> Resources.getString("FileCatalystEndpointForm.Labels.FileIntegrityMode." + value.name()));
		Bindings2.bindSelection(fileIngetrityMode, model.fileIntegrityModeProperty());
		// The integrity mode box is enabled only while file integrity verification is ticked;
		// temporary name mode is tied to transferWithTemporaryName the same way below.
		Bindings2.bindEnabled(fileIngetrityMode, model.verifyFileIntegrityProperty());

		JCheckBox fileModTime = new JCheckBox(
				Resources.getString("FileCatalystEndpointForm.Labels.FileModificationTimestamp"));
		Bindings2.bindSelected(fileModTime, model.fileModificationTimestampProperty());

		JCheckBox filePermissions = new JCheckBox(Resources.getString("FileCatalystEndpointForm.Labels.FilePermissions"));
		Bindings2.bindSelected(filePermissions, model.filePermissionsProperty());

		JCheckBox transferWithTemporaryName = new JCheckBox(
				Resources.getString("FileCatalystEndpointForm.Labels.TransferWithTemporaryName"));
		Bindings2.bindSelected(transferWithTemporaryName, model.transferWithTemporaryNameProperty());
		JComboBox<TemporaryNameMode> temporaryNameMode = new JComboBox<>(
				new SelectableListModel<>(TemporaryNameMode.values()));
		ComboBoxSupport.install(temporaryNameMode,
				value -> Resources.getString("FileCatalystEndpointForm.Labels.TemporaryNameMode." + value.name()));
		Bindings2.bindSelection(temporaryNameMode, model.temporaryNameModeProperty());
		Bindings2.bindEnabled(temporaryNameMode, model.transferWithTemporaryNameProperty());

		// Rows appear in this chained order. addCheckBoxWithField adds each checkbox together with
		// the combo box whose enabled state it drives, and the separator splits the congestion
		// group from the file handling options.
		fb.addField("FileCatalystEndpointForm.Labels.Protocol", protocol)
				.addLabel("FileCatalystEndpointForm.Labels.CongestionControl")
				.addCheckBoxes(enableCongestionControl)
				.addField("FileCatalystEndpointForm.Labels.Strategy", congestionStrategy)
				.addField("FileCatalystEndpointForm.Labels.StartRateMode", panel1)
				.addField("FileCatalystEndpointForm.Labels.Aggressiveness", aggressiveness)
				.addSeparator()
				.addLabel("")
				.addCheckBoxes(autoResume)
				.addCheckBoxWithField(verifyFileIntegrity, fileIngetrityMode)
				.addCheckBoxes(fileModTime)
				.addCheckBoxes(filePermissions)
				.addCheckBoxWithField(transferWithTemporaryName, temporaryNameMode);
	}

}
