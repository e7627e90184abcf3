/*
 * Immutable holder of vendor, application name, engine and foundation versions and build number,
 * date, branch and commit; every field is final and set once by the constructor and only read
 * through getters, so a single instance is shared as a bean by the banner printer and the ready
 * listener.
 */
package de.lanteno.me;

import de.lanteno.base.Version;

/**
 * Build and vendor information of the running engine, read once at start and shared as a bean.
 */
public class EngineSettings {

    private final String vendorName;
    private final String applicationName;
    private final Version version;
    private final Version foundationVersion;
    private final String buildNumber;
    private final long buildDate;
    private final String buildBranch;
    private final String buildCommit;

    /**
     * No argument is checked, so a null value passes through to its getter, and BannerPrinter then
     * prints it as "null".
     */
    public EngineSettings(String vendorName, String applicationName, Version version, Version foundationVersion,
                          String buildNumber, long buildDate, String buildBranch, String buildCommit) {
        this.vendorName = vendorName;
        this.applicationName = applicationName;
        this.version = version;
        this.foundationVersion = foundationVersion;
        this.buildNumber = buildNumber;
        this.buildDate = buildDate;
        this.buildBranch = buildBranch;
        this.buildCommit = buildCommit;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public Version getVersion() {
        return version;
    }

    public Version getFoundationVersion() {
        return foundationVersion;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    /**
     * The build date is kept as a raw long exactly as the creator passes it; no conversion happens
     * here.
     */
    public long getBuildDate() {
        return buildDate;
    }

    public String getBuildBranch() {
        return buildBranch;
    }

    public String getBuildCommit() {
        return buildCommit;
    }
}
