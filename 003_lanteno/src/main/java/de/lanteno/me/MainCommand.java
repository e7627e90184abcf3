/*
 * Holds the command-line options for JCommander. Each annotated field takes the value of either of
 * its two option names, a long dotted form or a short form, and the getters pass the parsed values
 * on. Because of the separators setting, values are written as name=value, for example
 * --me.app.dir=/data. The setters let code fill in or override options without parsing.
 */
package de.lanteno.me;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

@Parameters(separators = "=")
public class MainCommand {

    /**
     * This is marked as the help option, so JCommander skips its checks for required options when
     * it is given.
     */
    @Parameter(names = { "--help", "-h" }, description = "Prints usage information to standard out", help = true)
    private boolean help;

    @Parameter(names = { "--debug", "-d" }, description = "Prints extra debug information and pretty-prints JSON output")
    private boolean debug;

    @Parameter(names = { "--version", "-v" }, description = "Prints version information to standard out")
    private boolean version;

    /**
     * Each storage directory is left null when its option is absent.
     */
    @Parameter(names = { "--de.lanteno.app.storage.appDir", "--me.app.dir" }, description = "Directory used as application storage directory")
    private String appDir;

    @Parameter(names = { "--de.lanteno.app.storage.logDir", "--me.log.dir" }, description = "Directory used for writing log files")
    private String logDir;

    @Parameter(names = { "--de.lanteno.app.storage.cacheDir", "--me.cache.dir" }, description = "Directory used to write cache files")
    private String cacheDir;

    @Parameter(names = { "--de.lanteno.app.storage.tmpDir", "--me.tmp.dir" }, description = "Directory used to write temp files")
    private String tmpDir;

    @Parameter(names = { "--de.lanteno.app.storage.systemAppDir", "--me.system.app.dir" }, description = "Directory used as system app directory")
    private String systemAppDir;

    /**
     * This class does not stop the license location and the license key from both being given;
     * only the descriptions ask the user to choose one.
     */
    @Parameter(names = { "--de.lanteno.me.license-location", "--me.license.location" }, description = "Location of the license.dat file. Use either this or --me.license.key")
    private String licenseLocation;

    @Parameter(names = { "--de.lanteno.app.license-key", "--me.license.key" }, description = "The license key. Use either this or --me.license.location")
    private String licenseKey;

    /**
     * Left null unless given; the value is kept as a plain string and is not checked here to be a
     * directory.
     */
    @Parameter(names = { "--de.lanteno.me.job-log-dir", "--me.job-log-dir" }, description = "Specifies a directory to write logs to for completed jobs as JSON files")
    private String jobLogDir;

    /**
     * Declared as Boolean rather than boolean, so it stays null when the option is absent and an
     * unset value can be told apart from false; clearCache below works the same way.
     */
    @Parameter(names = { "--de.lanteno.me.secure-endpoints", "--me.rest.secure-endpoints" }, description = "REST endpoints are secured with username and password if set to true")
    private Boolean secureEndpoints;

    @Parameter(names = {"--de.lanteno.me.clear-cache", "--me.clear-cache"}, description = "Meta data caches are clear on startup if set")
    private Boolean clearCache;

    /**
     * With password set, JCommander asks for this value on the console instead of taking it from
     * the command line; it has no description for usage output.
     */
    @Parameter(names = {"--de.lanteno.me.controller", "--me.controller"}, password = true)
    private String controller;

    public boolean
    isHelp() {
        return help;
    }

    public boolean
    isDebug() {
        return debug;
    }

    public boolean
    isVersion() {
        return version;
    }

    public String
    getAppDir() {
        return appDir;
    }

    public String
    getLogDir() {
        return logDir;
    }

    public String
    getCacheDir() {
        return cacheDir;
    }

    public String
    getTmpDir() {
        return tmpDir;
    }

    public String
    getSystemAppDir() {
        return systemAppDir;
    }

    public String
    getLicenseLocation() {
        return licenseLocation;
    }

    public String
    getLicenseKey() {
        return licenseKey;
    }

    public String
    getJobLogDir() {
        return jobLogDir;
    }

    public Boolean
    getSecureEndpoints() {
        return secureEndpoints;
    }

    public Boolean
    getClearCache() {
        return clearCache;
    }

    public String
    getController() {
        return controller;
    }

    /**
     * The setters write the fields directly with no checks, so a null or empty string is stored as
     * given.
     */
    public void setHelp(boolean help) {
        this.help = help;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setVersion(boolean version) {
        this.version = version;
    }

    public void setAppDir(String appDir) {
        this.appDir = appDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void setTmpDir(String tmpDir) {
        this.tmpDir = tmpDir;
    }

    public void setSystemAppDir(String systemAppDir) {
        this.systemAppDir = systemAppDir;
    }

    public void setLicenseLocation(String licenseLocation) {
        this.licenseLocation = licenseLocation;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setJobLogDir(String jobLogDir) {
        this.jobLogDir = jobLogDir;
    }

    public void setSecureEndpoints(Boolean secureEndpoints) {
        this.secureEndpoints = secureEndpoints;
    }

    public void setClearCache(Boolean clearCache) {
        this.clearCache = clearCache;
    }

    public void setController(String controller) {
        this.controller = controller;
    }
}
