/*
 * Runs the desktop media application and its command-line tools. The static initializer loads
 * native libraries, registers the CLI commands and reads build and vendor data. main then either
 * parses a command with JCommander and launches it, or starts the Swing GUI after the index lock
 * check and startup-error recovery. In GUI mode, onStartup validates the license, resolves
 * services, restores the main window and wires listeners. onReady opens files passed on the
 * command line and starts the multicast duplicate-license check and the update checks, while
 * onShutdown saves window bounds and the last place and releases the native SDKs. Static state
 * such as appName, startTime and pendingFiles links these phases.
 */
package de.lanteno.mediatool;

import ch.qos.logback.classic.LoggerContext;

import com.beust.jcommander.JCommander;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.lanteno.a.ClassRegistry;
import de.lanteno.a.NotificationCenter;
import de.lanteno.a.NotificationEvent;
import de.lanteno.a.ServiceContainer;
import de.lanteno.a.b.DevelopmentCheck;
import de.lanteno.a.c.EventBus;
import de.lanteno.a.c.ShutdownEvent;
import de.lanteno.a.d.FeatureChecker;
import de.lanteno.a.e.LicenseService;
import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.a.f.SettingsProvider;
import de.lanteno.a.f.SettingsTransaction;
import de.lanteno.a.g.ActionRegistry;
import de.lanteno.a.g.ServiceListener;
import de.lanteno.a.g.ViewListener;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSBundle;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.jni.MacNativeLoader;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.apple.frameworks.jni.mediatoolbox.MTProfessionalVideoWorkflow;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTProfessionalVideoWorkflow;
import de.lanteno.apple.frameworks.sparkle.SUUpdater;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.LoggingSetup;
import de.lanteno.base.VersionInfo;
import de.lanteno.braw.BlackmagicRawAPIDispatch;
import de.lanteno.ffmpeg.jni.FfmpegLibrary;
import de.lanteno.h.IndexOptions;
import de.lanteno.content.FsNode;

import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;

import de.lanteno.h.b.IndexStore;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeArtifacts;
import de.lanteno.jni.win32.FileApi;
import de.lanteno.jni.win32.RestartManagerLoop;
import de.lanteno.jni.win32.Winbase;
import de.lanteno.jni.win32.Winuser;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.components.a.ComponentRegistry;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.e.AppInfo;
import de.lanteno.media.components.h.StartupLauncher;
import de.lanteno.media.components.cache.MediaSession;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.k.MediaStartup;
import de.lanteno.media.components.l.ImportService;
import de.lanteno.media.components.m.PanelService;
import de.lanteno.media.components.mm.FolderKey;
import de.lanteno.media.components.mm.ImportCoordinator;
import de.lanteno.media.components.mm.ImportPriority;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.mm.MediaInfoProvider;
import de.lanteno.media.components.mm.VolumeKind;
import de.lanteno.media.components.mm.VolumeLocation;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.media.components.mm.VolumeType;
import de.lanteno.media.components.mountmanager.osx.MacMediaSettings;
import de.lanteno.media.components.telestream.VantageManager;
import de.lanteno.media.player.MediaPlayer;
import de.lanteno.mediatool.G.WindowIcons;
import de.lanteno.mediatool.tables.ActivityViewPart;
import de.lanteno.mediatool.analytics.AnalyticsTracker;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.mediatool.filter.ViewPartRegistry;
import de.lanteno.mediatool.d.b.IngestService;
import de.lanteno.mediatool.e.CommandArguments;
import de.lanteno.mediatool.e.CommandConverterFactory;
import de.lanteno.mediatool.e.CommandLauncher;
import de.lanteno.mediatool.e.CommandLineArguments;
import de.lanteno.mediatool.e.a.AudioCompareCommand;
import de.lanteno.mediatool.e.a.InfoCommand;
import de.lanteno.mediatool.e.a.MoveDateCommand;
import de.lanteno.mediatool.e.a.TranscodeCommand;
import de.lanteno.mediatool.e.a.VideoCompareCommand;
import de.lanteno.mediatool.f.a.KeyBindingRegistry;
import de.lanteno.mediatool.k.CrashReportAction;
import de.lanteno.mediatool.k.CrashReportType;
import de.lanteno.mediatool.licensing.LicenseErrorAction;
import de.lanteno.mediatool.licensing.LicenseExpiryMessageAction;
import de.lanteno.mediatool.licensing.LicenseStatus;
import de.lanteno.mediatool.licensing.WelcomeDialog;
import de.lanteno.mediatool.n.ActionRegistrar;
import de.lanteno.mediatool.lutmenu.LutSyncService;
import de.lanteno.mediatool.services.FeatureFlag;
import de.lanteno.mediatool.services.ResourceResolverService;
import de.lanteno.mediatool.services.ServiceModule;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.mediatool.navigator.PlaceRoot;
import de.lanteno.mediatool.update.BackgroundUpdateAction;
import de.lanteno.mediatool.update.UpdateCheckAction;
import de.lanteno.mediatool.CardSwitchListener;
import de.lanteno.mediatool.places.DetailPlace;
import de.lanteno.mediatool.places.DetailPlaceCodec;
import de.lanteno.mediatool.places.NavigatorFolderPlace;
import de.lanteno.mediatool.places.PlaceCodec;
import de.lanteno.q.CacheLocator;
import de.lanteno.r.AppDirectories;
import de.lanteno.process.Platform;
import de.lanteno.red.InitializeOptions;
import de.lanteno.red.InitializeStatus;
import de.lanteno.red.R3DSDK;
import de.lanteno.s.a.KeyBindings;
import de.lanteno.s.b.NavigationHistory;
import de.lanteno.s.c.ServiceLocator;
import de.lanteno.s.c.ServiceLocatorFactory;
import de.lanteno.s.d.PanelFactory;
import de.lanteno.s.d.StatusPanel;
import de.lanteno.scheduling.TaskScheduler;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.ProgressWindow;
import de.lanteno.swing.WindowHelper;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.d.DialogResult;
import de.lanteno.swing.d.MessageDialogs;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.xmp.XMP;

import java.awt.BorderLayout;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.LockReleaseFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeArtifacts(library = "kyno")
public class MediaTool extends ActionRegistry {
    /**
     * Settings key for the panel token saved in onShutdown and restored in onStartup. The code
     * below spells it as the literal "mediaTool.lastPlace", so the constant and the literal must
     * change together.
     */
    public static final String LAST_PLACE_KEY = "mediaTool.lastPlace";
    /**
     * Width and height are stored DPI-unscaled and scaled again on load, while x and y are stored
     * as raw frame coordinates. onStartup and onShutdown use literal strings for these keys.
     */
    public static final String WINDOW_HEIGHT_KEY = "mainWindow.height";
    public static final String WINDOW_WIDTH_KEY = "mainWindow.width";
    public static final String WINDOW_X_KEY = "mainWindow.x";
    public static final String WINDOW_Y_KEY = "mainWindow.y";
    public static final String STILL_EXPORT_FORMAT_KEY = "stillExport.lastUsedFormat";
    public static final String STILL_EXPORT_QUALITY_KEY = "stillExport.lastUsedQuality";
    public static final String USE_DROP_FRAME_KEY = "useDropFrame";
    public static final String ZERO_BASED_TIMECODE_KEY = "zeroBasedTimeCode";
    /**
     * Millisecond timestamp of the last crash-log scan. Logs modified strictly after it trigger
     * the send-report prompt.
     */
    public static final String LAST_CRASH_LOG_CHECK_KEY = "lastCrashLogCheck";
    public static final String UPDATE_FEED_URL_KEY = "updates.feedUrl";
    public static final String LOCALE_KEY = "locale";
    /**
     * Read in onReady to gate Sparkle, UpdateCheckAction and BackgroundUpdateAction.
     * configureDefaults writes true under the same literal key.
     */
    public static final String CHECK_FOR_UPDATES_KEY = "checkForUpdates";
    /**
     * Number of newest crash logs kept by removeOldest. With 7 logs, the 2 oldest are deleted.
     */
    public static final int MAX_CRASH_LOG_COUNT = 5;
    /**
     * Both sizes are in unscaled units, and DpiScaler.scale converts them before they are used as
     * the minimum and fallback frame size.
     */
    public static final Dimension MIN_WINDOW_SIZE = new Dimension(1180, 710);
    public static final Dimension DEFAULT_WINDOW_SIZE = new Dimension(1280, 720);
    /**
     * Multicast group that the duplicate-license check joins and sends to. notifyOtherInstances
     * and checkOtherInstances both build the address from these bytes.
     */
    private static final byte[] GROUP_ADDRESS = {(byte) 0xef, (byte) 0x6b, (byte) 0x6e, (byte) 0x6f};
    /**
     * Port the receiving socket binds. notifyOtherInstances sends to the same number, written
     * there as a literal.
     */
    private static final int MULTICAST_PORT = 4121;
    /**
     * Receive timeout of 60000 ms. When it expires, checkOtherInstances restarts at once.
     */
    private static final int SOCKET_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(1);
    private static final int SHORT_RETRY_MINUTES = 1;
    private static final int LONG_RETRY_MINUTES = 3;
    /**
     * Read from the lanteno.app.name system property in the static block. It feeds the frame
     * title, the log and app directories and the crash log pattern.
     */
    private static String appName;
    private static String vendorName;
    public static VersionInfo versionInfo;
    static String buildNumber;
    /**
     * Milliseconds since the epoch. Falls back to the class-load time when the
     * lanteno.build.timestamp property is absent.
     */
    public static long buildTimestamp;
    static String buildBranch;
    static String buildCommit;
    private static boolean initialized;
    /**
     * Set once when the class loads. It is sent as this instance's start time in the multicast
     * check and shown in the log banner.
     */
    private static Date startTime;
    /**
     * Prefix of the marker files that carry startup-error recovery choices to the next launch, or
     * to the rest of the current one.
     */
    private static final String STARTUP_PREFIX = ".startup_";
    /**
     * Maps command name to command class. LinkedHashMap keeps insertion order, so JCommander
     * registers commands in the order used by the static block.
     */
    private static Map<String, Class> commandClasses = new LinkedHashMap<>();
    /**
     * Arguments collected by main when no command is given. onReady hands them on to be opened on
     * Windows only.
     */
    private static List<File> pendingFiles = new ArrayList<>();
    public static Logger log = LoggerFactory.getLogger(MediaTool.class);
    /**
     * Created only in development mode and attached to MediaBuffer; null otherwise.
     */
    public static DevelopmentProfiler profiler;
    /**
     * Empty on platforms other than macOS and Windows. findLogFiles treats an empty directory name
     * as absent.
     */
    public static final String LOG_DIRECTORY;
    /**
     * Only set on macOS. Elsewhere it is empty, so no system crash logs are ever found.
     */
    private static final String CRASH_REPORT_DIRECTORY;
    @Inject
    private SettingsProvider settingsProvider;
    @Inject
    CustomConfigLoader componentBuilder;
    @Inject
    private EventBus eventBus;
    @Inject
    LicenseService licenseService;
    @Inject
    private NavigationHistory navigationHistory;
    @Inject
    private PanelFactory panelFactory;
    @Inject
    private ActionRegistrar actionRegistry;
    @Inject
    KeyBindingRegistry keyBindingRegistry;
    @Inject
    private ResourceResolverService resourceResolverService;
    /**
     * This field and the service fields below are filled by resolveServices on a worker thread
     * during onStartup. They stay null until then, so code that runs earlier must not touch them.
     */
    FeatureChecker featureChecker;
    VolumeService volumeService;
    private MetaDataCache metaDataCache;
    private MediaSession mediaSession;
    MediaInfoProvider mediaInfoProvider;
    private ImportService importService;
    private CacheLocator cacheLocator;
    IngestService ingestService;
    private TaskScheduler taskScheduler;
    private NotificationCenter notificationCenter;
    ComponentRegistry componentRegistry;
    private PanelService panelService;
    private LutSyncService lutSyncService;
    private StartupLauncher startupLauncher;
    private VantageManager vantageManager;
    /**
     * Created in onStartup. onShutdown, the other-instance dialog and the update and license
     * actions use it as owner or event source.
     */
    JFrame mainFrame;
    private WindowFocusListener windowFocusListener;
    /**
     * Created on macOS during onStartup and drained in onShutdown.
     */
    private NSAutoreleasePool autoreleasePool;

    static {
        // On macOS, loads the native bridge first, then registers the professional video decoders
        // and format readers with the system media frameworks.
        if (Platform.isMac()) {
            MacNativeLoader.load();
            VTProfessionalVideoWorkflow.VTRegisterProfessionalVideoWorkflowVideoDecoders();
            MTProfessionalVideoWorkflow.MTRegisterProfessionalVideoWorkflowFormatReaders();
        }
        if (Platform.isWindows()) {
            Library.load(FfmpegLibrary.class);
        }

        XMP.Initialize();
        Library.load(MediaTool.class);
        startTime = new Date();
        commandClasses.put("transcode", TranscodeCommand.class);
        commandClasses.put("acompare", AudioCompareCommand.class);
        commandClasses.put("vcompare", VideoCompareCommand.class);
        commandClasses.put("movedate", MoveDateCommand.class);
        commandClasses.put("info", InfoCommand.class);

        // The properties file is looked up next to this class. A missing resource yields a null
        // stream, props.load then throws, and control reaches the catch.
        try (InputStream resourceAsStream = MediaTool.class.getResourceAsStream("project.properties")) {
            Properties props = new Properties();
            props.load(resourceAsStream);
            appName = System.getProperty("lanteno.app.name");
            System.setProperty("de.lanteno.app.storage.appName", appName);
            String oemId = System.getProperty("lanteno.oem.id");
            // Capitalizes the first letter of the OEM id, so "acme" becomes "Acme". A missing or
            // empty id throws here and aborts class initialization.
            vendorName = oemId.substring(0, 1).toUpperCase() + oemId.substring(1);
            System.setProperty("de.lanteno.app.storage.vendorName", vendorName);
            // The placeholder suffix becomes "-IDE" and single quotes are stripped, so a value
            // such as '1.2@VERSION_SUFFIX@' parses as 1.2-IDE.
            versionInfo = VersionInfo.parse(props.getProperty("project.ext.version").replace("@VERSION_SUFFIX@", "-IDE").replaceAll("'", ""));
            String buildNumberProperty = System.getProperty("lanteno.build.number");
            // Without the build system properties, the number reads "<IDE Build>" and the
            // timestamp is the current time.
            buildNumber = buildNumberProperty == null ? "<IDE Build>" : buildNumberProperty;
            String buildTimestampProperty = System.getProperty("lanteno.build.timestamp");
            buildTimestamp = buildTimestampProperty == null ? System.currentTimeMillis() : Long.parseLong(buildTimestampProperty);
            buildBranch = props.getProperty("project.ext.buildBranch").replaceAll("'", "");
            buildCommit = props.getProperty("project.ext.buildCommit").replaceAll("'", "");
        } catch (Exception e) {
            log.error("MediaTool failed in static initializer", e);
            // propagate rethrows unchecked exceptions as they are and wraps checked ones. The
            // class then fails to initialize with ExceptionInInitializerError, and the directory
            // fields below are never assigned.
            Throwables.propagate(e);
        }

        // Applies to every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionHandler());
        // On macOS this is ~/Library/Logs/<appName>; on Windows, a Logs folder inside the app
        // directory.
        LOG_DIRECTORY = Platform.isMac() ? System.getProperty("user.home") + "/Library/Logs/" + appName : (Platform.isWindows() ? AppDirectories.getAppDirectory(appName) + File.separator + "Logs" : "");
        CRASH_REPORT_DIRECTORY = Platform.isMac() ? System.getProperty("user.home") + "/Library/Logs/DiagnosticReports/" : "";
    }

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case; an
     * absent property means false.
     */
    public static boolean isDevelopmentMode() {
        return Boolean.getBoolean("de.lanteno.developmentMode");
    }

    /**
     * Reads SUFeedURL from the main bundle's Info dictionary on macOS. Returns null when the key
     * is missing or on any other platform; callers treat null and empty alike through
     * Strings.isNullOrEmpty.
     */
    static String readSparkleFeedUrl() {
        if (Platform.isMac()) {
            NSObject feedURL = NSBundle.mainBundle().objectForInfoDictionaryKey("SUFeedURL");
            if (feedURL == null) {
                log.warn("Could not read update url from Info.plist");
                return null;
            } else {
                return (new NSString(feedURL.getPointer())).cStringUsingEncoding(4);
            }
        } else {
            return null;
        }
    }

    /**
     * Single-threaded, so duplicate-instance checks never overlap. Each check schedules the next
     * one itself.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Only created on Windows; onShutdown disposes it when present.
     */
    private RestartManagerLoop restartManagerLoop;

    /**
     * Writes baseline values into the settings store on each startup. This runs after the locale
     * and restart setup and before the license check. The checkForUpdates key read in onReady and
     * the useDropFrame key named by USE_DROP_FRAME_KEY are among them.
     */
    private void configureDefaults() {
        DataStore preferences = this.componentBuilder.getSettings();
        preferences.put("useDropFrame", true);
        preferences.put("videoPlayer.videoEngine", 1);
        preferences.put("videoPlayer.videoRenderer", 1);
        preferences.put("videoPlayer.deinterlacer", 1);
        preferences.put("videoPlayer.audioRenderer", 0);
        preferences.put("requireDrillDownConfirmation", true);
        preferences.put("browsePanelThumbnailAggressiveness", 2);
        preferences.put("requireCopyMoveConfirmation", true);
        preferences.put("navigator.selectOnDeviceConnect", true);
        preferences.put("navigator.autoCameraDrillDown", true);
        preferences.put("checkForUpdates", true);
        preferences.put("includeOriginalExtensionInSidecarFilename", true);
        preferences.put("sidecarFileExtension", "lpmd");
        preferences.put(MacMediaSettings.FIRST_OPTION_KEY, true);
        preferences.put(MacMediaSettings.THIRD_OPTION_KEY, true);
        preferences.put(MacMediaSettings.SECOND_OPTION_KEY, true);
    }

    /**
     * Creates the global service locator and adds the ServiceRegistration module. startGui calls
     * it before checkSolrLock and ClassRegistry.bind.
     */
    private static void configureServices() {
        ServiceLocator serviceLocator = (ServiceLocator) ServiceLocatorFactory.create();
        ServiceRegistration module = new ServiceRegistration();
        serviceLocator.addModules(ImmutableList.of(module));
        serviceLocator.addModule(module);
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * Looks up each service on a fresh single-thread executor and blocks in get() until all
     * assignments are done. Future.get makes the field writes visible to the calling thread
     * afterwards. A lookup failure arrives wrapped in ExecutionException, and onStartup then exits
     * the process.
     */
    private void resolveServices() throws InterruptedException, ExecutionException {
        Executors.newSingleThreadExecutor().submit(() -> {
            ServiceContainer services = MediaTool.this.getServices();
            MediaTool.this.featureChecker = services.get(FeatureChecker.class);
            MediaTool.this.volumeService = services.get(VolumeService.class);
            MediaTool.this.metaDataCache = services.get(MetaDataCache.class);
            MediaTool.this.mediaSession = services.get(MediaSession.class);
            MediaTool.this.mediaInfoProvider = services.get(MediaInfoProvider.class);
            MediaTool.this.importService = services.get(ImportService.class);
            MediaTool.this.cacheLocator = services.get(CacheLocator.class);
            MediaTool.this.ingestService = services.get(IngestService.class);
            MediaTool.this.taskScheduler = services.get(TaskScheduler.class);
            MediaTool.this.notificationCenter = services.get(NotificationCenter.class);
            MediaTool.this.componentRegistry = services.get(ComponentRegistry.class);
            MediaTool.this.panelService = services.get(PanelService.class);
            MediaTool.this.lutSyncService = services.get(LutSyncService.class);
            MediaTool.this.startupLauncher = services.get(StartupLauncher.class);
            MediaTool.this.vantageManager = services.get(VantageManager.class);
            return null;
        }).get();
    }

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    @Override
    public void onStartup() {
        DataStore preferences = this.componentBuilder.getSettings();
        // A stored language tag such as "de-DE" replaces the JVM default locale. An empty or
        // missing value keeps the system locale.
        String locale = preferences.getString(LOCALE_KEY);
        if (!Strings.isNullOrEmpty(locale)) {
            Locale.setDefault(Locale.forLanguageTag(locale));
        }

        // Generated once and then persisted, so the analytics client id stays the same across
        // launches.
        if (!preferences.contains("analyticsClientId")) {
            preferences.setString("analyticsClientId", UUID.randomUUID().toString());
        }

        AppInfo.register(this.getAppName(), this.getVersionInfo());
        if (Platform.isWindows()) {
            // Registers for Windows application restart with no extra command line and no flags.
            Winbase.RegisterApplicationRestart(null, 0);
            // Hidden message loop registered for the two session-end messages only, so the default
            // branch throws for anything else.
            this.restartManagerLoop = new RestartManagerLoop("RestartManagerLoop", (hWnd, uMsg, wParam, lParam) -> {
                switch (uMsg) {
                    case WM_QUERYENDSESSION:
                        log.debug("Shutdown by restart manager (WM_QUERYENDSESSION)");
                        // A nonzero answer tells Windows the session may end.
                        return 1L;
                    case WM_ENDSESSION:
                        log.debug("Shutdown by restart manager (WM_ENDSESSION)");

                        try {
                            // Blocks the message loop until shutdown finishes, so settings are
                            // saved before the session ends. A failure is only logged.
                            MediaTool.this.requestShutdown().get();
                        } catch (Exception e) {
                            log.warn("Clean shutdown failed", e);
                        }

                        return 0L;
                    default:
                        throw new IllegalArgumentException("Unknown message: " + uMsg);
                }
            }, Winuser.WindowMessage.WM_QUERYENDSESSION, Winuser.WindowMessage.WM_ENDSESSION);
            this.restartManagerLoop.start();
        }

        this.configureDefaults();

        try {
            // A failure leaves license null, which sends the user through the welcome dialog
            // below.
            this.license = this.licenseService.getLicense();
        } catch (Exception e) {
            log.warn("Invalid license", e);
        }

        // The welcome dialog runs when no license is stored or the license asks for it. Any result
        // other than OK exits.
        if (this.license == null || WelcomeDialog.shouldShow(this.license)) {
            DialogResult result = this.runWelcomeDialog();
            if (DialogResult.OK != result) {
                log.info("No valid license, exiting");
                this.exit();
            }

            try {
                // The license is read again after the dialog; a corrupt one ends in
                // showLicenseError, which exits.
                this.license = this.licenseService.getLicense();
            } catch (Exception e) {
                log.error("Invalid license", e);
                this.showLicenseError(Resources.getText("LicenseCheck.Messages.Corrupt"));
            }
        }

        // An inactive license status also exits through showLicenseError.
        if (!LicenseStatus.fromLicense(this.license).isActive()) {
            this.showLicenseError("Your license is invalid");
        }

        String ownerName = this.license.getOwnerName() != null ? this.license.getOwnerName() : "n/a";
        log.info("License issued to {} ({})", LogFormatter.describe(ownerName), LogFormatter.describe(this.license.getOwnerEmail()));
        // When the custom config failed to load, a warning dialog lists the parse error (only if
        // parsing was the cause) and a closing hint, separated by two line breaks. Startup then
        // continues.
        if (this.componentBuilder.isLoadFailed()) {
            List<String> warnings = new ArrayList<>();
            if (this.componentBuilder.isFailed()) {
                warnings.add(Resources.formatText("ConfigService.errorDescription.customConfigParsingFailed", new Object[0]) + ":" + LineSeparators.get() + Strings.nullToEmpty(this.componentBuilder.getLoadErrorMessage()));
            }

            warnings.add(Resources.formatText("ConfigServiceStartupWarningDialog.msgEnd", new Object[0]));
            MessageDialogs.showMessage(null, Joiner.on(LineSeparators.get(2)).join(warnings), Resources.formatText("ConfigServiceStartupWarningDialog.title", new Object[0]), 2);
        }

        // The RED and Blackmagic RAW SDKs are initialized before services resolve. A RED failure
        // is logged and startup goes on.
        if (R3DSDK.initialize(InitializeOptions.OPTION_RED_DECODER) != InitializeStatus.ISInitializeOK) {
            log.warn("Failed to load: {}", R3DSDK.getVersion());
        } else {
            log.info(R3DSDK.getVersion());
        }
        BlackmagicRawAPIDispatch.initialize();

        log.info("Initialized Blackmagic raw sdk");

        try {
            // Any failure here logs and exits with status 0, because the rest of onStartup uses
            // the resolved service fields.
            this.resolveServices();
            MediaStartup.initialize(this.mediaSession);
        } catch (Exception e) {
            log.error("Failed to initialize services", e);
            System.exit(0);
        }

        // Setting the lanteno.clearCrashLogStatus system property forgets the last check, so every
        // existing crash log counts as new.
        if (Boolean.getBoolean("lanteno.clearCrashLogStatus")) {
            preferences.remove("lastCrashLogCheck");
        }

        long lastCrashLogCheck = preferences.getLong("lastCrashLogCheck");
        List<File> crashLogsSince = getCrashLogsSince(lastCrashLogCheck);
        log.debug("Found crash logs since {}:{}", new Date(lastCrashLogCheck), crashLogsSince);
        // The prompt appears only when logs newer than the last check exist. A result of 0 from
        // confirm sends a crash report.
        if (!crashLogsSince.isEmpty() && MessageDialogs.confirm(null, Resources.formatText("SendCrashConfirmDialog.text", new Object[0]), Resources.formatText("SendCrashConfirmDialog.title", new Object[0]), 0) == 0) {
            // 1001 is ActionEvent.ACTION_PERFORMED, the event id used for every action fired
            // directly in this class.
            this.getService(CrashReportAction.class, CrashReportType.CRASH).actionPerformed(new ActionEvent(this, 1001, null));
        }

        // Keeps the five newest logs by modification time, then sets the check time to now so the
        // same logs are not offered again.
        this.removeOldest(getCrashLogs(), MAX_CRASH_LOG_COUNT);
        preferences.setLong("lastCrashLogCheck", System.currentTimeMillis());
        this.volumeService.setEnabled(false);
        log.debug("CWD: " + (new File(".")).getAbsolutePath());
        if (Platform.isMac()) {
            this.autoreleasePool = NSAutoreleasePool.create();
        }

        this.mainFrame = new JFrame(this.getAppName());
        if (Platform.isWindows()) {
            WindowIcons.applyAppIcons(this.mainFrame);
            this.mainFrame.addWindowListener(new WindowCloseListener(this));
            // On Windows the close button does nothing by itself (DO_NOTHING_ON_CLOSE) and
            // WindowCloseListener handles it. On macOS the frame only hides (HIDE_ON_CLOSE), and
            // the ViewListener from registerListeners shows it again.
            this.mainFrame.setDefaultCloseOperation(0);
        } else if (Platform.isMac()) {
            this.mainFrame.setDefaultCloseOperation(1);
        }

        WindowHelper.prepare(this.mainFrame);
        WindowHelper.finish(this.mainFrame);
        CardSwitchListener cardSwitchListener = new CardSwitchListener(this, this.componentBuilder, this.getServices().get(AnalyticsTracker.class));
        cardSwitchListener.setCollapsed(false);
        cardSwitchListener.actionPerformed(new ActionEvent(this.mainFrame, 1001, null));
        this.mainFrame.setLayout(new BorderLayout());
        KeyBindings.forComponent((JComponent) this.mainFrame.getContentPane(), 1).bind("CloseWindow", new CloseWindowAction(this)).install();
        ViewPartRegistry.register(this);
        // Registers the navigator and detail place types with their token codecs. restoreToken
        // below and getToken in onShutdown work with these tokens.
        this.panelFactory.register(NavigatorFolderPlace.class, "navigator", new PlaceCodec());
        this.panelFactory.register(DetailPlace.class, "detail", new DetailPlaceCodec());
        this.panelFactory.register(new StatusPanel(this.mainFrame, false));
        // History is capped at 100 entries.
        this.navigationHistory.setLimit(100);
        // A token that fails to restore is logged and skipped; startup goes on.
        String lastPlace = preferences.getString("mediaTool.lastPlace");
        if (!Strings.isNullOrEmpty(lastPlace)) {
            try {
                this.panelFactory.restoreToken(lastPlace);
                log.debug("restoring last place token '{}'", lastPlace);
                this.navigationHistory.pushToken(lastPlace);
            } catch (Exception e) {
                log.warn("Couldn't deserialize last place token: {}", lastPlace);
            }
        }

        this.panelFactory.start();
        this.actionRegistry.registerActions();
        MainWindow mainWindow = this.getService(MainWindow.class);
        mainWindow.attach(this.mainFrame);
        // Stored sizes are unscaled, as onShutdown writes them. Scaling here keeps the same
        // logical size on a screen with a different DPI.
        int width = DpiScaler.scale(preferences.getInt("mainWindow.width"));
        int height = DpiScaler.scale(preferences.getInt("mainWindow.height"));
        // The stored position is applied only when both x and y keys exist; otherwise the frame is
        // centred further down.
        boolean shouldPositionFrame = preferences.contains("mainWindow.x") && preferences.contains("mainWindow.y");
        int x = preferences.getInt("mainWindow.x");
        int y = preferences.getInt("mainWindow.y");
        log.debug("Stored frame bounds {},{} {}x{}", new Object[]{x, y, width, height});
        // Non-positive stored sizes fall back to 1280x720 before scaling.
        if (width <= 0) {
            width = DpiScaler.scale(DEFAULT_WINDOW_SIZE.width);
        }

        if (height <= 0) {
            height = DpiScaler.scale(DEFAULT_WINDOW_SIZE.height);
        }

        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        GraphicsConfiguration config = this.mainFrame.getGraphicsConfiguration();
        // When both coordinates are 0, the frame's current screen is kept. Example: stored bounds
        // 2000,100 at 1280x720 with screens spanning 0..1920 and 1920..3840 do not overlap the
        // first screen but overlap the second by 1280x720, so the second screen's configuration
        // wins.
        if (x != 0 || y != 0) {
            // Pick the screen that shows the largest part of the stored window
            Rectangle bounds = new Rectangle(x, y, width, height);
            double intersectionSum = 0.0D;

            for (GraphicsDevice device : devices) {
                GraphicsConfiguration testConfig = device.getDefaultConfiguration();
                Rectangle rectangle = testConfig.getBounds().intersection(bounds);
                double intersection = rectangle.getWidth() * rectangle.getHeight();
                if (intersection > intersectionSum) {
                    intersectionSum = intersection;
                    config = testConfig;
                    log.debug("Stored window overlaps with screen '{}' by {}x{} pixels", new Object[]{device.getIDstring(), rectangle.getWidth(), rectangle.getHeight()});
                }
            }
        }

        // Clamps the size to the screen minus its insets, then moves the origin inside that area.
        // Example: a 1920x1080 screen at 0,0 with a 40 px bottom inset limits height to 1040; x
        // 1000 with width 1280 exceeds 1920-1280=640, so x becomes 640.
        Rectangle availableScreenRectangle = config.getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(config);
        if (width > availableScreenRectangle.width - screenInsets.left - screenInsets.right) {
            width = availableScreenRectangle.width - screenInsets.left - screenInsets.right;
        }

        if (height > availableScreenRectangle.height - screenInsets.top - screenInsets.bottom) {
            height = availableScreenRectangle.height - screenInsets.top - screenInsets.bottom;
        }

        if (x < availableScreenRectangle.x + screenInsets.left) {
            x = availableScreenRectangle.x + screenInsets.left;
        } else if (x > availableScreenRectangle.x + availableScreenRectangle.width - width - screenInsets.right) {
            x = availableScreenRectangle.x + availableScreenRectangle.width - width - screenInsets.right;
        }

        if (y < availableScreenRectangle.y + screenInsets.top) {
            y = availableScreenRectangle.y + screenInsets.top;
        } else if (y > availableScreenRectangle.y + availableScreenRectangle.height - height - screenInsets.bottom) {
            y = availableScreenRectangle.y + availableScreenRectangle.height - height - screenInsets.bottom;
        }

        log.debug("Normalized frame bounds {},{} {}x{}", new Object[]{x, y, width, height});
        mainWindow.initialize();
        this.mainFrame.setMinimumSize(DpiScaler.scale(MIN_WINDOW_SIZE));
        // With no stored position, setLocationRelativeTo(null) centres the frame on the screen.
        if (shouldPositionFrame) {
            this.mainFrame.setBounds(x, y, width, height);
        } else {
            this.mainFrame.setSize(width, height);
            this.mainFrame.setLocationRelativeTo(null);
        }

        this.mainFrame.setVisible(true);

        // Each view part restores in its own try, so one failure does not block the others. All
        // three run after the frame is visible.
        try {
            this.getService(NavigatorViewPart.class).restoreState();
        } catch (Exception e) {
            log.warn("Restoring Navigator state failed", e);
        }

        try {
            this.getService(BrowseViewPartState.class).restoreState();
        } catch (Exception e) {
            log.warn("Restoring BrowseViewPart state failed", e);
        }

        try {
            this.getService(ActivityViewPart.class).restoreState();
        } catch (Exception e) {
            log.warn("Restoring ActivityViewPart state failed", e);
        }

        this.windowFocusListener = new WindowFocusHandler(this);
        this.mainFrame.addWindowFocusListener(this.windowFocusListener);
        // Sparkle gets a delegate and a feed only when a URL is known. A configured update URL
        // takes precedence over the Info.plist SUFeedURL.
        if (Platform.isMac() && SUUpdater.sharedUpdater() != null) {
            String updateUrlConfiguration = UpdateSettings.current().getUpdateUrl();
            String feedUrl = readSparkleFeedUrl();
            log.debug("Default update URL is {}, config update URL is {}", feedUrl, updateUrlConfiguration);
            if (!Strings.isNullOrEmpty(updateUrlConfiguration) || !Strings.isNullOrEmpty(feedUrl)) {
                SUUpdater.sharedUpdater().setDelegate(new MediaToolUpdaterDelegate(this.license));
                if (!Strings.isNullOrEmpty(updateUrlConfiguration)) {
                    SUUpdater.sharedUpdater().setFeedURL(updateUrlConfiguration);
                } else {
                    SUUpdater.sharedUpdater().setFeedURL(feedUrl);
                }
            }
        }

        // Ctrl+Alt+Shift+C opens the debug console
        DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher((e) -> {
            // Matches KEY_PRESSED (401) with VK_C (67). Returning false lets every key event
            // continue through normal dispatch.
            if (e.isAltDown() && e.isControlDown() && e.isShiftDown() && e.getID() == 401 && e.getKeyCode() == 67) {
                ButtonDialog dialog = new DebugConsoleDialog(this, ComponentUtils.ownerOf(e), Resources.getText("DebugConsole.Dialog.Title"), Dialog.ModalityType.MODELESS, new ButtonType[]{ButtonType.OK_BUTTON, ButtonType.RESIZABLE});
                dialog.setCloseButtonText(Resources.getText("Close"));
                dialog.setVisible(true);
            }

            return false;
        });
        // Listeners and background services start last, once the window and the view state exist.
        this.registerListeners();
        this.startupLauncher.launch();
        this.lutSyncService.start();
        log.debug("Startup completed");
    }

    /**
     * Shows the license error and then exits. The finally block makes the exit happen even if the
     * action lookup or display throws.
     */
    public void showLicenseError(String message) {
        try {
            LicenseErrorAction licenseError = this.getService(LicenseErrorAction.class, new Object[0]);
            licenseError.setMessage(message);
            licenseError.actionPerformed(new ActionEvent(this, 1001, null));
        } finally {
            this.exit();
        }
    }

    /**
     * Passes the trial serial number and the anonymous-trial flag from resources, and returns the
     * result that onStartup checks for OK.
     */
    private DialogResult runWelcomeDialog() {
        WelcomeDialog dialog = new WelcomeDialog(this, this.licenseService, this.getServices().get(AnalyticsTracker.class), this.componentBuilder.getSettings(), Resources.getStringProperty("de.lanteno.mediatool.trialSerialNumber"), Resources.getBooleanProperty("de.lanteno.mediatool.allowAnonymousTrial"));
        dialog.setLocationRelativeTo(null);
        return dialog.display();
    }

    /**
     * Sorts newest first by lastModified, skips the first keep entries and deletes the rest; a
     * failed delete goes unreported. With keep 5 and 7 files, the two oldest are removed.
     */
    private void removeOldest(List<File> files, int keep) {
        files.stream().sorted((f1, f2) -> (new Long(f2.lastModified())).compareTo(f1.lastModified())).skip((long) keep).forEach((f) -> {
            log.debug("Removing {}", f);
            f.delete();
        });
    }

    @Override
    public void onReady() {
        log.debug(this.getAppName() + " ready");
        // Files from the command line are opened here on Windows only.
        if (Platform.isWindows() && !pendingFiles.isEmpty()) {
            this.openFiles((Iterable<File>) pendingFiles);
        }

        // Without the unlimited-instances feature, the duplicate-license check starts on the
        // scheduler thread and keeps rescheduling itself.
        if (!this.featureChecker.isEnabled(FeatureFlag.UNLIMITED_NETWORK_INSTANCES)) {
            this.scheduler.execute(this::checkOtherInstances);
        } else {
            log.debug("Network license check is disabled");
        }

        // Forwards each NotificationEvent from the event bus to the notification center.
        if (this.featureChecker.isEnabled(FeatureFlag.NOTIFICATION_CENTER)) {
            this.eventBus.subscribe((event) -> {
                this.notificationCenter.post(event);
            }, NotificationEvent.class);
        }

        // On macOS, Sparkle checks in the background only when a feed URL is known. Elsewhere,
        // UpdateCheckAction runs with the command "CheckInBackground".
        if (this.componentBuilder.getSettings().getBoolean("checkForUpdates")) {
            if (Platform.isMac()) {
                if (SUUpdater.sharedUpdater() != null) {
                    String feedUrl = UpdateSettings.current().getUpdateUrl();
                    String defaultFeedUrl = readSparkleFeedUrl();
                    if (!Strings.isNullOrEmpty(feedUrl) || !Strings.isNullOrEmpty(defaultFeedUrl)) {
                        SUUpdater.sharedUpdater().checkForUpdatesInBackground();
                    }
                }
            } else {
                SwingUtilities.invokeLater(() -> {
                    this.getServices().get(UpdateCheckAction.class).actionPerformed(new ActionEvent(this.mainFrame != null ? this.mainFrame : this, 1001, "CheckInBackground"));
                });
            }
        }

        // BackgroundUpdateAction also runs, on every platform, whenever update checks are on.
        if (this.componentBuilder.getSettings().getBoolean("checkForUpdates")) {
            SwingUtilities.invokeLater(() -> {
                this.getServices().get(BackgroundUpdateAction.class).actionPerformed(new ActionEvent(this.mainFrame != null ? this.mainFrame : this, 1001, null));
            });
        }

        // The license expiry action runs on every start, whatever the settings.
        SwingUtilities.invokeLater(() -> {
            this.getServices().get(LicenseExpiryMessageAction.class).actionPerformed(new ActionEvent(this.mainFrame != null ? this.mainFrame : this, 1001, null));
        });
    }

    /**
     * Sends one datagram "<license id>:<start millis>", such as "abc:1500", to the group on port
     * 4121. Returns false on any failure, which makes checkOtherInstances retry after one minute.
     */
    private boolean notifyOtherInstances() {
        log.debug("Notifying other Kyno instances of my presence");

        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] buffer = (this.license.getId().toString() + ":" + startTime.getTime()).getBytes();
            InetAddress group = InetAddress.getByAddress(GROUP_ADDRESS);
            socket.send(new DatagramPacket(buffer, buffer.length, group, 4121));
            return true;
        } catch (Exception e) {
            log.trace("Could not notify others", e);
            return false;
        }
    }

    // Instances with the same license announce their start time; the later one shuts down
    private void checkOtherInstances() {
        // Without a license there is nothing to compare, so no check runs and none is scheduled.
        if (this.license == null) {
            return;
        }
        log.debug("Checking for other instances of Kyno");
        // Joins the group on each interface that has an IPv4 or IPv4-compatible IPv6 address and
        // skips the others. It then announces this instance before listening, so peers can learn
        // of it.
        try (MulticastSocket sock = new MulticastSocket(MULTICAST_PORT)) {
            InetAddress group = InetAddress.getByAddress(GROUP_ADDRESS);
            for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                boolean v4Compatible = false;
                for (InetAddress address : Collections.list(netInterface.getInetAddresses())) {
                    if (address instanceof Inet6Address && ((Inet6Address) address).isIPv4CompatibleAddress() || address instanceof Inet4Address) {
                        v4Compatible = true;
                    }
                }

                if (v4Compatible) {
                    log.debug("Joining interface " + netInterface.getName());
                    sock.setNetworkInterface(netInterface);
                    sock.joinGroup(group);
                } else {
                    log.debug("Skipping interface " + netInterface.getName() + ", not ipv4 compatible");
                }
            }
            if (!this.notifyOtherInstances()) {
                log.debug("Failed to notify others, retrying in 1 minutes");
                this.scheduler.schedule(this::checkOtherInstances, 1L, TimeUnit.MINUTES);
                return;
            }
            // Messages longer than 256 bytes are cut to the buffer size.
            byte[] buffer = new byte[256];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // Each receive waits at most one minute. On expiry, the SocketTimeoutException catch
            // restarts the whole check at once.
            sock.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
            log.debug("Waiting for messages from others (max {} seconds)", TimeUnit.MILLISECONDS.toSeconds((long) SOCKET_TIMEOUT_MILLIS));
            // Ignore our own messages
            while (true) {
                sock.receive(packet);
                // A sender address that belongs to a local interface counts as this machine, so
                // other instances on the same machine are skipped as well.
                if (NetworkInterface.getByInetAddress(packet.getAddress()) == null) {
                    break;
                }
            }
            log.debug("Got message from {}", packet.getAddress());
            // Malformed messages throw IllegalArgumentException, which the generic catch turns
            // into a retry after three minutes.
            if (packet.getLength() == 0) {
                throw new IllegalArgumentException("Zero-length message");
            }
            String msg = new String(packet.getData(), 0, packet.getLength());
            if (msg.trim().isEmpty()) {
                throw new IllegalArgumentException("Empty message");
            }
            // Splits at the last ':' (58), so "abc:1500" gives id "abc" and start time "1500".
            int delimiterIndex = msg.lastIndexOf(58);
            if (delimiterIndex == -1) {
                throw new IllegalArgumentException("Invalid message data: " + msg);
            }
            String[] segements = new String[]{msg.substring(0, delimiterIndex), msg.substring(delimiterIndex + 1, msg.length())};
            if (segements.length != 2) {
                throw new IllegalArgumentException("Illegal number of fields in message: " + segements.length);
            }

            String uuid = segements[0];
            // Only messages carrying this license's id are compared. A message for another license
            // ends the round without scheduling a new one.
            if (this.license.getId().toString().equals(uuid)) {
                long otherStartTime;
                try {
                    otherStartTime = Long.parseLong(segements[1]);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Skipping message with invalid start time: " + segements[1]);
                }

                // The newer instance yields, and equal start times count as newer. Example: if
                // this one started at 2000 and the other at 1500, this one shows the dialog and
                // shuts down; with 1500 against 2000, it keeps listening.
                if (startTime.getTime() >= otherStartTime) {
                    log.debug("Another instance is already running, terminating this instance");
                    // invokeAndWait blocks the scheduler thread while the dialog runs on the event
                    // thread. The process exits with 0 after a clean shutdown, or with 1 if
                    // shutdown completed with an error.
                    SwingUtilities.invokeAndWait(() -> {
                        (new OtherInstanceDialog(this.mainFrame, packet.getAddress())).display();
                        this.requestShutdown().whenComplete((o, e) -> {
                            if (e != null) {
                                log.error("Error during shutdown", e);
                            }

                            System.exit(e == null ? 0 : 1);
                        });
                    });
                } else {
                    log.debug("This instance has been started earlier, other instance must terminate");
                    // Listens again at once, so later duplicates are also noticed.
                    this.scheduler.execute(this::checkOtherInstances);
                }
            }
        } catch (SocketTimeoutException e) {
            log.debug("Stopped waiting for messages, retrying now");
            this.scheduler.execute(this::checkOtherInstances);
        } catch (Exception e) {
            if (log.isTraceEnabled()) {
                log.trace("Failed checking for other instances, retrying in 3 minutes", e);
            } else {
                log.debug("Failed checking for other instances: {}. Retrying in 3 minutes", e.getMessage());
            }

            this.scheduler.schedule(this::checkOtherInstances, 3L, TimeUnit.MINUTES);
        }
    }

    /**
     * Service events open their files, and view events show the main frame again, which brings
     * back a frame hidden by the macOS close operation.
     */
    private void registerListeners() {
        this.addListener(new OpenFilesListener(this));
        this.addListener(new StartupListener(this));
        this.addListener(new ShutdownListener(this));
        this.addListener((ServiceListener) (serviceEvent) -> {
            this.openFiles(serviceEvent.getFiles());
        });
        this.addListener((ViewListener) (viewEvent) -> {
            this.mainFrame.setVisible(true);
        });
    }

    /**
     * Splits the argument string on single spaces and drops the first token. It strips one leading
     * and one trailing quote from each other token and keeps only files that exist. A path
     * containing spaces therefore arrives as separate tokens, each tested on its own. Files open
     * on the event thread only if an ActionRegistry is current and at least one file remains.
     */
    private static void handleSecondInstanceArgs(String currentPath, String args) {
        String[] tokens = args.split(" ");
        List<File> files = new ArrayList<>();

        for (int i = 0; i < tokens.length; ++i) {
            if (i > 0) {
                String arg = tokens[i].replaceAll("^\"|\"$", "");
                File f = new File(arg);
                if (f.exists()) {
                    files.add(f);
                }
            }
        }

        ActionRegistry actions = ActionRegistry.current();
        if (actions != null && !files.isEmpty()) {
            SwingUtilities.invokeLater(() -> {
                actions.openFiles(files);
            });
        }
    }

    private void openFiles(List<File> files) {
        log.debug("Open called with {}", files);
        // An empty list returns at once.
        if (files.isEmpty()) {
            return;
        }

        // Only the first file is opened
        File file = files.get(0);

        try {
            Stopwatch watch = Stopwatch.createStarted();

            // The same file can be found under several volumes, and the loop below picks one entry
            // to navigate to.
            List<FsNode> entries = this.volumeService.findResources(file);
            NavigatorViewPart navigator = this.getService(NavigatorViewPart.class);
            FsNode bestEntry = null;
            int minDepth = Integer.MAX_VALUE;

            // minDepth is shared by both tests. A smaller path depth takes the entry; then an
            // expand depth not above the current minimum takes it and lowers minDepth. Example: A
            // (depth 3, expand 5) followed by B (depth 2, expand 1) ends with B and minDepth 1. A
            // negative expand depth marks the selected folder and stops the search.
            for (FsNode entry : entries) {
                FolderKey volume = entry.getAs(FolderKey.class);
                FsPath path = entry.getPath();
                Folder location = entry.getLocation();
                VolumeLocation volumeLocation = new VolumeLocation(volume, location != null ? location.getPath() : path);
                int pathDepth = path.depth();
                int expandDepth = navigator.getExpandDepth(volumeLocation);
                log.debug("Found resource {} in volume {} with a path depth of {} and expand depth of {}", new Object[]{path, volume, pathDepth, expandDepth});
                if (pathDepth < minDepth) {
                    bestEntry = entry;
                    minDepth = pathDepth;
                }

                if (expandDepth <= minDepth) {
                    bestEntry = entry;
                    minDepth = expandDepth;
                    if (expandDepth < 0) {
                        log.debug("Found resource {} in selected folder, not looking any further", bestEntry);
                        break;
                    }
                }
            }

            // With no entries, bestEntry stays null. The resulting IllegalStateException lands in
            // the catch and goes to ErrorReporter.
            Preconditions.checkState(bestEntry != null, "Could not find resource for " + file);
            log.debug("Using resource {}, finding it took {}", bestEntry, watch.stop());
            FolderKey volume = bestEntry.getAs(FolderKey.class);
            // A folder is imported at its own path, and a file at the path of its containing
            // folder.
            FsPath path = bestEntry.isFolder() ? bestEntry.getPath() : bestEntry.getLocation().getPath();
            FsNode finalEntry = bestEntry;
            // Imports file data and descriptive metadata at normal priority, then navigates on the
            // event thread. Files open as a DetailPlace inside their folder token, and folders as
            // a NavigatorFolderPlace.
            ImportCoordinator.run(this.eventBus, () -> {
                SwingUtilities.invokeLater(() -> {
                    // Workspace volumes resolve under the workspace root; every other kind
                    // resolves under removable devices.
                    PlaceRoot root = volume.getKind() == VolumeKind.WORKSPACE ? PlaceRoot.WORKSPACE : PlaceRoot.REMOVABLE_DEVICES;
                    String toToken = resourceResolverService.resolve(root, volume, path.toString());
                    if (finalEntry.isFile()) {
                        String itemPath = finalEntry.getPath().toString();
                        DetailPlace place = new DetailPlace(toToken, itemPath);
                        log.debug("Opening item by going to {}", place);
                        this.panelFactory.navigateTo(place);
                    } else {
                        NavigatorFolderPlace place = new NavigatorFolderPlace(toToken);
                        log.debug("Opening folder by going to {}", place);
                        this.panelFactory.navigateTo(place);
                    }

                });
            }, volume, path, ImportPriority.NORMAL, false, true, 1000, this, new MetadataType[]{MetadataType.FILE_DATA, MetadataType.DESCRIPTIVE_METADATA});
        } catch (Exception e) {
            ErrorReporter.report(this, this.mainFrame, e);
        }

    }

    @Override
    protected void onShutdown(Executor callerThread) {
        log.info("Shutting down {}", appName);
        // A one-element array, so the lambda can hand the window over to the later close step.
        final ProgressWindow[] progressBar = new ProgressWindow[1];
        callerThread.execute(() -> {
            progressBar[0] = new ProgressWindow(this.mainFrame, "Shutting down", false);
            progressBar[0].open();
            this.mainFrame.removeWindowFocusListener(this.windowFocusListener);
            // Saves go through a transaction closed by try-with-resources. An IOException is
            // logged and shutdown continues.
            try (SettingsTransaction settings = SettingsTransaction.open(this.componentBuilder.getSettings())) {
                // Bounds are not stored in full screen, so the last windowed bounds survive. Size
                // is unscaled to match the scaling in onStartup, while position is stored raw.
                if (!WindowHelper.isInFullScreen()) {
                    int width = DpiScaler.unscale(this.mainFrame.getWidth());
                    int height = DpiScaler.unscale(this.mainFrame.getHeight());
                    log.debug("storing frame size " + width + "x" + height);
                    settings.set("mainWindow.width", width);
                    settings.set("mainWindow.height", height);
                    log.debug("storing frame position " + this.mainFrame.getX() + "x" + this.mainFrame.getY());
                    settings.set("mainWindow.x", this.mainFrame.getX());
                    settings.set("mainWindow.y", this.mainFrame.getY());
                }

                // The current place is saved as a token for onStartup to restore on the next
                // launch.
                String lastPlace = this.panelFactory.getToken(this.panelFactory.currentPlace());
                log.debug("Storing last place token '{}'", lastPlace);
                settings.set("mediaTool.lastPlace", lastPlace);
            } catch (IOException e) {
                log.error("Error storing main settings", e);
            }

            this.eventBus.post(new ShutdownEvent(this));
            if (this.autoreleasePool != null && Platform.isMac()) {
                this.autoreleasePool.drain();
            }

            if (this.restartManagerLoop != null) {
                this.restartManagerLoop.dispose();
            }

        });
        // Runs after the UI task was handed over. Services are disposed before the native SDKs are
        // finalized.
        this.getServices().dispose();
        R3DSDK.FinalizeSdk();
        BlackmagicRawAPIDispatch.finalizeSdk();
        // The method reference reads progressBar[0] when this line runs, so the earlier task must
        // already have created the window. A null slot throws NullPointerException here.
        callerThread.execute(progressBar[0]::close);
        log.info("Shutdown complete");
    }

    /**
     * Resolves to <app dir>/<cache name>/index; the Lucene write.lock lives inside it.
     */
    private static File indexDirectory() {
        return new File(new File(AppDirectories.getAppDirectory(appName), CacheLocator.getCacheName()), "index");
    }

    private static File writeLockFile() {
        return new File(indexDirectory(), "write.lock");
    }

    /**
     * For example, REMOVE_INDEX maps to ".startup_remove_index" in the app directory.
     * Locale.ENGLISH keeps the lower-casing independent of the user's locale.
     */
    private static File startupMarkerFile(StartupOption option) {
        return new File(AppDirectories.getAppDirectory(appName), STARTUP_PREFIX + option.name().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Consumes the marker files left by handleStartupError. Each marker is deleted after its step
     * even if that step failed, so each recovery runs once. The cache and preference markers are
     * only logged and removed here.
     */
    private static void handleStartupErrorOptions() {
        File removeIndex = startupMarkerFile(StartupOption.REMOVE_INDEX);
        if (removeIndex.exists()) {
            log.info("Removing index after startup error...");

            try {
                // Clears the index with default options. A failure is logged and the marker is
                // still removed.
                IndexStore.open(indexDirectory()).clear(IndexOptions.defaults());
            } catch (IOException e) {
                log.error("Removing index failed", e);
            }

            removeIndex.delete();
        }

        File removeIndexLock = startupMarkerFile(StartupOption.REMOVE_INDEX_LOCK);
        if (removeIndexLock.exists()) {
            log.info("Removing index lock after startup error...");
            // Deletes the Lucene write.lock left in the index directory.
            File writeLock = writeLockFile();
            if (writeLock.exists()) {
                writeLock.delete();
            }

            removeIndexLock.delete();
        }

        File clearCaches = startupMarkerFile(StartupOption.CLEAR_CACHES);
        if (clearCaches.exists()) {
            log.info("Clearing caches after startup error...");
            clearCaches.delete();
        }

        File resetPreferences = startupMarkerFile(StartupOption.RESET_PREFERENCES);
        if (resetPreferences.exists()) {
            log.info("Resetting preferences after startup error...");
            resetPreferences.delete();
        }

    }

    /**
     * Tells whether the file's volume is local. macOS uses the CFURL volume-is-local property,
     * Windows checks for a fixed drive type at the path root, and other platforms throw.
     */
    private static boolean isLocalVolume(File file) throws IOException {
        if (Platform.isMac()) {
            CFURL.CFURLRef url = null;
            boolean isLocal;

            try {
                url = CFURL.create(file.getAbsolutePath(), file.isDirectory());
                if (url == null) {
                    throw new IOException("Failed to create CFURL");
                }

                try {
                    isLocal = CFURL.getResourceBoolean(url, CFURL.kCFURLVolumeIsLocalKey);
                } finally {
                    // Clears the cached property value on the URL after the query, whether or not
                    // it succeeded.
                    CFURL.CFURLClearResourcePropertyCacheForKey(url, CFURL.kCFURLVolumeIsLocalKey);
                }
            } catch (Exception e) {
                throw new IOException("Failed to check kCFURLVolumeIsLocalKey", e);
            } finally {
                // Releases the CFURL whether or not the query succeeded.
                CFBase.release(url);
            }

            return isLocal;
        } else if (!Platform.isWindows()) {
            throw new UnsupportedOperationException("isLocal(File) not supported on this platform");
        } else {
            Path path = file.toPath();
            Path root = path.getRoot();
            // A relative path has no root and counts as not local.
            return root != null && FileApi.DriveType.DRIVE_FIXED.value() == FileApi.GetDriveType(root.toString());
        }
    }

    /**
     * Only an existing write.lock on a non-local app directory is handled as a locked index.
     * Errors, including the unsupported-platform exception, are logged, and the recovery markers
     * are processed afterwards either way.
     */
    private static void checkSolrLock() {
        File appDir = AppDirectories.getAppDirectory(appName);
        if (!appDir.exists()) {
            log.warn("Could not check for lock mode, no state dir found. Might be first start.");
        } else {
            try {
                if (!isLocalVolume(appDir)) {
                    File writeLock = writeLockFile();
                    if (writeLock.exists()) {
                        handleStartupError(new SolrLockedException());
                    }
                }
            } catch (Exception e) {
                log.error("Failed to check if solr is locked in simple mode", e);
            }

            // Runs after the lock check, so markers created through a SolrLockedException dialog
            // in this same launch are acted on immediately.
            handleStartupErrorOptions();
        }
    }

    /**
     * Chooses the mode from the arguments. Any argument equal to a command name, -h or --help
     * selects the command line; otherwise every argument is treated as a file to open in the GUI.
     */
    public static void main(String[] args) {
        LoggingSetup.install(new UncaughtExceptionHandler());
        if (isDevelopmentMode()) {
            profiler = new DevelopmentProfiler();
            MediaBuffer.attach(profiler);
        }

        // The formatter is enabled only when neither development check is true.
        LogFormatter.setEnabled(!isDevelopmentMode() && !DevelopmentCheck.isDevelopment());
        boolean runCommandLineOnly = false;

        for (String arg : args) {
            if (commandClasses.keySet().stream().anyMatch((cmd) -> {
                return cmd.equals(arg);
            }) || "-h".equals(arg) || "--help".equals(arg)) {
                runCommandLineOnly = true;
                break;
            }
        }

        if (runCommandLineOnly) {
            CommandLineArguments commandLine = new CommandLineArguments();
            JCommander jc = new JCommander(commandLine);
            jc.addConverterFactory(new CommandConverterFactory());

            // For each command, the type of its first field annotated with CommandArguments is
            // built with its no-arg constructor and registered under the command name. The break
            // means later annotated fields are ignored.
            for (String cmd : commandClasses.keySet()) {
                Class commandClass = commandClasses.get(cmd);

                for (Field f : commandClass.getDeclaredFields()) {
                    CommandArguments argAnnotation = (CommandArguments) f.getAnnotation(CommandArguments.class);
                    if (argAnnotation != null) {
                        try {
                            jc.addCommand(cmd, f.getType().getConstructor().newInstance());
                            break;
                        } catch (NoSuchMethodException e) {
                            throw new RuntimeException("CLI Arguments type must have default constructor", e);
                        } catch (Exception e) {
                            throw new RuntimeException("CLI Arguments type could not be instantiated", e);
                        }
                    }
                }
            }

            // The parsed command name selects the class handed to launchCommand.
            jc.parse(args);
            String executedCommand = jc.getParsedCommand();
            launchCommand(jc, commandClasses.get(executedCommand));
        } else {
            // Files are recorded before the GUI starts, and onReady opens them.
            for (String arg : args) {
                pendingFiles.add(new File(arg));
            }

            startGui();
        }

    }

    /**
     * GUI runs detach the console appender before the banner is logged.
     */
    private static void startGui() {
        ch.qos.logback.classic.Logger rootLogger = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("ROOT");
        rootLogger.detachAppender("CONSOLE");
        logBanner();

        try {
            // Sets the look and feel before any window, creates the service locator before the
            // lock check, and calls ClassRegistry.bind last.
            System.setProperty("sun.awt.disableMixing", "true");
            UIManager.setLookAndFeel(new DarkLookAndFeel());
            configureServices();
            checkSolrLock();
            ClassRegistry.bind(MediaTool.class, new ServiceModule(false));
        } catch (Exception e) {
            // Errors are sorted by root cause. A license failure shows a fatal dialog and exits.
            // Lucene lock errors are wrapped in StartupFailureException with the default volume
            // type. Every error except a license failure goes to handleStartupError.
            Throwable rootCause = Throwables.getRootCause(e);
            log.error("Startup error", e);
            if (rootCause instanceof LicenseException) {
                showFatalDialog(Resources.getText("StartupErrorDialog.Errors.LicenseFailure"));
            } else {
                if (rootCause instanceof LockReleaseFailedException || rootCause instanceof LockObtainFailedException) {
                    rootCause = new StartupFailureException((Exception) rootCause, VolumeType.getDefault());
                }

                handleStartupError(rootCause);
            }
        }

    }

    /**
     * Command-line runs drop the file appenders. The parser and command class are bound for
     * CommandLauncher, and a failure is only logged.
     */
    private static void launchCommand(JCommander jc, Class commandClass) {
        ch.qos.logback.classic.Logger rootLogger = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("ROOT");
        rootLogger.detachAppender("FILE");
        rootLogger.detachAppender("FILE_WARN");

        try {
            ClassRegistry.bind(CommandLauncher.class, new ServiceModule(true), (serviceLocator) -> {
                serviceLocator.bind(JCommander.class, Suppliers.ofInstance(jc));
                serviceLocator.bind(Class.class, Suppliers.ofInstance(commandClass));
            });
        } catch (Exception e) {
            log.error("Failed to launch", e);
        }

    }

    /**
     * Shows the message on the event thread, then exits with status 1.
     */
    private static void showFatalDialog(final String message) {
        SwingUtilities.invokeLater(() -> {
            MessageDialogs.showMessage(null, message, Resources.getText("StartupErrorDialog.Title"), 0);
            System.exit(1);
        });
    }

    /**
     * Runs the error handler dialog on the event thread and waits for it, and the chosen options
     * become marker files. The process exits with 1 unless the error is SolrLockedException and
     * options were chosen. In that case control returns to checkSolrLock, which applies them right
     * away.
     */
    private static void handleStartupError(final Throwable e) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                StartupOption[] options = StartupErrorHandler.handle(e).getStartupOptions();
                if (options != null && options.length != 0) {
                    createStartupMarkers(options);
                }

                if (!(e instanceof SolrLockedException) || options == null || options.length == 0) {
                    System.exit(1);
                }

            });
        } catch (InterruptedException | InvocationTargetException ex) {
            log.error("Failed to show StartupErrorDialog", ex);
        }

    }

    /**
     * An existing marker is left as it is. A creation failure is logged and the next option is
     * tried.
     */
    private static void createStartupMarkers(StartupOption[] options) {
        for (StartupOption option : options) {
            File marker = startupMarkerFile(option);

            try {
                marker.createNewFile();
            } catch (IOException e) {
                log.error("Failed to create startup error handling option file", e);
            }
        }
    }

    /**
     * Centres the start line between two-star borders. For text length L the border is max(L+8,
     * 100) stars. With L 60, the text is padded to 78 on the left and 96 in total, giving a
     * 100-character middle line.
     */
    private static void logBanner() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ (z)");
        String envelope = appName + " " + versionInfo.getFullVersion() + " build " + buildNumber + ", session start: " + sdf.format(startTime);
        String stars = Strings.repeat("*", 2);
        String bannerLine = Strings.repeat("*", Math.max(envelope.length() + 4 + stars.length() * 2, 100));
        envelope = Strings.padStart(envelope, envelope.length() + (bannerLine.length() - stars.length() * 2 - envelope.length()) / 2, ' ');
        envelope = Strings.padEnd(envelope, bannerLine.length() - stars.length() * 2, ' ');
        String newline = LineSeparators.get();
        String banner = newline + bannerLine + newline + stars + envelope + stars + newline + bannerLine;
        log.info(banner);
    }

    /**
     * Lists system crash logs first, then Java crash logs, in a new mutable list.
     */
    public static List<File> getCrashLogs() {
        List<File> systemCrashLogs = getSystemCrashLogs();
        List<File> javaCrashLogs = getJavaCrashLogs();
        List<File> crashLogFiles = new ArrayList<>();
        crashLogFiles.addAll(systemCrashLogs);
        crashLogFiles.addAll(javaCrashLogs);
        return crashLogFiles;
    }

    /**
     * Keeps files strictly newer than date, so with date 0 every log qualifies.
     */
    public static List<File> getCrashLogsSince(long date) {
        return getCrashLogs().stream().filter((f) -> f.lastModified() > date).collect(Collectors.toList());
    }

    private static List<File> getSystemCrashLogs() {
        // Matches files named <appName>_<anything>.crash in the macOS diagnostic reports
        // directory.
        return findLogFiles("System Crash", CRASH_REPORT_DIRECTORY, appName + "_.*\\.crash");
    }

    private static List<File> getJavaCrashLogs() {
        // Matches files named crash_report<anything>.log in the log directory.
        return findLogFiles("Java Crash", LOG_DIRECTORY, "crash_report.*\\.log");
    }

    /**
     * fileNamePattern must match the whole file name, because String.matches is anchored. Returns
     * a new mutable list of matches. When the directory name is empty, the directory is missing,
     * listing fails or nothing matches, it returns an immutable empty list.
     */
    public static List<File> findLogFiles(String type, String dirName, String fileNamePattern) {
        File dir = Strings.isNullOrEmpty(dirName) ? null : new File(dirName);
        log.debug("{} log dir = {}", type, dir);
        if (dir != null && dir.exists()) {
            File[] logFiles = dir.listFiles((dirx, name) -> {
                return name.matches(fileNamePattern);
            });
            if (logFiles != null && logFiles.length > 0) {
                log.debug("Found {} log files: {}", type, Arrays.toString(logFiles));
                return Lists.newArrayList(logFiles);
            } else {
                log.debug("No {} log files found", type);
                return Collections.emptyList();
            }
        } else {
            log.debug("{} log dir does not exist", type);
            return Collections.emptyList();
        }
    }

    /**
     * Set in onStartup. checkOtherInstances does nothing while it is null.
     */
    private License license = null;
    private List<MediaPlayer> players = new ArrayList<>();
}
