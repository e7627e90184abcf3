package de.lanteno.media.components.filecatalyst;

/**
 * Defines the transfer settings of the FileCatalyst transfer endpoint
 */
public class FileCatalystTransferSettings {

    /**
     * Defines the transfer mode, AUTO, TCP or UDP.
     */
    private TransferMode mode;

    /**
     * Enables or disables congestion control.
     */
    private boolean congestionControlEnabled;

    /**
     * Defines the congestion control settings
     */
    private FileCatalystCongestionControl congestionControl;

    /**
     * Enables or disables auto-resume.
     */
    private boolean autoResume;

    /**
     * Enables or disables integrity verification on the uploaded file.
     */
    private boolean verifyIntegrity;

    /**
     * The integrity verification mode.
     */
    private VerifyMode verifyMode;

    /**
     * Enables or disables maintaining of the last modified date and time of the transferred file.
     */
    private boolean maintainLastModified;

    /**
     * Enables or disables maintaining the UNIX permissions of transferred files.
     */
    private boolean maintainPermissions;

    /**
     * Enables or disables transferring with and renaming files according to a temp-name.
     */
    private boolean transferWithTempName;

    /**
     * The position of the temporary transfer-name, it can be suffix or prefix
     */
    private TempNamePosition tempNamePosition;

    /**
     * Held and returned exactly as given.
     */
    private int ratePolicy;

    /**
     * Takes every setting in one call with no checks. A null mode, congestion control, verify mode
     * or temp name position only fails later, when a connection applies the settings.
     */
    public FileCatalystTransferSettings(TransferMode mode, boolean congestionControlEnabled, FileCatalystCongestionControl congestionControl, boolean autoResume, boolean verifyIntegrity, VerifyMode verifyMode, boolean maintainLastModified, boolean maintainPermissions, boolean transferWithTempName, TempNamePosition tempNamePosition, int ratePolicy) {
        this.mode = mode;
        this.congestionControlEnabled = congestionControlEnabled;
        this.congestionControl = congestionControl;
        this.autoResume = autoResume;
        this.verifyIntegrity = verifyIntegrity;
        this.verifyMode = verifyMode;
        this.maintainLastModified = maintainLastModified;
        this.maintainPermissions = maintainPermissions;
        this.transferWithTempName = transferWithTempName;
        this.tempNamePosition = tempNamePosition;
        this.ratePolicy = ratePolicy;
    }

    /**
     * Must not be null, because connections read its numeric code.
     */
    public TransferMode getMode() {
        return mode;
    }

    public boolean isCongestionControlEnabled() {
        return congestionControlEnabled;
    }

    /**
     * Must not be null, because connections always read its algorithm and start rate mode.
     */
    public FileCatalystCongestionControl getCongestionControl() {
        return congestionControl;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public boolean isVerifyIntegrity() {
        return verifyIntegrity;
    }

    /**
     * Read by connections even when verification is disabled, so it must always be set.
     */
    public VerifyMode getVerifyMode() {
        return verifyMode;
    }

    public boolean isMaintainLastModified() {
        return maintainLastModified;
    }

    public boolean isMaintainPermissions() {
        return maintainPermissions;
    }

    public boolean isTransferWithTempName() {
        return transferWithTempName;
    }

    /**
     * Read by connections even when temporary names are disabled, so it must always be set.
     */
    public TempNamePosition getTempNamePosition() {
        return tempNamePosition;
    }

    public int getRatePolicy() {
        return ratePolicy;
    }
}
