/*
 * Prepares a media engine process in two phases: a static initialize that loads native SDKs,
 * registers a shutdown hook, and turns build metadata and command-line options into system
 * properties and static fields, then a Spring configuration that builds the engine's services from
 * them. initialize must run before the Spring context is created, because mediaEngineProperties()
 * and mediaEngineBuildProperties() read the static fields it fills. Services are wired on two
 * event buses: every event published on eventService() is handed on to programEventService().
 * Several services rely on javax lifecycle annotations or injected fields, so their bean methods
 * name init and destroy methods or set fields by reflection.
 */
package de.lanteno.me;

import com.beust.jcommander.JCommander;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.event.EventBus;
import de.lanteno.support.events.DefaultEventBus;
import de.lanteno.inject.license.LicenseStorage;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.StorageOptions;
import de.lanteno.apple.frameworks.jni.AppleFrameworksLoader;
import de.lanteno.apple.frameworks.jni.mediatoolbox.MTProfessionalVideoWorkflow;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTProfessionalVideoWorkflow;
import de.lanteno.base.Version;
import de.lanteno.braw.BlackmagicRawAPIDispatch;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.base.ThrowingTask;
import de.lanteno.e.LockFactory;
import de.lanteno.lock.LockFactoryRegistry;
import de.lanteno.me.licensing.LicenseFeatureChecker;
import de.lanteno.me.licensing.LicenseProvider;
import de.lanteno.me.metadata.MetadataInspector;
import de.lanteno.me.metadata.OsxTranscodingEngine;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityManager;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.BooleanFlag;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.index.RootsIndexer;
import de.lanteno.media.components.index.MediaProvider;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.metadata.MediaCacheManager;
import de.lanteno.media.components.metadata.preanalyze.PreAnalyzeService;
import de.lanteno.media.components.proxystorage.ProxyStoragePolicy;
import de.lanteno.media.components.proxystorage.ProxyStorageRegistry;
import de.lanteno.media.components.rest.UserAgent;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.media.components.mm.devices.WindowsVolumeService;
import de.lanteno.media.components.index.VolumeProviderService;
import de.lanteno.media.components.index.VolumeService;
import de.lanteno.red.InitializeOptions;
import de.lanteno.red.InitializeStatus;
import de.lanteno.red.R3DSDK;
import de.lanteno.red.REDCL;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.solr.SolrManager;
import de.lanteno.platform.HardwareSupport;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

@Configuration
@NativeLibrary(name = "me")
public class MediaEngineConfig {

    /**
     * Used only when the matching system property is unset or empty.
     */
    private static final String DEFAULT_OEM_ID = "lanteno";
    private static final String DEFAULT_APP_NAME = "Media Engine";

    private static final Logger logger = LoggerFactory.getLogger(MediaEngineConfig.class);

    /**
     * Guards initialize so that its body runs at most once per JVM.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * These static fields are filled by initialize and read later by the bean methods, which is
     * why the class needs that call first.
     */
    private static String vendorName;
    private static String applicationName;
    private static Version version;
    private static Version foundationVersion;
    private static String buildNumber;
    private static long buildDate;
    private static String buildBranch;
    private static String buildCommit;
    /**
     * Stays null unless the command line turned it on; it is never set to false.
     */
    private static Boolean clearCache;
    private static String jobLogDir;
    /**
     * Holds the decoded first part of the controller argument, not the raw argument.
     */
    private static String controller;

    /**
     * Stored by initialize and handed out unchanged by the mediaEngineBuildProperties() bean.
     */
    private static EngineSettings mediaEngineBuildProperties;

    /**
     * Entry point without command-line arguments; appDir may be null, in which case no storage
     * directory properties are derived from it.
     */
    public static void initialize(@Nullable final File appDir) {
        initialize(appDir, new String[0]);
    }

    /**
     * Entry point for a command line only; no base directory is given, so directories come from
     * the options alone.
     */
    static EngineSettings initialize(@Nonnull final String[] args) {
        return initialize(null, args);
    }

    static EngineSettings initialize(@Nullable final File appDir,
                                     @Nonnull final String[] args) {
        // getAndSet lets only the first caller, even across threads, run the rest; a later caller
        // ignores its own appDir and args and gets whatever the first call has stored so far,
        // which is null until that call finishes.
        if (initialized.getAndSet(true)) {
            logger.warn("Frameworks have already been initialized");
            return mediaEngineBuildProperties;
        }

        logger.debug("Initializing frameworks");

        // On Mac the Apple frameworks are loaded before the professional video decoders and format
        // readers are registered through them.
        if (HardwareSupport.isMac()) {
            AppleFrameworksLoader.load();
            VTProfessionalVideoWorkflow.VTRegisterProfessionalVideoWorkflowVideoDecoders();
            MTProfessionalVideoWorkflow.MTRegisterProfessionalVideoWorkflowFormatReaders();
        }

        // Only Windows loads the FFmpeg libraries here; Mac and other platforms skip this step.
        if (HardwareSupport.isWindows()) {
            Library.loadLibraries(FFmpegLibrary.class);
        }

        // The OpenCL option is chosen only when getLibrarySuffix() returns REDCL Status_Ok,
        // otherwise no option is passed. A failed initialization is only logged with the SDK
        // version, so startup goes on without the R3D SDK.
        if (R3DSDK.initialize(R3DSDK.getLibrarySuffix() == REDCL.Status.Status_Ok
                                     ? InitializeOptions.OPTION_RED_OPENCL
                                     : InitializeOptions.OPTION_RED_NONE) != InitializeStatus.ISInitializeOK) {
            logger.warn("Failed to load: {}", R3DSDK.getSdkVersion());
        } else {
            logger.info(R3DSDK.getSdkVersion());
        }

        try {
            // Any exception from the Blackmagic SDK is logged and startup goes on.
            BlackmagicRawAPIDispatch.initialize();

            logger.info("Initialized Blackmagic raw sdk");
        } catch (final Exception e) {
            logger.warn("Failed to initialize Blackmagic raw sdk", e);
        }

        // Loads the native library named by this class's NativeLibrary annotation, after the
        // platform and SDK libraries above.
        Library.loadLibraries(MediaEngineConfig.class);

        // The hook runs at JVM exit and finalizes the R3D SDK before releasing the Blackmagic one;
        // a failure in the release is logged so the hook can finish.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.debug("Finalizing frameworks");

            R3DSDK.FinalizeSdk();

            try {
                BlackmagicRawAPIDispatch.release();
            } catch (final Exception e) {
                logger.warn("Failed to finalize Blackmagic raw sdk", e);
            }
        }));

        System.setProperty("mountpoint.disableFileWatchers", "true");

        // Defaults apply only when the property is missing or empty, so a value passed with -D on
        // the JVM command line wins.
        if (Strings.isNullOrEmpty(System.getProperty("lanteno.oem.id"))) {
            System.setProperty("lanteno.oem.id", DEFAULT_OEM_ID);
        }

        if (Strings.isNullOrEmpty(System.getProperty("lanteno.app.name"))) {
            System.setProperty("lanteno.app.name", DEFAULT_APP_NAME);
        }

        // Only the first letter is upper-cased, e.g. "lanteno" becomes "Lanteno".
        vendorName = StringUtils.capitalize(System.getProperty("lanteno.oem.id"));
        applicationName = System.getProperty("lanteno.app.name");

        // The relative name resolves in MediaEngine's package, so the properties file must be
        // packaged next to that class.
        try (final InputStream inputStream = MediaEngine.class.getResourceAsStream("project.properties")) {
            final Properties properties = new Properties();
            properties.load(inputStream);

            // An unfiltered placeholder becomes "0.0.0-IDE" and single quotes are stripped, so
            // "'2.1.0'" parses as 2.1.0 and "@VERSION@" as 0.0.0-IDE.
            version = Version.parse(properties.getProperty("project.ext.version")
                                            .replace("@VERSION@", "0.0.0-IDE")
                                            .replaceAll("'", ""));

            // Same rule as the version: the placeholder becomes 0.0.0-IDE and quotes are removed
            // before parsing.
            foundationVersion = Version.parse(properties.getProperty("project.ext.foundationVersion")
                                                      .replace("@FOUNDATION_VERSION@", "0.0.0-IDE")
                                                      .replaceAll("'", ""));

            // The build number comes from a system property, not from the file; when it is absent
            // the text "<IDE Build>" is used.
            final String buildNumberProperty = System.getProperty("lanteno.build.number");

            //noinspection ReplaceNullCheck
            buildNumber = buildNumberProperty == null
                    ? "<IDE Build>"
                    : buildNumberProperty;

            // The timestamp is parsed with its offset and stored as epoch milliseconds; an
            // unfiltered placeholder is replaced by the current time, so such a build reports its
            // start time as build date.
            buildDate = OffsetDateTime.parse(properties.getProperty("project.ext.buildTimestamp")
                                                     .replace("@BUILD_TIMESTAMP@", OffsetDateTime.now().toString())
                                                     .replaceAll("'", ""))
                    .toInstant()
                    .toEpochMilli();

            // Branch and commit are taken as written, minus single quotes; they get no placeholder
            // default.
            buildBranch = properties.getProperty("project.ext.buildBranch")
                    .replaceAll("'", "");
            buildCommit = properties.getProperty("project.ext.buildCommit")
                    .replaceAll("'", "");
        } catch (final Exception exception) {
            // Any failure while reading or parsing ends initialize here: unchecked exceptions are
            // rethrown unchanged, checked ones wrapped in RuntimeException, and none of the later
            // steps run.
            logger.error("MediaEngine failed in static initializer", exception);

            Throwables.throwIfUnchecked(exception);

            throw new RuntimeException(exception);
        }

        // Name and vendor are published only after the defaults above are settled, so they are
        // never null here.
        System.setProperty("de.lanteno.app.storage.appName", applicationName);
        System.setProperty("de.lanteno.app.storage.vendorName", vendorName);

        // Example: appDir "/srv/me" gives appDir "/srv/me/application", logDir "/srv/me/logs", and
        // cache, tmp and system under "/srv/me". These run before the command line is parsed, so
        // any matching option below replaces them.
        if (appDir != null) {
            final File appAppDir = new File(appDir, "application");
            logger.debug("Setting app dir system property to {}", appAppDir);
            System.setProperty("de.lanteno.app.storage.appDir", appAppDir.getAbsolutePath());

            final File logsDir = new File(appDir, "logs");
            logger.debug("Setting log dir system property to {}", logsDir);
            System.setProperty("de.lanteno.app.storage.logDir", logsDir.getAbsolutePath());

            System.setProperty("de.lanteno.app.storage.cacheDir", new File(appDir, "cache").getAbsolutePath());
            System.setProperty("de.lanteno.app.storage.tmpDir", new File(appDir, "tmp").getAbsolutePath());
            System.setProperty("de.lanteno.app.storage.systemAppDir", new File(appDir, "system").getAbsolutePath());
        }

        // Unknown options are accepted so that other arguments in the same array do not make
        // parsing fail.
        final MainCommand mainCommand = new MainCommand();
        JCommander.newBuilder()
                .acceptUnknownOptions(true)
                .addObject(mainCommand)
                .build()
                .parse(args);

        // Each option is applied only when non-empty, so an empty value keeps the directory
        // derived from appDir or set earlier.
        if (!Strings.isNullOrEmpty(mainCommand.getAppDir())) {
            logger.debug("Setting app dir system property to {}", mainCommand.getAppDir());
            System.setProperty("de.lanteno.app.storage.appDir", mainCommand.getAppDir());
        }

        if (!Strings.isNullOrEmpty(mainCommand.getLogDir())) {
            logger.debug("Setting log dir system property to {}", mainCommand.getLogDir());
            System.setProperty("de.lanteno.app.storage.logDir", mainCommand.getLogDir());
        }

        if (!Strings.isNullOrEmpty(mainCommand.getCacheDir())) {
            logger.debug("Setting cache dir system property to {}", mainCommand.getCacheDir());
            System.setProperty("de.lanteno.app.storage.cacheDir", mainCommand.getCacheDir());
        }

        if (!Strings.isNullOrEmpty(mainCommand.getTmpDir())) {
            logger.debug("Setting tmp dir system property to {}", mainCommand.getTmpDir());
            System.setProperty("de.lanteno.app.storage.tmpDir", mainCommand.getTmpDir());
        }

        if (!Strings.isNullOrEmpty(mainCommand.getSystemAppDir())) {
            logger.debug("Setting system app dir system property to {}", mainCommand.getSystemAppDir());
            System.setProperty("de.lanteno.app.storage.systemAppDir", mainCommand.getSystemAppDir());
        }

        if (!Strings.isNullOrEmpty(mainCommand.getLicenseLocation())) {
            logger.debug("Setting license location system property to {}", mainCommand.getLicenseLocation());
            System.setProperty("de.lanteno.me.license-location", mainCommand.getLicenseLocation());
        }

        if (!Strings.isNullOrEmpty(mainCommand.getLicenseKey())) {
            // Only the fact is logged, not the key.
            logger.debug("Setting license key system property");
            System.setProperty("de.lanteno.app.license-key", mainCommand.getLicenseKey());
        }

        // The property is only ever set to "true"; without the flag an existing value is left as
        // it is.
        if (mainCommand.getSecureEndpoints() == Boolean.TRUE) {
            logger.debug("Setting secure REST endpoints property to true");
            System.setProperty("de.lanteno.me.secure-endpoints", "true");
        }

        // Kept in a static field instead of a system property and copied into
        // MediaEngineProperties by the bean method.
        if (mainCommand.getClearCache() == Boolean.TRUE) {
            logger.debug("Setting clear cache property to true");
            clearCache = true;
        }

        // Also kept statically and applied by mediaEngineProperties(), where it overrides the
        // bound value only when non-empty.
        if (!Strings.isNullOrEmpty(mainCommand.getJobLogDir())) {
            logger.debug("Setting job log dir to {}", mainCommand.getJobLogDir());
            jobLogDir = mainCommand.getJobLogDir();
        }

        // Controller argument: "<base64 encoded controller>:<license key>"
        if (!Strings.isNullOrEmpty(mainCommand.getController())) {
            // The local shadows the static field, so the assignment below names the class. For
            // "<b64>:<key>" the part before the first colon is decoded as UTF-8 into the field,
            // and the second colon-separated part becomes the license key.
            final String controller = mainCommand.getController();
            System.out.println();
            logger.debug("Setting controller to {}", controller.split(":")[0]);
            MediaEngineConfig.controller = new String(Base64.getDecoder().decode(controller.split(":")[0]),
                                                      StandardCharsets.UTF_8);
            // Runs after the license-key option, so the key from the controller argument replaces
            // one set there.
            System.setProperty("de.lanteno.app.license-key", mainCommand.getController().split(":")[1]);
        }

        // When lanteno.app.mainDir is unset, the working directory is used, so luts resolve to
        // "<cwd>/luts".
        String mainDir = System.getProperty("lanteno.app.mainDir");

        // Example beyond the existing note: with lanteno.app.mainDir set to "/opt/me" the LUT
        // directory becomes "/opt/me/luts".
        if (mainDir == null) {
            mainDir = Path.of("")
                    .toAbsolutePath()
                    .toString();
        }

        System.setProperty("lanteno.lut.dir", Path.of(mainDir)
                .resolve("luts")
                .toString());

        // Uses the application name after the default was applied and the version parsed from the
        // properties file.
        UserAgent.initialize(applicationName,
                             version);

        // Gathers the values read above into one object, which is returned and also served as a
        // bean.
        mediaEngineBuildProperties = new EngineSettings(vendorName,
                                                              applicationName,
                                                              version,
                                                              foundationVersion,
                                                              buildNumber,
                                                              buildDate,
                                                              buildBranch,
                                                              buildCommit);

        return mediaEngineBuildProperties;
    }

    @Bean
    @ConfigurationProperties(prefix = "de.lanteno.me")
    public MediaEngineProperties mediaEngineProperties() {
        // Spring binds "de.lanteno.me.*" onto this object after the method returns. A configured
        // key with the same name therefore replaces a value set here. The system properties that
        // initialize sets under this prefix reach the object through that binding.
        final MediaEngineProperties properties = new MediaEngineProperties();

        // clearCache is null or true, so the flag is only ever turned on here, never off.
        if (clearCache == Boolean.TRUE) {
            properties.setClearCacheOnStartup(true);
        }

        if (!Strings.isNullOrEmpty(jobLogDir)) {
            properties.setJobLogDir(jobLogDir);
        }

        // Set only when initialize decoded a controller argument.
        if (!Strings.isNullOrEmpty(controller)) {
            properties.setController(controller);
        }

        return properties;
    }

    @Bean
    public EngineSettings mediaEngineBuildProperties() {
        // Returns the object from initialize, or null when the context is built without calling
        // initialize first.
        return mediaEngineBuildProperties;
    }

    /**
     * The activity registry takes its event bus by javax field injection and subscribes in its javax
     * PostConstruct run(), which Spring does not see: the bus is set here and run() is the init
     * method. It gets the program's bus, which the transcoder publishes on and which hands on every
     * event of eventService().
     */
    @Bean(initMethod = "run", destroyMethod = "dispose")
    public ActivityManager activityService() {
        final ActivityManager activityManager = new ActivityManager();
        // Sets the private field directly because the class expects field injection that this
        // context does not perform.
        injectField(activityManager, "eventBus", programEventService());
        return activityManager;
    }

    @Bean
    public ConfigLoader configService() {
        // Shares the single storage instance with programConfigService(), so both loaders read
        // from the same storage.
        return new ConfigLoader(storageService());
    }

    /**
     * The program's copy of the engine's configuration, which the program's services take. Its
     * javax PostConstruct run() loads it.
     */
    @Bean(initMethod = "run")
    public CustomConfigLoader programConfigService() {
        return new CustomConfigLoader(storageService());
    }

    @Bean
    public DescriptiveMetadataStore descriptiveMetaDataService() {
        final DescriptiveMetadataStore metaDataManager = new DescriptiveMetadataStore(storageService(),
                                                                                                mountPointService(),
                                                                                                featureService(),
                                                                                                programConfigService());
        // Formats are registered before the manager is handed to other beans: the library's for
        // the engine's input folders (IMF, R3D), the program's for its metadata cache.
        MediaFormat.registerFormats(metaDataManager);
        de.lanteno.media.components.format.MediaFormat.registerAll(metaDataManager);

        return metaDataManager;
    }

    @Bean
    public EventBroker eventService() {
        // The engine's event bus; programEventService() subscribes to it, so events published here
        // also reach the program's services.
        return new EventBus();
    }

    @Bean
    public LicenseStorage licenseService() {
        // Reads the bound MediaEngineProperties, which include the license location and key that
        // initialize may have put into system properties.
        return new LicenseProvider(mediaEngineProperties());
    }

    @Bean
    public LicenseFeatureChecker featureService() {
        // Checks features against the license returned by licenseService(); most services below
        // take this checker.
        return new LicenseFeatureChecker(licenseService());
    }

    @Bean
    public LockFactoryRegistry lockingService() {
        return new LockFactoryRegistry();
    }

    @Bean
    public LockFactory programLockService() {
        return new LockFactory();
    }

    /**
     * The program's services take the program's event bus; every event published on
     * eventService() is handed on to it.
     */
    @Bean
    public DefaultEventBus programEventService() {
        final DefaultEventBus programEvents = new DefaultEventBus();
        // Subscribing for Object.class forwards every event type; the subscription is made once
        // because this bean method returns a single instance.
        eventService().subscribe(programEvents::publish, Object.class);
        return programEvents;
    }

    @Bean
    public LutManager lutSourceService() {
        final LutManager lutManager = new LutManager(storageService(), programEventService());
        // Started right away, with no init or destroy method declared, so the manager is running
        // before any service that takes it is built.
        lutManager.start();

        return lutManager;
    }

    @Bean
    public MediaCacheManager metaDataService() {
        // This cache takes the engine's ConfigLoader and engine event bus, while
        // programMetaDataService() takes the program's config and bus; both share storage, mount
        // points and LUTs.
        return new MediaCacheManager(featureService(),
                                           storageService(),
                                           configService(),
                                           descriptiveMetaDataService(),
                                           eventService(),
                                           mountPointService(),
                                           lutSourceService(),
                                           metaDataServiceOptions(),
                                           programMetaDataService());
    }

    /**
     * The implementation depends on the platform. Anything other than Mac or Windows gets
     * RootsIndexer, which registers the file-system roots. Each finds its mount points in its
     * javax PostConstruct run(), which Spring does not see, so it is run here.
     */
    @Bean
    public MountPointRegistry mountPointService() {
        final MountPointRegistry registry;
        if (HardwareSupport.isMac()) {
            registry = new OsxTranscodingEngine(programConfigService(),
                                                  programEventService(),
                                                  programLockService());
        } else if (HardwareSupport.isWindows()) {
            registry = new WindowsVolumeService(programConfigService(),
                                                  programEventService(),
                                                  programLockService());
        } else {
            registry = new RootsIndexer(programConfigService(),
                                               programEventService(),
                                               programLockService());
        }
        // Each of the three implementations is run through ThrowingTask; a checked exception is
        // wrapped and an unchecked one rethrown, so a failing scan stops the context from
        // starting.
        try {
            ((ThrowingTask) registry).run();
        } catch (final Exception exception) {
            Throwables.throwIfUnchecked(exception);
            throw new RuntimeException(exception);
        }
        return registry;
    }

    // run() creates the scheduler and dispose() stops it; both are javax-annotated, so they are named here.
    @Bean(initMethod = "run", destroyMethod = "dispose")
    public SchedulerService schedulerService() {
        return new SchedulerService();
    }

    @Bean
    public SolrManager solrService() {
        // Every method of this implementation throws, which matches the BooleanFlag(true) handed
        // to volumeProviderService().
        return new UnsupportedSolrService();
    }

    // run() (javax PostConstruct) sets up the storage directories.
    @Bean(initMethod = "run")
    public AppStorage storageService() {
        // All other services get this one storage instance through the bean method calls.
        return new AppStorage(new StorageOptions(false));
    }

    @Bean
    public Transcoder transcoder() {
        // Fetched before the check so that the setting is written into the same loader the
        // transcoder receives.
        final CustomConfigLoader configLoader = programConfigService();
        final MediaEngineProperties meProperties = mediaEngineProperties();

        // Applied only when the bound properties give a value; e.g. 2 is written as
        // maxConcurrentTranscodings=2 before the transcoder is built, otherwise the config keeps
        // its own value.
        if (meProperties.getMaxConcurrentTranscodings() != null) {
            logger.info("Setting [maxConcurrentTranscodings] to [{}]",
                        meProperties.getMaxConcurrentTranscodings());
            configLoader.getSettings().putInt("maxConcurrentTranscodings",
                                meProperties.getMaxConcurrentTranscodings().intValue());
        }

        // Takes the program's event bus, metadata cache and config rather than the engine's.
        return new Transcoder(featureService(),
                                    schedulerService(),
                                    programEventService(),
                                    volumeProviderService(),
                                    mountPointService(),
                                    lutSourceService(),
                                    programMetaDataService(),
                                    descriptiveMetaDataService(),
                                    configLoader);
    }

    /** The program's preset manager takes its services as injected fields, which Spring 7 does not fill. */
    @Bean(initMethod = "run")
    public PresetManager transcodingPresetService() {
        final PresetManager presetManager = new PresetManager();
        injectField(presetManager, "featureSwitches", featureService());
        injectField(presetManager, "environment", storageService());
        // The transcoder bean is passed in as the preset manager's encoderSupport.
        injectField(presetManager, "encoderSupport", transcoder());
        injectField(presetManager, "settingsProvider", programConfigService());
        return presetManager;
    }

    /**
     * Sets a possibly private field without a setter. The name must match a field of the target's
     * class or a superclass, since findField searches upward and returns null when nothing
     * matches.
     */
    private static void injectField(final Object target, final String name, final Object value) {
        final Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    @Bean
    public MediaMetadataCache programMetaDataService() {
        // The program's metadata cache; it also feeds the transcoder, the volume provider,
        // pre-analysis and clearCacheService().
        return new MediaMetadataCache(featureService(), storageService(), programConfigService(), descriptiveMetaDataService(),
                programEventService(), mountPointService(), lutSourceService());
    }

    // dispose() is its javax PreDestroy, which Spring does not see.
    @Bean(destroyMethod = "dispose")
    public IndexControl volumeProviderService() {
        // Built from the program's services; its declared type is the IndexControl interface.
        return new VolumeProviderService(programEventService(),
                                               mountPointService(),
                                               schedulerService(),
                                               storageService(),
                                               programConfigService(),
                                               programMetaDataService(),
                                               descriptiveMetaDataService(),
                                               programLockService(),
                                               featureService(),
                                               solrService(),
                                               // true keeps the service off Solr, which the engine does not run
                                               new BooleanFlag(true));
    }

    @Bean
    public VolumeService.IndexSettings volumeProviderServiceOptions() {
        // Indexing is on with manual reindexing; only the technical metadata storage policy comes
        // from the bound properties.
        final MediaProvider.StoreType technicalMetadataStoragePolicy = mediaEngineProperties()
                .getTechnicalMetadataStoragePolicy();
        return VolumeService.IndexSettings
                .builder()
                .setEnabled(true)
                .setIndexPolicy(MediaProvider.ReindexMode.MANUAL)
                .setTechnicalPolicy(technicalMetadataStoragePolicy)
                .build();
    }

    @Bean
    public MediaCacheManager.CacheOptions metaDataServiceOptions() {
        // The cache is writable; whether it is enabled is read from the bound properties.
        return MediaCacheManager.CacheOptions.builder()
                .readOnly(false)
                .cacheEnabled(mediaEngineProperties().isCacheEnabled())
                .build();
    }

    @Bean
    public ProxyStorageRegistry proxyManagementService() {
        // Combines the transcoder with the activity manager, so proxy work can be reported as
        // activity.
        final ProxyStorageRegistry proxyStorageRegistry = new ProxyStorageRegistry(transcoder(),
                                                                                        activityService());

        // Set after construction, so proxies use the generic layout with a subfolder unless a
        // caller changes the policy.
        proxyStorageRegistry.setDefaultPolicy(ProxyStoragePolicy.GENERIC_WITH_SUBFOLDER);

        return proxyStorageRegistry;
    }

    @Bean
    public PreAnalyzeService preAnalyzeService() {
        // Listens on the engine's event bus but works on the program's metadata cache, volume
        // provider and proxy registry.
        return new PreAnalyzeService(schedulerService(),
                                           eventService(),
                                           programMetaDataService(),
                                           volumeProviderService(),
                                           proxyManagementService());
    }

    @Bean
    public MetadataInspector clearCacheService() {
        // Wraps the program's metadata cache, not the engine's metaDataService().
        return new MetadataInspector(programMetaDataService());
    }

    /**
     * Satisfies the SolrManager dependency of volumeProviderService(); any call fails at once with
     * UnsupportedOperationException.
     */
    private static class UnsupportedSolrService implements SolrManager {

        @Override
        public void initialize(final File solrDir) {
            throw new UnsupportedOperationException("This should never be called");
        }

        @Override
        public void createCore(final String name,
                               final File configDir,
                               final File dataDir) {
            throw new UnsupportedOperationException("This should never be called");
        }

        @Override
        public SolrClient newClient(final String coreName) {
            throw new UnsupportedOperationException("This should never be called");
        }
    }
}
