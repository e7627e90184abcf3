/*
 * Stores every FileCatalyst transfer option as a JavaFX property on top of the common connection
 * settings, so form controls and the controller can bind to and update the same values. Each field
 * starts with the default a new endpoint shows. rateSpecified is not an option of its own. It is
 * derived from the start rate mode through a listener and exists only to drive the visibility of
 * the rate input. Getters return the current property values for building the endpoint.
 */
package de.lanteno.mediatool.fileCatalyst;

import de.lanteno.media.components.filecatalyst.CongestionAlgorithm;
import de.lanteno.media.components.filecatalyst.StartRateMode;
import de.lanteno.media.components.filecatalyst.TempNamePosition;
import de.lanteno.media.components.filecatalyst.TransferMode;
import de.lanteno.media.components.filecatalyst.VerifyMode;
import de.lanteno.mediatool.endpoint.ConnectionSettings;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public class FileCatalystSettingsModel extends ConnectionSettings {
    /**
     * Defaults for a new endpoint: UDP, congestion control on with the loss-based algorithm and
     * automatic start rate, and aggressiveness at the top of its 0–10 range. Resume, integrity
     * checking and temporary prefix names are on; timestamps and permissions are off.
     */
    private ObjectProperty<TransferMode> protocol = new SimpleObjectProperty<>(TransferMode.UDP);
    private BooleanProperty enableCongestionControl = new SimpleBooleanProperty(true);
    private ObjectProperty<CongestionAlgorithm> strategy = new SimpleObjectProperty<>(CongestionAlgorithm.LOSS_BASED);
    private ObjectProperty<StartRateMode> startRateMode = new SimpleObjectProperty<>(StartRateMode.AUTO);
    /**
     * Only meaningful when the start rate mode is SPECIFY; otherwise it is kept but hidden in the
     * form.
     */
    private IntegerProperty startRate = new SimpleIntegerProperty(0);
    private IntegerProperty aggressiveness = new SimpleIntegerProperty(10);
    private BooleanProperty autoResumes = new SimpleBooleanProperty(true);
    private BooleanProperty verifyIntegrity = new SimpleBooleanProperty(true);
    private ObjectProperty<VerifyMode> fileIntegrityMode = new SimpleObjectProperty<>(VerifyMode.FULL);
    private BooleanProperty modificationTimestamp = new SimpleBooleanProperty(false);
    private BooleanProperty filePermissions = new SimpleBooleanProperty(false);
    private BooleanProperty transferWithTemporaryName = new SimpleBooleanProperty(true);
    private ObjectProperty<TempNamePosition> temporaryNameMode = new SimpleObjectProperty<>(TempNamePosition.PREFIX);
    /**
     * Sent to the transfer settings as the rate policy; the form shows no control for it, so it
     * keeps this value or the one read from the endpoint.
     */
    private IntegerProperty parallelStreams = new SimpleIntegerProperty(5);
    /**
     * Starts false because the initial start rate mode is AUTO, not SPECIFY. The listener only
     * reacts to later changes, so this starting value must match the initial mode by hand.
     */
    private BooleanProperty rateSpecified = new SimpleBooleanProperty(false);

    {
        // rateSpecified tracks whether the start rate mode is SPECIFY
        startRateModeProperty().addListener((observable, oldValue, newValue) -> {
            // The listener fires only when the mode actually changes. Switching from AUTO to
            // SPECIFY sets the flag true, and any other mode sets it false.
            rateSpecified.setValue(newValue == StartRateMode.SPECIFY);
        });
    }


    public TransferMode getProtocol() {
        return protocol.get();
    }

    public ObjectProperty<TransferMode> protocolProperty() {
        return protocol;
    }

    public CongestionAlgorithm getStrategy() {
        return strategy.get();
    }

    public ObjectProperty<CongestionAlgorithm> strategyProperty() {
        return strategy;
    }

    public StartRateMode getStartRateMode() {
        return startRateMode.get();
    }

    public ObjectProperty<StartRateMode> startRateModeProperty() {
        return startRateMode;
    }

    public int getAggressiveness() {
        return aggressiveness.get();
    }

    public IntegerProperty aggressivenessProperty() {
        return aggressiveness;
    }

    public boolean isAutoResumes() {
        return autoResumes.get();
    }

    public BooleanProperty autoResumesProperty() {
        return autoResumes;
    }

    public VerifyMode getFileIntegrityMode() {
        return fileIntegrityMode.get();
    }

    public ObjectProperty<VerifyMode> fileIntegrityModeProperty() {
        return fileIntegrityMode;
    }

    public boolean isModificationTimestamp() {
        return modificationTimestamp.get();
    }

    public BooleanProperty modificationTimestampProperty() {
        return modificationTimestamp;
    }

    public boolean isFilePermissions() {
        return filePermissions.get();
    }

    public BooleanProperty filePermissionsProperty() {
        return filePermissions;
    }

    public TempNamePosition getTemporaryNameMode() {
        return temporaryNameMode.get();
    }

    public ObjectProperty<TempNamePosition> temporaryNameModeProperty() {
        return temporaryNameMode;
    }

    public boolean isVerifyIntegrity() {
        return verifyIntegrity.get();
    }

    public BooleanProperty verifyIntegrityProperty() {
        return verifyIntegrity;
    }

    public boolean isTransferWithTemporaryName() {
        return transferWithTemporaryName.get();
    }

    public BooleanProperty transferWithTemporaryNameProperty() {
        return transferWithTemporaryName;
    }

    public int getParallelStreams() {
        return parallelStreams.get();
    }

    public IntegerProperty parallelStreamsProperty() {
        return parallelStreams;
    }

    public int getStartRate() {
        return startRate.get();
    }

    public IntegerProperty startRateProperty() {
        return startRate;
    }

    public boolean isEnableCongestionControl() {
        return enableCongestionControl.get();
    }

    public BooleanProperty enableCongestionControlProperty() {
        return enableCongestionControl;
    }

    /**
     * Read-only in intent: callers should change startRateMode, since writing here directly is
     * overwritten on the next mode change.
     */
    public boolean isRateSpecified() {
        return rateSpecified.get();
    }

    public BooleanProperty rateSpecifiedProperty() {
        return rateSpecified;
    }
}
