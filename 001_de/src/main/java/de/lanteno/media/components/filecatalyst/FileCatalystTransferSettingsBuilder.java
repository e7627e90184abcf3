/*
 * Collects FileCatalystTransferSettings values through chained with-methods, and build passes them
 * all to the settings constructor. Each with-method overwrites its field and returns the same
 * builder, so calls can come in any order and a later call wins. Fields never set keep Java
 * defaults: null for the mode, congestion control, verify mode and temp name position, false for
 * the flags and 0 for ratePolicy.
 */
package de.lanteno.media.components.filecatalyst;

public class FileCatalystTransferSettingsBuilder {
    private TransferMode mode;
    private boolean congestionControlEnabled;
    private FileCatalystCongestionControl congestionControl;
    private boolean autoResume;
    private boolean verifyIntegrity;
    private VerifyMode verifyMode;
    private boolean maintainLastModified;
    private boolean maintainPermissions;
    private boolean transferWithTempName;
    private TempNamePosition tempNamePosition;
    private int ratePolicy;

  /**
   * Static entry point; each call starts a new builder with all defaults.
   */
  public static FileCatalystTransferSettingsBuilder create() {
      return new FileCatalystTransferSettingsBuilder();
    }


    public FileCatalystTransferSettingsBuilder withMode(TransferMode mode) {
        this.mode = mode;
        return this;
    }

    public FileCatalystTransferSettingsBuilder withCongestionControlEnabled(boolean congestionControlEnabled) {
        this.congestionControlEnabled = congestionControlEnabled;
        return this;
    }

    /**
     * Must be set before the settings reach FileCatalystConnection, which dereferences it to read
     * the algorithm, start rate mode and aggression.
     */
    public FileCatalystTransferSettingsBuilder withCongestionControl(FileCatalystCongestionControl congestionControl) {
        this.congestionControl = congestionControl;
        return this;
    }

    public FileCatalystTransferSettingsBuilder withAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
        return this;
    }

    public FileCatalystTransferSettingsBuilder withVerifyIntegrity(boolean verifyIntegrity) {
        this.verifyIntegrity = verifyIntegrity;
        return this;
    }

    public FileCatalystTransferSettingsBuilder withVerifyMode(VerifyMode verifyMode) {
        this.verifyMode = verifyMode;
        return this;
    }

    public FileCatalystTransferSettingsBuilder withMaintainLastModified(boolean maintainLastModified) {
        this.maintainLastModified = maintainLastModified;
        return this;
    }

    public FileCatalystTransferSettingsBuilder withMaintainPermissions(boolean maintainPermissions) {
        this.maintainPermissions = maintainPermissions;
        return this;
    }

    public FileCatalystTransferSettingsBuilder withTransferWithTempName(boolean transferWithTempName) {
        this.transferWithTempName = transferWithTempName;
        return this;
    }

    public FileCatalystTransferSettingsBuilder withTempNamePosition(TempNamePosition tempNamePosition) {
        this.tempNamePosition = tempNamePosition;
        return this;
    }

    public FileCatalystTransferSettingsBuilder withRatePolicy(int ratePolicy) {
        this.ratePolicy = ratePolicy;
        return this;
    }

    /**
     * Does no validation and copies the builder's current values into a new object, so the builder
     * can be reused; later with-calls do not change settings already built.
     */
    public FileCatalystTransferSettings build() {
        return new FileCatalystTransferSettings(mode, congestionControlEnabled, congestionControl, autoResume, verifyIntegrity,
                verifyMode, maintainLastModified, maintainPermissions, transferWithTempName, tempNamePosition, ratePolicy);
    }
}
