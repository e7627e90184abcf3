/*
 * Holds the FileCatalyst endpoint options as observable JavaFX properties, so the form can bind
 * widgets to them and the controller can read and set them. Each option has a getter for its
 * current value and an accessor for the property itself. Defaults are UDP, congestion control on
 * with a loss-based strategy, automatic start rate, limit 0 and aggressiveness 10, auto resume on,
 * full integrity verification, no timestamp or permission copying, and temporary names in prefix
 * mode with length 5. One extra flag, specifyRate, is not an option of its own but is derived from
 * the start rate mode.
 */
package de.lanteno.mediatool.fileCatalyst;

import de.lanteno.media.components.transfer.filecatalyst.RateMode;
import de.lanteno.media.components.transfer.filecatalyst.CongestionStrategy;
import de.lanteno.media.components.transfer.filecatalyst.IntegrityMode;
import de.lanteno.media.components.transfer.filecatalyst.TransferProtocol;
import de.lanteno.media.components.transfer.filecatalyst.TemporaryNameMode;
import de.lanteno.mediatool.delivery.SettingsModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public class FileCatalystEndpointModel extends SettingsModel {
	private ObjectProperty<TransferProtocol> protocol = new SimpleObjectProperty<>(TransferProtocol.UDP);
	private BooleanProperty enableCongestionControl = new SimpleBooleanProperty(true);
	private ObjectProperty<CongestionStrategy> congestionStrategy = new SimpleObjectProperty<>(
			CongestionStrategy.LOSS_BASED);
	private ObjectProperty<RateMode> startRateMode = new SimpleObjectProperty<>(RateMode.AUTO);
	/**
	 * The form shows this limit only while specifyRate is true, and its spinner keeps the value
	 * between 0 and Integer.MAX_VALUE.
	 */
	private IntegerProperty bandwidthLimit = new SimpleIntegerProperty(0);
	/**
	 * The default of 10 is the top of the form spinner's range of 0 to 10.
	 */
	private IntegerProperty aggressiveness = new SimpleIntegerProperty(10);
	private BooleanProperty autoResume = new SimpleBooleanProperty(true);
	private BooleanProperty verifyFileIntegrity = new SimpleBooleanProperty(true);
	private ObjectProperty<IntegrityMode> fileIntegrityMode = new SimpleObjectProperty<>(IntegrityMode.FULL);
	private BooleanProperty fileModificationTimestamp = new SimpleBooleanProperty(false);
	private BooleanProperty filePermissions = new SimpleBooleanProperty(false);
	private BooleanProperty transferWithTemporaryName = new SimpleBooleanProperty(true);
	private ObjectProperty<TemporaryNameMode> temporaryNameMode = new SimpleObjectProperty<>(TemporaryNameMode.PREFIX);
	private IntegerProperty temporaryNameLength = new SimpleIntegerProperty(5);

	/**
	 * Derived flag: the constructor's listener keeps it in step with startRateMode, and the form
	 * uses it to show or hide the bandwidth limit. The controller neither stores nor restores it.
	 * Its initial false matches the initial AUTO mode, because the listener only fires on later
	 * changes.
	 */
	private BooleanProperty specifyRate = new SimpleBooleanProperty(false);

	public FileCatalystEndpointModel() {
		super();

		// an explicit start rate only applies when the rate mode is SPECIFY
		startRateModeProperty().addListener((observable, oldValue, newValue) -> {
			// A null mode gives false, as does any mode other than SPECIFY. For example, switching
			// from AUTO to SPECIFY sets the flag to true, and switching back to AUTO sets it to
			// false.
			specifyRate.setValue(newValue == RateMode.SPECIFY);
		});
	}

	public TransferProtocol getProtocol() {
		return protocol.get();
	}

	public ObjectProperty<TransferProtocol> protocolProperty() {
		return protocol;
	}

	public CongestionStrategy getCongestionStrategy() {
		return congestionStrategy.get();
	}

	public ObjectProperty<CongestionStrategy> congestionStrategyProperty() {
		return congestionStrategy;
	}

	public RateMode getStartRateMode() {
		return startRateMode.get();
	}

	public ObjectProperty<RateMode> startRateModeProperty() {
		return startRateMode;
	}

	public int getAggressiveness() {
		return aggressiveness.get();
	}

	public IntegerProperty aggressivenessProperty() {
		return aggressiveness;
	}

	public boolean isAutoResume() {
		return autoResume.get();
	}

	public BooleanProperty autoResumeProperty() {
		return autoResume;
	}

	public IntegrityMode getFileIntegrityMode() {
		return fileIntegrityMode.get();
	}

	public ObjectProperty<IntegrityMode> fileIntegrityModeProperty() {
		return fileIntegrityMode;
	}

	public boolean isFileModificationTimestamp() {
		return fileModificationTimestamp.get();
	}

	public BooleanProperty fileModificationTimestampProperty() {
		return fileModificationTimestamp;
	}

	public boolean isFilePermissions() {
		return filePermissions.get();
	}

	public BooleanProperty filePermissionsProperty() {
		return filePermissions;
	}

	public TemporaryNameMode getTemporaryNameMode() {
		return temporaryNameMode.get();
	}

	public ObjectProperty<TemporaryNameMode> temporaryNameModeProperty() {
		return temporaryNameMode;
	}

	public boolean isVerifyFileIntegrity() {
		return verifyFileIntegrity.get();
	}

	public BooleanProperty verifyFileIntegrityProperty() {
		return verifyFileIntegrity;
	}

	public boolean isTransferWithTemporaryName() {
		return transferWithTemporaryName.get();
	}

	public BooleanProperty transferWithTemporaryNameProperty() {
		return transferWithTemporaryName;
	}

	public int getTemporaryNameLength() {
		return temporaryNameLength.get();
	}

	public IntegerProperty temporaryNameLengthProperty() {
		return temporaryNameLength;
	}

	public int getBandwidthLimit() {
		return bandwidthLimit.get();
	}

	public IntegerProperty bandwidthLimitProperty() {
		return bandwidthLimit;
	}

	public boolean isEnableCongestionControl() {
		return enableCongestionControl.get();
	}

	public BooleanProperty enableCongestionControlProperty() {
		return enableCongestionControl;
	}

	/**
	 * Reports the derived flag, which is not among the values fillSettings writes.
	 */
	public boolean isSpecifyRate() {
		return specifyRate.get();
	}

	public BooleanProperty specifyRateProperty() {
		return specifyRate;
	}

}
