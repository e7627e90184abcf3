/*
 * Bootstraps the desktop media application and its command-line mode from one entry point. main
 * parses the shared launch options and checks the FFmpeg build. It then either builds a JCommander
 * command set and launches CommandLineApplication, or starts the Swing GUI through Launcher, which
 * later calls startup, ready and performShutdown on this class. startup checks the license,
 * resolves the services, restores the main window and navigation state, and registers platform
 * handlers. ready starts background work, including the multicast check that ends this instance
 * when an older one with the same license id is found. Startup failures leave marker files in the
 * state directory, and the next run acts on them before launching.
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

import de.lanteno.app.Injector;
import de.lanteno.app.Launcher;
import de.lanteno.app.Notification;
import de.lanteno.app.NotificationCenter;
import de.lanteno.app.debug.DebugState;
import de.lanteno.app.desktop.Application;
import de.lanteno.app.event.EventBus;
import de.lanteno.app.event.ShutdownEvent;
import de.lanteno.app.features.LicenseFeatures;
import de.lanteno.app.license.LicenseInfo;
import de.lanteno.app.license.LicenseService;
import de.lanteno.app.settings.Settings;
import de.lanteno.app.settings.SettingsWriter;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSBundle;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.jni.FrameworkLoader;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.apple.frameworks.jni.foundation.JavaNativeFoundation;
import de.lanteno.apple.frameworks.jni.mediatoolbox.MTProfessionalVideoWorkflow;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTProfessionalVideoWorkflow;
import de.lanteno.apple.frameworks.sparkle.SUUpdater;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.UncaughtExceptionHandler;
import de.lanteno.base.Version;
import de.lanteno.braw.BlackmagicRawAPIDispatch;
import de.lanteno.ffmpeg.license.BuildValidator;
import de.lanteno.ffmpeg.license.ComplianceLevel;
import de.lanteno.ffmpeg.compliance.FFmpegLicense;
import de.lanteno.ffmpeg.jni.NativeLibrary;
import de.lanteno.index.IndexConfig;
import de.lanteno.jni.Library;
import de.lanteno.jni.LibraryName;
import de.lanteno.jni.win32.FileApi;
import de.lanteno.jni.win32.MessageLoop;
import de.lanteno.jni.win32.Winbase;
import de.lanteno.jni.win32.Winuser;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.config.ApplicationContext;
import de.lanteno.media.components.devices.DeviceRegistry;
import de.lanteno.media.components.info.ApplicationInfo;
import de.lanteno.media.components.metadata.MetadataService;
import de.lanteno.media.components.mediamanager.FileSystemService;
import de.lanteno.media.components.mediamanager.LoadPriority;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.mediamanager.ResourceAspect;
import de.lanteno.media.components.mediamanager.ResourceLoader;
import de.lanteno.media.components.mediamanager.TreeSelection;
import de.lanteno.media.components.mediamanager.VolumeKind;
import de.lanteno.media.components.mediamanager.VolumeProvider;
import de.lanteno.media.components.mediamanager.VolumeProviderService;
import de.lanteno.media.components.mm.osx.OsxPreferences;
import de.lanteno.media.components.mount.MountMonitor;
import de.lanteno.media.components.net.NetworkService;
import de.lanteno.media.components.tasks.TaskQueue;
import de.lanteno.media.components.thumbnail.ThumbnailService;
import de.lanteno.mediatool.activity.ActivityViewPart;
import de.lanteno.mediatool.analytics.Analytics;
import de.lanteno.mediatool.browse.BrowseSupport;
import de.lanteno.mediatool.browse.LibraryModel;
import de.lanteno.mediatool.browse.menu.MenuContext;
import de.lanteno.mediatool.cli.CliConverterFactory;
import de.lanteno.mediatool.cli.CommandArguments;
import de.lanteno.mediatool.cli.CommandLineApplication;
import de.lanteno.mediatool.cli.MainArguments;
import de.lanteno.mediatool.cli.commands.AudioCompareCommand;
import de.lanteno.mediatool.cli.commands.InfoCommand;
import de.lanteno.mediatool.cli.commands.MoveDateCommand;
import de.lanteno.mediatool.cli.commands.TranscodeCommand;
import de.lanteno.mediatool.cli.commands.VideoCompareCommand;
import de.lanteno.mediatool.feedback.FeedbackType;
import de.lanteno.mediatool.feedback.SendFeedbackAction;
import de.lanteno.mediatool.history.HistoryCleaner;
import de.lanteno.mediatool.jobs.queue.JobService;
import de.lanteno.mediatool.licensing.LicenseCheckAction;
import de.lanteno.mediatool.licensing.LicenseErrorAction;
import de.lanteno.mediatool.licensing.LicenseStatus;
import de.lanteno.mediatool.licensing.SubscriptionCheckAction;
import de.lanteno.mediatool.licensing.WelcomeDialog;
import de.lanteno.mediatool.navigator.NavigatorModel;
import de.lanteno.mediatool.navigator.NavigatorSection;
import de.lanteno.mediatool.places.ActivityPlace;
import de.lanteno.mediatool.places.ActivityPlaceTokenizer;
import de.lanteno.mediatool.places.DetailPlace;
import de.lanteno.mediatool.places.DetailPlaceTokenizer;
import de.lanteno.mediatool.places.NavigatorPlace;
import de.lanteno.mediatool.places.NavigatorPlaceTokenizer;
import de.lanteno.mediatool.services.LicenseFeature;
import de.lanteno.mediatool.services.PathBuilder;
import de.lanteno.mediatool.services.ServiceInitializer;
import de.lanteno.mediatool.setup.InitialSetupAction;
import de.lanteno.mediatool.update.UpdateCheckAction;
import de.lanteno.mediatool.update.UpdateNotificationAction;
import de.lanteno.mediatool.view.ViewFactory;
import de.lanteno.mediatool.windows.WindowsFrames;
import de.lanteno.platform.AppDirectories;
import de.lanteno.platform.Platform;
import de.lanteno.privacy.Anonymizer;
import de.lanteno.red.InitializeOptions;
import de.lanteno.red.InitializeStatus;
import de.lanteno.red.R3DSDK;
import de.lanteno.red.REDCL;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.swing.BusyOverlay;
import de.lanteno.swing.FrameSupport;
import de.lanteno.swing.dialog.BaseDialog;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.dialog.OptionDialog;
import de.lanteno.swing.hidpi.ScaleUtils;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.ui.binding.KeyBindings;
import de.lanteno.ui.history.PlaceHistory;
import de.lanteno.ui.keystroke.KeyStrokeRegistry;
import de.lanteno.ui.keystroke.KeyStrokes;
import de.lanteno.ui.place.PlaceController;
import de.lanteno.ui.place.PlaceDisplay;
import de.lanteno.vfs.DeleteOptions;
import de.lanteno.content.Folder;

import de.lanteno.content.Adaptable;
import de.lanteno.content.FsPath;

import de.lanteno.vfs.local.LocalResources;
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
import java.awt.desktop.AppReopenedListener;
import java.awt.desktop.OpenFilesHandler;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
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
import java.security.SignatureException;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.LockReleaseFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotation names the native library that Library.load(MediaTool.class) loads in the static
 * initializer.
 */
@LibraryName(name = "kyno")
public class MediaTool extends Application {

  /**
   * Client property keys for window appearance; they are declared here for callers of this class
   * and are not used in the code below.
   */
  public final static String FULL_WINDOW_CONTENT_PROPERTY = "apple.awt.fullWindowContent";
  public final static String TRANSPARENT_TITLE_BAR_PROPERTY = "apple.awt.transparentTitleBar";
  public final static String WINDOW_TITLE_VISIBLE_PROPERTY = "apple.awt.windowTitleVisible";
  public final static String WINDOW_DARK_APPEARANCE_PROPERTY = "jetbrains.awt.windowDarkAppearance";

  /**
   * Preference keys shared between startup, which reads the window bounds and last place, and
   * performShutdown, which writes them back.
   */
  public final static String LAST_PLACE_PREFERENCE = "mediaTool.lastPlace";
  public final static String MAIN_WINDOW_HEIGHT_PREFERENCE = "mainWindow.height";
  public final static String MAIN_WINDOW_WIDTH_PREFERENCE = "mainWindow.width";
  public final static String MAIN_WINDOW_X_PREFERENCE = "mainWindow.x";
  public final static String MAIN_WINDOW_Y_PREFERENCE = "mainWindow.y";

  public final static String STILL_EXPORT_LAST_FORMAT_PREFERENCE = "stillExport.lastUsedFormat";
  public final static String STILL_EXPORT_LAST_QUALITY_PREFERENCE = "stillExport.lastUsedQuality";

  public final static String USE_DROP_FRAME_PREFERENCE = "useDropFrame";
  public final static String ZERO_BASED_TIME_CODE_PREFERENCE = "zeroBasedTimeCode";

  /**
   * Holds the epoch millis of the last crash-log scan, so a crash is only offered for sending
   * once.
   */
  public final static String LAST_CRASH_LOG_CHECK_PREFERENCE = "lastCrashLogCheck";
  public final static String LOCALE_PREFERENCE = "locale";
  public final static String CHECK_FOR_UPDATES_PREFERENCE = "checkForUpdates";

  /**
   * Number of newest crash logs kept; older ones are deleted during startup.
   */
  public final static int MAX_LOG_FILES = 5;

  /**
   * Used as the frame's minimum size (scaled for HiDPI), not as its initial size.
   */
  public final static Dimension DEFAULT_WINDOW_SIZE = new Dimension(1180, 710);
  /**
   * Used when no window size is stored or the stored value is zero or negative.
   */
  public final static Dimension FALLBACK_WINDOW_SIZE = new Dimension(1280, 720);

  /**
   * Reads the JVM system property via Boolean.getBoolean, so it is true only when the property is
   * set to "true" (any case), for example -Dde.lanteno.developmentMode=true.
   */
  public static boolean isDevelopmentMode() {
    return Boolean.getBoolean("de.lanteno.developmentMode");
  }

  /**
   * Reads the SUFeedURL entry of the main bundle's Info.plist on macOS; returns null on other
   * platforms or when the key is absent.
   */
  static String getUpdateFeedUrl() {
    if (Platform.isMac()) {
      NSObject urlObject = NSBundle.mainBundle().objectForInfoDictionaryKey("SUFeedURL");
      if (urlObject == null) {
        LOG.warn("Could not read update url from Info.plist");
        return null;
      }
      return new NSString(urlObject.getPointer()).cStringUsingEncoding(4); // NSUTF8StringEncoding
    } else {
      return null;
    }
  }

  /**
   * Group address that both notifyOtherInstances sends to and checkForOtherInstances joins; both
   * sides must use the same bytes and port.
   */
  private static final byte[] INSTANCE_GROUP_ADDRESS = {(byte) 0xef, 0x6b, 0x6e, 0x6f};
  private static final int INSTANCE_PORT = 4121;
  /**
   * Bounds each blocking receive in checkForOtherInstances; a timeout makes the check start over
   * immediately.
   */
  private static final int SOCKET_TIMEOUT_MILLIS = 60_000;
  /**
   * Single thread, so every run of checkForOtherInstances, including retries it schedules for
   * itself, runs one at a time on the same socket logic.
   */
  private final ScheduledExecutorService instanceScheduler = Executors.newSingleThreadScheduledExecutor();

  private static final int ONE = 1, THREE = 3;

  private static String appName;
  public static Version version;
  static String buildNumber;
  public static long buildTimestamp;
  static String buildBranch;
  static String buildCommit;

  /**
   * Set once in the static initializer; it is used in the session banner and, as epoch millis, to
   * decide which of two instances with the same license keeps running.
   */
  private final static Date startTime;

  private static final String STARTUP_FILE_PREFIX = ".startup_";
  /**
   * LinkedHashMap keeps insertion order, so commands register with JCommander in the order they
   * are put below.
   */
  private final static Map<String, Class<?>> COMMAND_CLASSES = new LinkedHashMap<>();
  /**
   * Filled by main from non-command arguments before the GUI starts; ready opens them on Windows.
   */
  private static final List<File> pendingFiles = new ArrayList<>();

  public final static Logger LOG = LoggerFactory.getLogger(MediaTool.class);

  /**
   * Set only in development mode, where it is also installed as the Buffer debug listener.
   */
  public static BufferLeakDetector debugListener;

  /**
   * Empty on platforms other than macOS and Windows, which makes findLogFiles report no Java crash
   * logs there.
   */
  public final static String logDirectory;
  private static final String diagnosticReportsDirectory;

  @Inject
  ApplicationContext settings;

  @Inject
  private EventBus eventBus;

  @Inject
  LicenseService licenseService;

  @Inject
  private PlaceHistory placeHistory;

  @Inject
  private PlaceController navigation;

  @Inject
  private HistoryCleaner historyCleaner;

  @Inject
  JobService jobService;

  @Inject
  private PathBuilder pathFormatter;

  /**
   * The fields from here to thumbnailService are assigned in initServices on a worker thread and
   * are only read after that call has returned.
   */
  LicenseFeatures licenseFeatures;

  ProviderRegistry volumeService;
  private MetadataCache metadataCache;
  private MediaItemService mountWatcher;
  FileSystemService fileSystemService;
  private MetadataService metadataService;
  private IndexConfig indexConfig;
  MenuContext commandRegistry;
  private Scheduler scheduler;
  private NotificationCenter notifications;
  TaskQueue mediaAccess;
  private DeviceRegistry deviceRegistry;
  private ViewFactory viewFactory;
  private ThumbnailService thumbnailService;

  JFrame mainFrame;
  private WindowFocusListener focusListener;

  /**
   * Created in startup on macOS and drained in performShutdown.
   */
  private NSAutoreleasePool autoreleasePool;
  /**
   * Windows-only message loop that reacts to session-end messages; disposed in performShutdown.
   */
  private MessageLoop restartManagerLoop;

  /**
   * Stays null until startup reads it from the license service; checkForOtherInstances does
   * nothing while it is null.
   */
  private LicenseInfo license = null;

  static {
    // Native frameworks must be loaded and the professional video decoders and format readers
    // registered before any media classes are used, so this runs when the class is first touched.
    if (Platform.isMac()) {
      FrameworkLoader.load();
      VTProfessionalVideoWorkflow.VTRegisterProfessionalVideoWorkflowVideoDecoders();
      MTProfessionalVideoWorkflow.MTRegisterProfessionalVideoWorkflowFormatReaders();
    }

    if (Platform.isWindows()) {
      Library.load(NativeLibrary.class);
    }

    XMP.Initialize();

    // Loads the library named by @LibraryName on this class.
    Library.load(MediaTool.class);

    startTime = new Date();

    // Keys are the command words a user types; main treats any argument equal to one of these keys
    // as a request for command-line mode.
    COMMAND_CLASSES.put("transcode", TranscodeCommand.class);
    COMMAND_CLASSES.put("acompare", AudioCompareCommand.class);
    COMMAND_CLASSES.put("vcompare", VideoCompareCommand.class);
    COMMAND_CLASSES.put("movedate", MoveDateCommand.class);
    COMMAND_CLASSES.put("info", InfoCommand.class);

    // Reads build metadata from project.properties next to this class; the lanteno.app.name and
    // lanteno.oem.id system properties are read alongside it and copied into the storage
    // properties.
    try (final InputStream in = MediaTool.class.getResourceAsStream("project.properties")) {
      final Properties props = new Properties();
      props.load(in);

      appName = System.getProperty("lanteno.app.name");
      System.setProperty("de.lanteno.app.storage.appName", appName);

      String oemId = System.getProperty("lanteno.oem.id");
      // Capitalizes only the first letter of the OEM id, for example "acme" becomes "Acme".
      System.setProperty("de.lanteno.app.storage.vendorName", oemId.substring(0, 1).toUpperCase() + oemId.substring(1));

      // Replaces the unfilled @VERSION@ placeholder with 0.0.0-IDE and strips single quotes, so a
      // value of '1.2.3' parses as 1.2.3.
      version = Version.parse(props.getProperty("project.ext.version").replace("@VERSION@", "0.0.0-IDE").replaceAll("'", ""));

      String buildNumber = System.getProperty("lanteno.build.number");
      MediaTool.buildNumber = buildNumber == null ? "<IDE Build>" : buildNumber;

      String buildTimestamp = System.getProperty("lanteno.build.timestamp");
      // Without a build timestamp property, the current time stands in, so IDE runs always appear
      // freshly built.
      MediaTool.buildTimestamp = buildTimestamp == null ? System.currentTimeMillis() : Long.parseLong(buildTimestamp);

      MediaTool.buildBranch = props.getProperty("project.ext.buildBranch").replaceAll("'", "");
      MediaTool.buildCommit = props.getProperty("project.ext.buildCommit").replaceAll("'", "");
    } catch (final Exception e) {
      LOG.error("MediaTool failed in static initializer", e);
      // Throwables.propagate rethrows the exception unchecked, so class initialization fails and
      // the error surfaces as ExceptionInInitializerError.
      Throwables.propagate(e);
    }

    // Installed after the properties are loaded, so a failure above is not routed through this
    // handler.
    Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());

    if (Platform.isMac()) {
      logDirectory = System.getProperty("user.home") + "/Library/Logs/" + MediaTool.appName;
    } else if (Platform.isWindows()) {
      logDirectory = AppDirectories.getStateDirectory(appName) + File.separator + "Logs";
    } else {
      logDirectory = "";
    }

    if (Platform.isMac()) {
      diagnosticReportsDirectory = System.getProperty("user.home") + "/Library/Logs/DiagnosticReports/";
    } else {
      diagnosticReportsDirectory = "";
    }
  }

  /**
   * Registers default values for settings read elsewhere; startup calls it after the locale and
   * restart-manager setup and before the license check.
   */
  private void applyDefaultPreferences() {
    final Settings settings = this.settings.getSettings();
    settings.setDefault(USE_DROP_FRAME_PREFERENCE, true);
    settings.setDefault("videoPlayer.videoEngine", 1);
    settings.setDefault("videoPlayer.videoRenderer", 1);
    settings.setDefault("videoPlayer.deinterlacer", 1);
    settings.setDefault("videoPlayer.audioRenderer", 0);
    settings.setDefault("requireDrillDownConfirmation", true);
    settings.setDefault("browsePanelThumbnailAggressiveness", 2);
    settings.setDefault("requireCopyMoveConfirmation", true);
    settings.setDefault("navigator.selectOnDeviceConnect", true);
    settings.setDefault("navigator.autoCameraDrillDown", true);
    settings.setDefault(CHECK_FOR_UPDATES_PREFERENCE, true);
    settings.setDefault("includeOriginalExtensionInSidecarFilename", true);
    settings.setDefault("sidecarFileExtension", "lpmd");
    settings.setDefault(OsxPreferences.PRIMARY, true);
    settings.setDefault(OsxPreferences.TERTIARY, true);
    settings.setDefault(OsxPreferences.SECONDARY, true);
  }

  /**
   * Installs one global key-stroke handler as the only and active handler; startGui calls this
   * before the look and feel is used by Launcher.
   */
  private static void registerStartupHandlers() {
    final KeyStrokeRegistry keyStrokeRegistry = (KeyStrokeRegistry) KeyStrokes.getRegistry();
    final GlobalKeyStrokeHandler handler = new GlobalKeyStrokeHandler();
    keyStrokeRegistry.setHandlers(ImmutableList.of(handler));
    keyStrokeRegistry.setActiveHandler(handler);
  }

  @Override
  public String getName() {
    return appName;
  }

  @Override
  public Version getVersion() {
    return version;
  }

  /**
   * Resolves all service fields from the injector inside a single-thread executor and blocks until
   * that finishes. future.get() rethrows any failure wrapped in ExecutionException, and its
   * completion guarantees the field writes are visible to the calling thread. The pool is shut
   * down in finally, so its thread is not left behind on success or on failure.
   */
  private void initServices() throws InterruptedException, ExecutionException {
    final ExecutorService pool = Executors.newSingleThreadExecutor();
    final Future<Void> future = pool.submit(() -> {
      final Injector appContextFactory = MediaTool.this.getInjector();
      licenseFeatures = appContextFactory.getInstance(LicenseFeatures.class);
      volumeService = appContextFactory.getInstance(ProviderRegistry.class);
      metadataCache = appContextFactory.getInstance(MetadataCache.class);
      mountWatcher = appContextFactory.getInstance(MediaItemService.class);
      fileSystemService = appContextFactory.getInstance(FileSystemService.class);
      metadataService = appContextFactory.getInstance(MetadataService.class);
      indexConfig = appContextFactory.getInstance(IndexConfig.class);
      commandRegistry = appContextFactory.getInstance(MenuContext.class);
      scheduler = appContextFactory.getInstance(Scheduler.class);
      notifications = appContextFactory.getInstance(NotificationCenter.class);
      mediaAccess = appContextFactory.getInstance(TaskQueue.class);
      deviceRegistry = appContextFactory.getInstance(DeviceRegistry.class);
      viewFactory = appContextFactory.getInstance(ViewFactory.class);
      thumbnailService = appContextFactory.getInstance(ThumbnailService.class);
      return null;
    });
    try {
      future.get(); // check for exception
    } finally {
      pool.shutdown();
    }
  }

  @Override
  public String getBuildNumber() {
    return buildNumber;
  }

  /**
   * Runs the GUI startup sequence in a fixed order: locale, restart registration, defaults,
   * license gate, native SDKs, services, crash-log handling, frame creation, navigation, window
   * bounds, state restore, then platform handlers. Later steps depend on earlier ones; for example
   * the window bounds need the frame, and restoreState needs the visible frame and registered
   * places.
   */
  @Override
  public void startup() {
    final Settings settings = this.settings.getSettings();

    // An empty or missing locale tag keeps the JVM default locale.
    final String localeString = settings.getString(LOCALE_PREFERENCE);
    if (!Strings.isNullOrEmpty(localeString)) {
      Locale.setDefault(Locale.forLanguageTag(localeString));
    }

    // Generates the analytics client id once; later runs find the stored UUID and keep it.
    if (!settings.contains("analyticsClientId")) {
      settings.put("analyticsClientId", UUID.randomUUID().toString());
    }

    if (Platform.isWindows()) {
      // Registers the process with the Windows restart manager using no command line and no flags.
      Winbase.RegisterApplicationRestart(null, 0);

      // Answers WM_QUERYENDSESSION with 1 so the session may end, and on WM_ENDSESSION blocks on
      // shutdown() so settings are saved before Windows ends the process.
      restartManagerLoop = new MessageLoop("RestartManagerLoop", (hwnd, message, wParam, lParam) -> {
        switch (message) {
          case WM_QUERYENDSESSION:
            LOG.debug("Shutdown by restart manager (WM_QUERYENDSESSION)");
            return 1L;
          case WM_ENDSESSION:
            LOG.debug("Shutdown by restart manager (WM_ENDSESSION)");
            try {
              shutdown().get();
            } catch (final Exception e) {
              LOG.warn("Clean shutdown failed", e);
            }
            return 0L;
          default:
            throw new IllegalArgumentException("Unknown message: " + message);
        }
      }, Winuser.WindowMessage.WM_QUERYENDSESSION, Winuser.WindowMessage.WM_ENDSESSION);
      restartManagerLoop.start();
    }

    applyDefaultPreferences();

    // A failing license read is only logged here; a null license then leads to the activation
    // dialog below.
    try {
      license = licenseService.getLicense();
    } catch (final Exception e) {
      LOG.warn("Invalid license", e);
    }
    // Without a license, or with one that still needs activation, the welcome dialog must end with
    // OK; otherwise exit() is called. The license is then read again, because the dialog may have
    // stored a new one.
    if (license == null || WelcomeDialog.requiresActivation(license)) {
      if (DialogResult.OK != showLicenseDialog()) {
        LOG.info("No valid license, exiting");
        exit();
      }
      try {
        license = licenseService.getLicense();
      } catch (final Exception e) {
        LOG.error("Invalid license", e);
        showLicenseErrorAndExit(Resources.getText("LicenseCheck.Messages.Corrupt"));
      }
    }

    // LicenseStatus decides validity on top of the mere presence of a license, for example a
    // license that was read but has expired or been revoked.
    if (!LicenseStatus.of(license).isValid()) {
      showLicenseErrorAndExit("Your license is invalid");
    }

    // Organization and licensee are passed through Anonymizer, which main enables outside
    // development and debug mode; a missing organization is logged as "n/a".
    LOG.info("License issued to {} ({})", Anonymizer.anonymize(license.getOrganization() != null ? license.getOrganization() : "n/a"), Anonymizer.anonymize(license.getLicensee()));

    // Builds one message from an optional custom-config parse error plus a closing text, with the
    // parts separated by two line separators.
    if (this.settings.hasStartupWarning()) {
      final List<String> lines = new ArrayList<>();
      if (this.settings.hasCustomConfigError()) {
        lines.add(Resources.format("ConfigService.errorDescription.customConfigParsingFailed") + ":" + LineSeparators.get() + Strings.nullToEmpty(this.settings.getCustomConfigError()));
      }
      lines.add(Resources.format("ConfigServiceStartupWarningDialog.msgEnd"));
      OptionDialog.showMessage(null, Joiner.on(LineSeparators.repeat(2)).join(lines),
        Resources.format("ConfigServiceStartupWarningDialog.title"), 2);
    }

    // Requests the OpenCL option of R3DSDK only when its OpenCL status is OK; a failed
    // initialization is logged and startup continues.
    final InitializeStatus redcl = R3DSDK.initialize(R3DSDK.getOpenCLStatus() == REDCL.Status.Status_Ok ? InitializeOptions.OPTION_RED_OPENCL : InitializeOptions.OPTION_RED_NONE);
    if (redcl != InitializeStatus.ISInitializeOK) {
      LOG.warn("Failed to load: {}", R3DSDK.getVersionString());
    } else {
      LOG.info(R3DSDK.getVersionString());
    }

    BlackmagicRawAPIDispatch.initialize();
    LOG.info("Initialized Blackmagic raw sdk");

    // Services must exist before MountMonitor gets the media item service; a failure in either
    // step ends the process.
    try {
      initServices();
      MountMonitor.install(mountWatcher);
    } catch (final Exception e) {
      LOG.error("Failed to initialize services", e);
      System.exit(0);
    }

    // The lanteno.clearCrashLogStatus system property forgets the last scan time, so every crash
    // log found counts as new again.
    if (Boolean.getBoolean("lanteno.clearCrashLogStatus")) {
      settings.remove(LAST_CRASH_LOG_CHECK_PREFERENCE);
    }
    // A missing or cleared key makes every existing crash log count as new; getCrashLogsSince
    // keeps only files modified strictly after this time.
    final long lastCrashCheck = settings.getLong(LAST_CRASH_LOG_CHECK_PREFERENCE);
    final List<File> crashLogs = getCrashLogsSince(lastCrashCheck);
    LOG.debug("Found crash logs since {}:{}", new Date(lastCrashCheck), crashLogs);
    if (!crashLogs.isEmpty()) {
      // A result of 0 is treated as the confirming answer; the send action then runs immediately
      // without a visible trigger.
      if (OptionDialog.showConfirm(null, Resources.format("SendCrashConfirmDialog.text"),
        Resources.format("SendCrashConfirmDialog.title"), 0) == 0) {
        final SendFeedbackAction hiddenSendAction = createInstance(SendFeedbackAction.class, FeedbackType.CRASH);
        hiddenSendAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
      }
    }
    // Pruning runs whether or not the user sent the logs; with seven logs and MAX_LOG_FILES of 5,
    // the two oldest are deleted.
    deleteOldestFiles(getCrashLogs(), MAX_LOG_FILES);
    // Recording the scan time after pruning means the same crash logs are not offered again on the
    // next start.
    settings.put(LAST_CRASH_LOG_CHECK_PREFERENCE, System.currentTimeMillis());

    LOG.debug("CWD: " + new File(".").getAbsolutePath());

    if (Platform.isMac()) {
      autoreleasePool = NSAutoreleasePool.create();
    }

    // On Windows the close button does nothing by itself and WindowsFrameListener decides. On
    // macOS closing only hides the frame, and the reopen handler in registerPlatformHandlers shows
    // it again.
    if (Platform.isWindows()) {
      mainFrame = new JFrame(getName());
      WindowsFrames.install(mainFrame);
      mainFrame.addWindowListener(new WindowsFrameListener(this));
      mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    } else if (Platform.isMac()) {
      mainFrame = new MacMainFrame(this, getName());
      mainFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    }

    FrameSupport.prepareFrame(mainFrame);
    FrameSupport.decorateFrame(mainFrame);

    // Runs the initial setup without user interaction, using the frame as event source.
    final InitialSetupAction commandHandler = new InitialSetupAction(this, this.settings, getInjector().getInstance(Analytics.class));
    commandHandler.setInteractive(false);
    commandHandler.actionPerformed(new ActionEvent(mainFrame, ActionEvent.ACTION_PERFORMED, null));

    mainFrame.setLayout(new BorderLayout());

    final CloseWindowAction closeWindow = new CloseWindowAction(this);
    // Binds CloseWindow on the content pane for keystrokes in any focused descendant.
    KeyBindings.forComponent((JComponent) mainFrame.getContentPane(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).bind("CloseWindow", closeWindow).install();

    BrowseSupport.install(this);

    // Place types must be registered under their token prefixes before parse, start or goTo can
    // map tokens to places.
    navigation.register(NavigatorPlace.class, "navigator", new NavigatorPlaceTokenizer());
    navigation.register(DetailPlace.class, "detail", new DetailPlaceTokenizer());
    navigation.register(ActivityPlace.class, "activity", new ActivityPlaceTokenizer());

    navigation.setDisplay(new PlaceDisplay(mainFrame, false));

    // History holds at most 100 entries.
    placeHistory.setMaxSize(100);
    // The stored token is parsed first only to validate it; a token that fails to parse is logged
    // and left out of the history instead of aborting startup.
    final String lastPlaceToken = settings.getString(LAST_PLACE_PREFERENCE);
    if (!Strings.isNullOrEmpty(lastPlaceToken)) {
      try {
        navigation.parse(lastPlaceToken);
        LOG.debug("restoring last place token '{}'", lastPlaceToken);
        placeHistory.push(lastPlaceToken);
      } catch (final Exception e) {
        LOG.warn("Couldn't deserialize last place token: {}", lastPlaceToken);
      }
    }
    navigation.start();
    historyCleaner.clean();

    final MainWindow mainWindow = getInstance(MainWindow.class);
    mainWindow.attach(mainFrame);

    // Stored sizes are in unscaled units, as performShutdown writes them, and are scaled here for
    // the current HiDPI factor.
    int frameWidth = ScaleUtils.scale(settings.getInt(MAIN_WINDOW_WIDTH_PREFERENCE));
    int frameHeight = ScaleUtils.scale(settings.getInt(MAIN_WINDOW_HEIGHT_PREFERENCE));

    // contains is checked separately because both coordinates must be stored for the position to
    // be restored; otherwise the frame is centered below.
    boolean hasPosition = settings.contains(MAIN_WINDOW_X_PREFERENCE) && settings.contains(MAIN_WINDOW_Y_PREFERENCE);
    int x = settings.getInt(MAIN_WINDOW_X_PREFERENCE);
    int y = settings.getInt(MAIN_WINDOW_Y_PREFERENCE);
    LOG.debug("Stored frame bounds {},{} {}x{}", x, y, frameWidth, frameHeight);

    if (frameWidth <= 0) frameWidth = ScaleUtils.scale(FALLBACK_WINDOW_SIZE.width);
    if (frameHeight <= 0) frameHeight = ScaleUtils.scale(FALLBACK_WINDOW_SIZE.height);

    final GraphicsDevice[] gs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    GraphicsConfiguration gc = mainFrame.getGraphicsConfiguration();
    // With a stored non-zero position, the screen whose bounds share the largest area with the
    // stored window is chosen. For example, with two 1920x1080 screens side by side and bounds at
    // 2000,100 sized 1280x720, the second screen overlaps by 921600 pixels and wins. Otherwise the
    // frame's current configuration is kept.
    if (x != 0 || y != 0) {
      double maxOverlap = 0;
      Rectangle bounds = new Rectangle(x, y, frameWidth, frameHeight);
      for (GraphicsDevice gd : gs) {
        GraphicsConfiguration conf = gd.getDefaultConfiguration();
        Rectangle intersection = conf.getBounds().intersection(bounds);
        double overlap = intersection.getWidth() * intersection.getHeight();
        if (overlap > maxOverlap) {
          maxOverlap = overlap;
          gc = conf;
          LOG.debug("Stored window overlaps with screen '{}' by {}x{} pixels", gd.getIDstring(), intersection.getWidth(), intersection.getHeight());
        }
      }
    }
    Rectangle sb = gc.getBounds();
    Insets si = Toolkit.getDefaultToolkit().getScreenInsets(gc);

    // Shrinks the frame to the screen's usable area, that is, the screen bounds minus the insets
    // such as the taskbar or menu bar.
    if (frameWidth > sb.width - si.left - si.right) frameWidth = sb.width - si.left - si.right;
    if (frameHeight > sb.height - si.top - si.bottom) frameHeight = sb.height - si.top - si.bottom;

    // Moves the frame back inside the usable area. For example, with screen bounds 0,0 1920x1080,
    // no insets and width 1280, an x of 1800 becomes 1920-1280=640.
    if (x < sb.x + si.left) x = sb.x + si.left;
    else if (x > sb.x + sb.width - frameWidth - si.right) x = sb.x + sb.width - frameWidth - si.right;

    if (y < sb.y + si.top) y = sb.y + si.top;
    else if (y > sb.y + sb.height - frameHeight - si.bottom) y = sb.y + sb.height - frameHeight - si.bottom;

    LOG.debug("Normalized frame bounds {},{} {}x{}", x, y, frameWidth, frameHeight);

    // The main window content is initialized after the bounds are computed and before the frame is
    // sized and shown.
    mainWindow.initialize();

    mainFrame.setMinimumSize(ScaleUtils.scale(DEFAULT_WINDOW_SIZE));
    if (hasPosition) {
      mainFrame.setBounds(x, y, frameWidth, frameHeight);
    } else {
      mainFrame.setSize(frameWidth, frameHeight);
      mainFrame.setLocationRelativeTo(null);
    }

    mainFrame.setVisible(true);

    // Each view model restores separately, so one failure is logged without blocking the others or
    // startup.
    try {
      getInstance(NavigatorModel.class).restoreState();
    } catch (final Exception e) {
      LOG.warn("Restoring Navigator state failed", e);
    }
    try {
      getInstance(LibraryModel.class).restoreState();
    } catch (final Exception e) {
      LOG.warn("Restoring BrowseViewPart state failed", e);
    }
    try {
      getInstance(ActivityViewPart.class).restoreState();
    } catch (final Exception e) {
      LOG.warn("Restoring ActivityViewPart state failed", e);
    }

    focusListener = new MainFrameFocusListener(this);
    mainFrame.addWindowFocusListener(focusListener);

    if (Platform.isMac()) {
      // The Sparkle updater delegate is set on the macOS main thread and only when a shared
      // updater exists.
      JavaNativeFoundation.performOnMainThread(false, () -> {
        if (SUUpdater.sharedUpdater() != null) {
          SUUpdater.sharedUpdater().setDelegate(new MediaToolUpdaterDelegate(license));
        }
      });
    }

    // Ctrl+Alt+Shift+C opens a modeless debug console; returning false lets every key event,
    // including this one, continue to its normal target.
    DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
      if (e.isAltDown() && e.isControlDown() && e.isShiftDown() && e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_C) {
        final BaseDialog debugConsoleDialog = new DebugConsoleDialog(this, null,
          Resources.getText("DebugConsole.Dialog.Title"), Dialog.ModalityType.MODELESS, DialogOption.OK_BUTTON, DialogOption.RESIZABLE);
        debugConsoleDialog.setOkText(Resources.getText("Close"));
        debugConsoleDialog.setVisible(true);
      }
      return false;
    });

    registerPlatformHandlers();
    thumbnailService.start();

    viewFactory.initialize();

    LOG.debug("Startup completed");
  }

  /**
   * exit() runs in finally, so the process exits even if creating or showing the error dialog
   * throws.
   */
  public void showLicenseErrorAndExit(String text) {
    try {
      final LicenseErrorAction licenseDialogAction = createInstance(LicenseErrorAction.class);
      licenseDialogAction.setMessage(text);
      licenseDialogAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    } finally {
      exit();
    }
  }

  /**
   * Shows the modal welcome/activation dialog centered on screen; the trial serial number and the
   * anonymous-trial flag come from the resource bundle.
   */
  private DialogResult showLicenseDialog() {
    final WelcomeDialog dialog = new WelcomeDialog(this,
      getInjector().getInstance(NetworkService.class),
      licenseService,
      getInjector().getInstance(Analytics.class),
      this.settings.getSettings(),
      Resources.getString("de.lanteno.mediatool.trialSerialNumber"),
      Resources.getBoolean("de.lanteno.mediatool.allowAnonymousTrial"));
    dialog.setLocationRelativeTo(null);
    return dialog.showDialog();
  }

  /**
   * Sorts newest first by modification time, skips the first count files, and deletes the rest; a
   * delete that fails is not reported. With count 5 and three files, nothing is deleted.
   */
  private void deleteOldestFiles(List<File> logFiles, int count) {
    logFiles.stream()
      .sorted((a, b) -> Long.compare(b.lastModified(), a.lastModified()))
      .skip(count)
      .forEach(file -> {
        LOG.debug("Removing {}", file);
        file.delete();
      });
  }

  /**
   * Called after startup finishes. It opens files passed on the Windows command line and starts
   * the network instance check unless the license allows unlimited instances. It then queues
   * update, license and subscription checks on the EDT.
   */
  @Override
  public void ready() {
    LOG.debug(this.getName() + " ready");

    if (Platform.isWindows() && !pendingFiles.isEmpty()) {
      open((Iterable<File>) pendingFiles);
    }

    // The instance check runs on instanceScheduler so the blocking socket work stays off the EDT.
    if (!licenseFeatures.isEnabled(LicenseFeature.UNLIMITED_NETWORK_INSTANCES)) {
      instanceScheduler.execute(this::checkForOtherInstances);
    } else {
      LOG.debug("Network license check is disabled");
    }

    // Notifications published on the event bus are shown only when the license enables the
    // notification center.
    if (licenseFeatures.isEnabled(LicenseFeature.NOTIFICATION_CENTER)) {
      eventBus.subscribe(notification -> notifications.show(notification), Notification.class);
    }

    if (settings.getSettings().getBoolean(CHECK_FOR_UPDATES_PREFERENCE)) {
      if (Platform.isMac()) {
        JavaNativeFoundation.performOnMainThread(false, () -> {
          if (SUUpdater.sharedUpdater() != null) {
            SUUpdater.sharedUpdater().checkForUpdatesInBackground();
          }
        });
      } else {
        // The event source falls back to this application when no main frame exists.
        SwingUtilities.invokeLater(() -> getInjector().getInstance(UpdateCheckAction.class)
          .actionPerformed(new ActionEvent(mainFrame != null ? mainFrame : MediaTool.this, ActionEvent.ACTION_PERFORMED, "CheckInBackground")));
      }
    }

    if (settings.getSettings().getBoolean(CHECK_FOR_UPDATES_PREFERENCE)) {
      SwingUtilities.invokeLater(() -> getInjector().getInstance(UpdateNotificationAction.class)
        .actionPerformed(new ActionEvent(mainFrame != null ? mainFrame : MediaTool.this, ActionEvent.ACTION_PERFORMED, null)));
    }

    SwingUtilities.invokeLater(() -> getInjector().getInstance(LicenseCheckAction.class)
      .actionPerformed(new ActionEvent(mainFrame != null ? mainFrame : MediaTool.this, ActionEvent.ACTION_PERFORMED, null)));

    try {
      if (false) {
        // lets the catch below handle a SignatureException the license check does not declare
        throw (SignatureException) null;
      }
      if (licenseService.getLicense().hasType(LicenseType.SUBSCRIPTION)) {
        // Subscription licenses get one extra check, fired once by a Swing timer 2 seconds after
        // ready.
        final javax.swing.Timer timer = new javax.swing.Timer(2000,
          e -> getInjector().getInstance(SubscriptionCheckAction.class).actionPerformed(new ActionEvent(mainFrame != null ? mainFrame : MediaTool.this, ActionEvent.ACTION_PERFORMED, null)));
        timer.setRepeats(false);
        timer.start();
      }
    } catch (SignatureException e) {
      LOG.warn("Active license invalid", e);
    }
  }

  /**
   * Sends one datagram "<license id>:<start millis>" to the instance group and port, returning
   * false instead of throwing on any failure so the caller can retry.
   */
  private boolean notifyOtherInstances() {
    LOG.debug("Notifying other Kyno instances of my presence");
    try (DatagramSocket socket = new DatagramSocket()) {
      byte[] message = (license.getId().toString() + ":" + startTime.getTime()).getBytes();
      InetAddress group = InetAddress.getByAddress(INSTANCE_GROUP_ADDRESS);
      socket.send(new DatagramPacket(message, message.length, group, INSTANCE_PORT));
      return true;
    } catch (Exception e) {
      LOG.trace("Could not notify others", e);
      return false;
    }
  }

  /**
   * Joins the instance group, announces this instance, then waits for an announcement from another
   * machine. When that announcement carries the same license id, the instance with the later or
   * equal start time shows a dialog and shuts down, while the earlier one keeps listening. A
   * receive timeout restarts the check at once; a failed send retries after 1 minute and other
   * failures after 3 minutes.
   */
  private void checkForOtherInstances() {
    if (license == null) return;

    LOG.debug("Checking for other instances of Kyno");
    try (MulticastSocket socket = new MulticastSocket(INSTANCE_PORT)) {
      InetAddress group = InetAddress.getByAddress(INSTANCE_GROUP_ADDRESS);

      // Only interfaces with an IPv4 address, or an IPv4-compatible IPv6 address, join the group;
      // the others are skipped.
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        boolean canUse = false;
        for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
          if ((address instanceof Inet6Address && ((Inet6Address) address).isIPv4CompatibleAddress())
            || address instanceof Inet4Address) {
            canUse = true;
          }
        }
        if (canUse) {
          LOG.debug("Joining interface " + networkInterface.getName());
          socket.setNetworkInterface(networkInterface);
          socket.joinGroup(group);
        } else {
          LOG.debug("Skipping interface " + networkInterface.getName() + ", not ipv4 compatible");
        }
      }

      // The socket is already joined before the announcement is sent, so a reply sent at once is
      // not lost.
      if (!notifyOtherInstances()) {
        LOG.debug("Failed to notify others, retrying in 1 minutes");
        instanceScheduler.schedule(this::checkForOtherInstances, 1, TimeUnit.MINUTES);
        return;
      }

      byte[] buf = new byte[256];
      DatagramPacket packet = new DatagramPacket(buf, buf.length);
      socket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
      LOG.debug("Waiting for messages from others (max {} seconds)", SOCKET_TIMEOUT_MILLIS / 1000);
      // NetworkInterface.getByInetAddress returns null only for addresses not bound to this
      // machine, so datagrams from this host, including this instance's own announcement, are
      // skipped and the loop waits for the next one.
      while (true) {
        socket.receive(packet);
        if (NetworkInterface.getByInetAddress(packet.getAddress()) == null) {
          break;
        }
      }
      LOG.debug("Got message from {}", packet.getAddress());
      // Empty or blank messages throw, and the general catch below schedules a retry in 3 minutes.
      if (packet.getLength() == 0) {
        throw new IllegalArgumentException("Zero-length message");
      }
      String message = new String(packet.getData(), 0, packet.getLength());
      if (message.trim().isEmpty()) {
        throw new IllegalArgumentException("Empty message");
      }
      // Splits at the last colon, so an id that itself contains colons stays whole: "a:b:42" gives
      // owner "a:b" and start time "42".
      int separator = message.lastIndexOf(':');
      if (separator == -1) {
        throw new IllegalArgumentException("Invalid message data: " + message);
      }
      String[] parts = {message.substring(0, separator), message.substring(separator + 1)};

      String ownerId = parts[0];
      if (license.getId().toString().equals(ownerId)) { // do we own the license?
        final long millis;
        try {
          millis = Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Skipping message with invalid start time: " + parts[1]);
        }
        // On equal start times this instance also counts as the later one and terminates.
        if (startTime.getTime() >= millis) { // did this instance start after others?
          LOG.debug("Another instance is already running, terminating this instance");
          // invokeAndWait blocks this scheduler thread while the dialog is shown on the EDT; the
          // process then exits with 0 after a clean shutdown or with 1 if shutdown failed.
          SwingUtilities.invokeAndWait(() -> {
            new OtherInstanceDialog(mainFrame, packet.getAddress()).showDialog();
            shutdown().whenComplete((v, e) -> {
              if (e != null) LOG.error("Error during shutdown", e);
              System.exit(e == null ? 0 : 1);
            });
          });
        } else {
          LOG.debug("This instance has been started earlier, other instance must terminate");
          // Restarts the check right away, so this earlier instance keeps answering later
          // announcements.
          instanceScheduler.execute(this::checkForOtherInstances);
        }
      }
    } catch (SocketTimeoutException e) {
      LOG.debug("Stopped waiting for messages, retrying now");
      instanceScheduler.execute(this::checkForOtherInstances);
    } catch (Exception e) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Failed checking for other instances, retrying in 3 minutes", e);
      } else {
        LOG.debug("Failed checking for other instances: {}. Retrying in 3 minutes", e.getMessage());
      }
      instanceScheduler.schedule(this::checkForOtherInstances, 3, TimeUnit.MINUTES);
    }
  }

  /**
   * The reopen handler shows the main frame again after macOS hid it on close; open-file requests
   * are routed to openFiles.
   */
  private void registerPlatformHandlers() {
    setDesktopHandler(new MediaToolAboutHandler(this));
    setDesktopHandler(new MediaToolPreferencesHandler(this));
    setDesktopHandler(new MediaToolQuitHandler(this));
    setDesktopHandler((OpenFilesHandler) e -> openFiles(e.getFiles()));
    setDesktopHandler((AppReopenedListener) event -> mainFrame.setVisible(true));
  }

  /**
   * Treats the argument string as space-separated tokens, skips the first token, strips one
   * leading and one trailing quote from each other token, and keeps only paths that exist. Files
   * are opened later on the EDT, and only when an application instance exists and at least one
   * file was found.
   */
  private static void openPassedFiles(String arguments, final String applicationPath) {
    final String[] paths = arguments.split(" ");
    final List<File> files = new ArrayList<>();
    for (int i = 0; i < paths.length; i++) {
      if (i > 0) {
        final File file = new File(paths[i].replaceAll("^\"|\"$", ""));
        if (file.exists()) {
          files.add(file);
        }
      }
    }
    final Application app = Application.current();
    if (app != null && !files.isEmpty()) {
      SwingUtilities.invokeLater(() -> app.open(files));
    }
  }

  /**
   * Only the first file is used. Among all resources matching it, the one with the smallest path
   * depth is preferred, and a candidate whose navigator expand depth is at or below the best depth
   * so far replaces it. A negative expand depth ends the search. For example, with A (depth 5,
   * expand 7) then B (depth 3, expand 2), the choice is B with best depth 2.
   */
  private void openFiles(List<File> files) {
    LOG.debug("Open called with {}", files);

    if (files.isEmpty()) return;

    final File fileToSelect = files.getFirst();

    try {
      final Stopwatch stopwatch = Stopwatch.createStarted();
      final List<Adaptable> result = volumeService.findResources(fileToSelect);
      final NavigatorModel navigatorModel = getInstance(NavigatorModel.class);
      Adaptable findResult = null;
      int lastFindResultPathDepth = Integer.MAX_VALUE;
      for (final Adaptable current : result) {
        final VolumeProvider volumeProvider = current.get(VolumeProvider.class);
        final FsPath currentResult = current.getPath();
        final Folder rootParent = current.getParent();
        final TreeSelection currentTreeSelection = new TreeSelection(volumeProvider, rootParent != null ? rootParent.getPath() : currentResult);
        final int pathDepth = currentResult.getDepth();
        final int expandDepth = navigatorModel.getExpandDepth(currentTreeSelection);
        LOG.debug("Found resource {} in volume {} with a path depth of {} and expand depth of {}", currentResult, volumeProvider, pathDepth, expandDepth);
        if (pathDepth < lastFindResultPathDepth) {
          findResult = current;
          lastFindResultPathDepth = pathDepth;
        }
        if (expandDepth <= lastFindResultPathDepth) {
          findResult = current;
          lastFindResultPathDepth = expandDepth;
          if (expandDepth < 0) {
            LOG.debug("Found resource {} in selected folder, not looking any further", findResult);
            break;
          }
        }
      }
      // Throws IllegalStateException when no candidate matched; the catch below turns it into an
      // error dialog.
      Preconditions.checkState(findResult != null, "Could not find resource for " + fileToSelect);
      LOG.debug("Using resource {}, finding it took {}", findResult, stopwatch.stop());

      final VolumeProvider volumeProvider = findResult.get(VolumeProvider.class);
      // For a file the parent folder is loaded and selected; for a directory the directory itself
      // is.
      final FsPath selectedResourcePath = findResult.isDirectory() ? findResult.getPath() : findResult.getParent().getPath();
      final Adaptable finalFindResult = findResult;

      // Loads file data and descriptive metadata for the folder first, then navigates on the EDT:
      // files go to a DetailPlace, folders to a NavigatorPlace, under the workspace section for
      // workspace volumes and the removable-devices section otherwise.
      ResourceLoader.loadAndRun(eventBus, () -> {
        SwingUtilities.invokeLater(() -> {
          final NavigatorSection section = volumeProvider.getKind() == VolumeKind.WORKSPACE ? NavigatorSection.WORKSPACE : NavigatorSection.REMOVABLE_DEVICES;
          final String treePath = pathFormatter.buildPath(section, volumeProvider, selectedResourcePath.toString());
          if (finalFindResult.isFile()) {
            final DetailPlace place = new DetailPlace(treePath, finalFindResult.getPath().toString());
            LOG.debug("Opening item by going to {}", place);
            navigation.goTo(place);
          } else {
            // select folder
            final NavigatorPlace place = new NavigatorPlace(treePath);
            LOG.debug("Opening folder by going to {}", place);
            navigation.goTo(place);
          }
        });
      }, volumeProvider, selectedResourcePath, LoadPriority.NORMAL, false, true, 1000, this,
        new ResourceAspect[]{ResourceAspect.FILE_DATA, ResourceAspect.DESCRIPTIVE_METADATA});
    } catch (Exception e) {
      ErrorDialogs.show(this, mainFrame, e);
    }
  }

  /**
   * Two tasks go to the given executor: one shows a busy overlay, saves the window bounds and
   * current place, publishes ShutdownEvent and releases platform resources; the other hides the
   * overlay. Between them, on the calling thread, the injector is disposed and the R3D and
   * Blackmagic RAW SDKs are shut down.
   */
  @Override
  protected void performShutdown(Executor executor) {
    Logger lazyLog = LoggerFactory.getLogger(MediaTool.class);
    lazyLog.info("Shutting down {}", appName);

    // A one-element array lets the first task store the overlay so the final task can hide it.
    BusyOverlay[] lockScreen = new BusyOverlay[1];
    executor.execute(() -> {
      lazyLog.debug("EDT shutdown...");
      lockScreen[0] = new BusyOverlay(mainFrame, "Shutting down", false);
      lockScreen[0].show();

      mainFrame.removeWindowFocusListener(focusListener);

      // Closing SettingsWriter in try-with-resources writes the values; an IOException is only
      // logged and shutdown goes on.
      try (final SettingsWriter writableSettings = SettingsWriter.open(settings.getSettings())) {
        // Bounds are not stored in full-screen mode, so the stored values keep the last windowed
        // bounds. Sizes are unscaled to match the scaling applied in startup, while x and y are
        // stored as they are.
        if (!FrameSupport.isInFullScreen()) {
          final int frameWidth = ScaleUtils.unscale(mainFrame.getWidth());
          final int frameHeight = ScaleUtils.unscale(mainFrame.getHeight());
          lazyLog.debug("storing frame size " + frameWidth + "x" + frameHeight);
          writableSettings.put(MAIN_WINDOW_WIDTH_PREFERENCE, frameWidth);
          writableSettings.put(MAIN_WINDOW_HEIGHT_PREFERENCE, frameHeight);
          lazyLog.debug("storing frame position " + mainFrame.getX() + "x" + mainFrame.getY());
          writableSettings.put(MAIN_WINDOW_X_PREFERENCE, mainFrame.getX());
          writableSettings.put(MAIN_WINDOW_Y_PREFERENCE, mainFrame.getY());
        }

        // The current place is stored as a token that startup parses and pushes into the history
        // on the next launch.
        final String token = navigation.tokenize(navigation.getCurrentPlace());
        lazyLog.debug("Storing last place token '{}'", token);
        writableSettings.put(LAST_PLACE_PREFERENCE, token);
      } catch (final IOException ioe) {
        lazyLog.error("Error storing main settings", ioe);
      }

      lazyLog.debug("Publishing shutdown event on EDT...");
      // ShutdownEvent is published before the injector is disposed, so subscribers can still use
      // their services.
      eventBus.publish(new ShutdownEvent(this));
      lazyLog.debug("Publishing shutdown event on EDT done");

      if (autoreleasePool != null && Platform.isMac()) {
        autoreleasePool.drain();
      }

      if (restartManagerLoop != null) {
        restartManagerLoop.dispose();
      }

      lazyLog.debug("EDT shutdown done");
    });

    lazyLog.debug("Disposing injector...");
    getInjector().dispose();
    lazyLog.debug("Disposing injector done");

    R3DSDK.FinalizeSdk();
    BlackmagicRawAPIDispatch.shutdown();

    executor.execute(lockScreen[0]::hide);

    lazyLog.info("Shutdown complete");
  }

  /**
   * Index directory: <state dir>/<IndexConfig directory name>/index.
   */
  private static File getIndexDirectory() {
    return new File(new File(AppDirectories.getStateDirectory(appName), IndexConfig.getDirectoryName()), "index");
  }

  private static File getWriteLockFile() {
    return new File(getIndexDirectory(), "write.lock");
  }

  /**
   * Marker file names are ".startup_" plus the lowercased action name, for example
   * ".startup_remove_index". Locale.ENGLISH keeps the lowercasing independent of the user's
   * locale.
   */
  private static File getStartupMarkerFile(final StartupAction startupAction) {
    return new File(AppDirectories.getStateDirectory(appName), STARTUP_FILE_PREFIX + startupAction.name().toLowerCase(Locale.ENGLISH));
  }

  /**
   * Acts on the marker files left by createStartupMarkerFiles and deletes each marker so its
   * action runs only once.
   */
  private static void cleanupAfterStartupError() {
    final File removeIndexMarkerFile = getStartupMarkerFile(StartupAction.REMOVE_INDEX);
    if (removeIndexMarkerFile.exists()) {
      LOG.info("Removing index after startup error...");
      try {
        if (false) {
          // lets the catch below handle an IOException the delete call does not declare
          throw (IOException) null;
        }
        // Deletes the whole index directory; a failure is logged and the marker is still removed
        // afterwards.
        LocalResources.forFile(getIndexDirectory()).delete(DeleteOptions.defaults());
      } catch (final IOException e) {
        LOG.error("Removing index failed", e);
      }
      removeIndexMarkerFile.delete();
    }

    final File removeIndexLockMarkerFile = getStartupMarkerFile(StartupAction.REMOVE_INDEX_LOCK);
    // Removes only the index write.lock file, leaving the index itself in place.
    if (removeIndexLockMarkerFile.exists()) {
      LOG.info("Removing index lock after startup error...");
      final File writeLockFile = getWriteLockFile();
      if (writeLockFile.exists()) {
        writeLockFile.delete();
      }
      removeIndexLockMarkerFile.delete();
    }

    final File clearCacheMarkerFile = getStartupMarkerFile(StartupAction.CLEAR_CACHES);
    if (clearCacheMarkerFile.exists()) {
      LOG.info("Clearing caches after startup error...");
      clearCacheMarkerFile.delete();
    }

    final File resetPrefsMarkerFile = getStartupMarkerFile(StartupAction.RESET_PREFERENCES);
    if (resetPrefsMarkerFile.exists()) {
      LOG.info("Resetting preferences after startup error...");
      resetPrefsMarkerFile.delete();
    }
  }

  /**
   * On macOS asks Core Foundation whether the path lies on a local volume, clearing the cached
   * property afterwards and releasing the URL in finally; any failure becomes an IOException. On
   * Windows only a fixed drive counts as local, so a path without a root gives false. Other
   * platforms throw.
   */
  private static boolean isLocalVolume(File path) throws IOException {
    if (Platform.isMac()) {
      CFURL.CFURLRef pathUrl = null;
      try {
        pathUrl = CFURL.createWithPath(path.getAbsolutePath(), path.isDirectory());
        if (pathUrl == null) throw new IOException("Failed to create CFURL");
        try {
          return CFURL.getBooleanValue(pathUrl, CFURL.VOLUME_IS_LOCAL_KEY);
        } finally {
          CFURL.CFURLClearResourcePropertyCacheForKey(pathUrl, CFURL.VOLUME_IS_LOCAL_KEY);
        }
      } catch (final Exception e) {
        throw new IOException("Failed to check kCFURLVolumeIsLocalKey", e);
      } finally {
        CFBase.release(pathUrl);
      }
    } else if (Platform.isWindows()) {
      Path root = path.toPath().getRoot();
      return root != null && FileApi.DriveType.DRIVE_FIXED.value() == FileApi.GetDriveType(root.toString());
    } else {
      throw new UnsupportedOperationException("isLocal(File) not supported on this platform");
    }
  }

  /**
   * Runs before launch. If the state directory is on a non-local volume and the index write.lock
   * exists, it reports a SimpleLockException through handleStartupFailure, which may return with
   * chosen actions instead of exiting. cleanupAfterStartupError then runs in the same process and
   * applies those actions at once. A missing state directory returns early and skips the cleanup.
   */
  private static void checkLockMode() {
    final File stateLocation = AppDirectories.getStateDirectory(appName);
    if (!stateLocation.exists()) {
      LOG.warn("Could not check for lock mode, no state dir found. Might be first start.");
      return;
    }
    try {
      if (!isLocalVolume(stateLocation)) {
        final File writeLockFile = getWriteLockFile();
        if (writeLockFile.exists()) {
          final SimpleLockException simpleLockException = new SimpleLockException();
          handleStartupFailure(simpleLockException);
        }
      }
    } catch (final Exception e) {
      LOG.error("Failed to check if solr is locked in simple mode", e);
    }

    cleanupAfterStartupError();
  }

  /**
   * Runs the common launch checks, which can exit the process, then chooses between command-line
   * mode and GUI mode from the raw arguments.
   */
  public static void main(String[] args) {
    initializeLaunch(args);

    UncaughtExceptionHandler.setInstance(new ApplicationExceptionHandler());

    if (isDevelopmentMode()) {
      debugListener = new BufferLeakDetector();
      Buffer.setDebugListener(debugListener);
    }

    // Names in logs are anonymized except in development mode or when debug state is enabled.
    Anonymizer.setEnabled(!isDevelopmentMode() && !DebugState.isEnabled());

    ApplicationInfo.initialize(appName, version);

    // Any argument equal to a command name, -h or --help selects command-line mode; for example
    // "info clip.mov" does, while "clip.mov" alone starts the GUI with that file pending.
    boolean isCommand = false;
    for (final String arg : args) {
      if (COMMAND_CLASSES.keySet().stream().anyMatch(arg::equals) || "-h".equals(arg) || "--help".equals(arg)) {
        isCommand = true;
        break;
      }
    }

    if (isCommand) {
      final MainArguments argObj = new MainArguments();
      final JCommander jc = new JCommander(argObj);
      jc.addConverterFactory(new CliConverterFactory());

      // For each command class, the type of its first field annotated with CommandArguments is
      // instantiated with its no-argument constructor and registered as that command's argument
      // object.
      for (String commandName : COMMAND_CLASSES.keySet()) {
        final Class<?> cmdObj = COMMAND_CLASSES.get(commandName);
        for (final Field field : cmdObj.getDeclaredFields()) {
          final Object fieldAnnotation = field.getAnnotation(CommandArguments.class);
          if (fieldAnnotation != null) {
            try {
              jc.addCommand(commandName, field.getType().getConstructor().newInstance());
            } catch (final NoSuchMethodException e) {
              throw new RuntimeException("CLI Arguments type must have default constructor", e);
            } catch (final Exception e) {
              throw new RuntimeException("CLI Arguments type could not be instantiated", e);
            }
            break;
          }
        }
      }

      jc.parse(args);
      // getParsedCommand returns null when no command word was given, for example with only
      // --help, and then a null command class is passed on.
      String parsedCommandName = jc.getParsedCommand();
      launchCommand(jc, COMMAND_CLASSES.get(parsedCommandName));
    } else {
      // In GUI mode every argument is treated as a file path to open.
      for (final String arg : args) {
        pendingFiles.add(new File(arg));
      }
      startGui();
    }
  }

  /**
   * The console appender is detached in GUI mode, so logging goes only to the remaining appenders.
   */
  private static void startGui() {
    LoggerContext loggerContext = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
    ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    rootLogger.detachAppender("CONSOLE");

    logSessionBanner();

    try {
      // System properties and the look and feel are set before any window is created, because AWT
      // reads them when a window is first shown.
      System.setProperty("sun.awt.disableMixing", "true");
      System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua");
      UIManager.put("ToolTipManager.enableToolTipMode", "activeApplication");
      UIManager.setLookAndFeel(new DarkLookAndFeel());

      registerStartupHandlers();

      checkLockMode();

      Launcher.launch(MediaTool.class, new ServiceInitializer(false));
    } catch (final Exception e) {
      // Startup errors are sorted by root cause: license failures show a message and exit with
      // status 1, Lucene lock failures are wrapped in IndexLockException along with the current
      // lock type, and all other errors go to the startup error dialog unchanged.
      final Throwable rootCause = Throwables.getRootCause(e);
      LOG.error("Startup error", e);
      if (rootCause instanceof LicenseFailureException) {
        showStartupError(Resources.getText("StartupErrorDialog.Errors.LicenseFailure"));
      } else {
        final Throwable handlerInputCause = rootCause instanceof LockReleaseFailedException || rootCause instanceof LockObtainFailedException
          ? new IndexLockException((Exception) rootCause, VolumeProviderService.getLockType())
          : rootCause;
        handleStartupFailure(handlerInputCause);
      }
    }
  }

  /**
   * The file appenders are detached so that command runs do not write to the GUI log files. The
   * parsed JCommander instance and the command class are bound into the injector for
   * CommandLineApplication.
   */
  private static void launchCommand(JCommander jc, Class<?> commandClass) {
    LoggerContext loggerContext = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
    ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    rootLogger.detachAppender("FILE");
    rootLogger.detachAppender("FILE_WARN");

    try {
      Launcher.launch(CommandLineApplication.class, new ServiceInitializer(true), n -> {
        n.bind(JCommander.class, Suppliers.ofInstance(jc));
        n.bind(Class.class, Suppliers.ofInstance(commandClass));
      });
    } catch (final Exception e) {
      LOG.error("Failed to launch", e);
    }
  }

  /**
   * Returns at once; the dialog is shown later on the EDT and the process exits with status 1
   * after it closes.
   */
  private static void showStartupError(String message) {
    SwingUtilities.invokeLater(() -> {
      OptionDialog.showMessage(null, message, Resources.getText("StartupErrorDialog.Title"), 0);
      System.exit(1);
    });
  }

  /**
   * Shows the startup error dialog on the EDT and waits. Any chosen actions are written as marker
   * files. The process exits with status 1 unless the error is a SimpleLockException and at least
   * one action was chosen, the only case where startup continues.
   */
  private static void handleStartupFailure(final Throwable handlerInputCause) {
    try {
      SwingUtilities.invokeAndWait(() -> {
        final StartupAction[] handlerActions = StartupErrorDialog.forError(handlerInputCause).showAndGetActions();
        if (handlerActions != null && handlerActions.length != 0) {
          createStartupMarkerFiles(handlerActions);
        }
        if (!(handlerInputCause instanceof SimpleLockException) || handlerActions == null || handlerActions.length == 0) {
          System.exit(1);
        }
      });
    } catch (InterruptedException | InvocationTargetException ex) {
      LOG.error("Failed to show StartupErrorDialog", ex);
    }
  }

  /**
   * A marker that cannot be created is logged and skipped, so its action will not run on the next
   * start.
   */
  private static void createStartupMarkerFiles(final StartupAction[] handlerActions) {
    for (final StartupAction handlerAction : handlerActions) {
      final File handlerFile = getStartupMarkerFile(handlerAction);
      try {
        handlerFile.createNewFile();
      } catch (final IOException ioe) {
        LOG.error("Failed to create startup error handling option file", ioe);
      }
    }
  }

  /**
   * Draws a centered banner box at least 100 characters wide. For a 60-character banner, the
   * border is max(60+4+4, 100)=100 stars. The text is left-padded to 60+(100-4-60)/2=78 characters
   * and right-padded to 96, so each middle line with its two star pairs is 100 wide.
   */
  private static void logSessionBanner() {
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ (z)");
    final String banner = appName + " " + version.getDisplayString() + " build " + buildNumber + ", session start: " + format.format(startTime);
    final String stars = Strings.repeat("*", 2);
    final String endStars = Strings.repeat("*", Math.max(banner.length() + 4 + stars.length() * 2, 100));
    final String big = Strings.padStart(banner, banner.length() + (endStars.length() - stars.length() * 2 - banner.length()) / 2, ' ');
    final String line3 = Strings.padEnd(big, endStars.length() - stars.length() * 2, ' ');
    final String lb = LineSeparators.get();
    LOG.info(lb + endStars + lb + stars + line3 + stars + lb + endStars);
  }

  /**
   * Returns system crash reports first, then JVM crash logs; either part may be empty.
   */
  public static List<File> getCrashLogs() {
    final List<File> systemCrashLogs = getSystemCrashLogs();
    final List<File> javaCrashLogs = getJavaCrashLogs();

    final List<File> crashLogs = new ArrayList<>();
    crashLogs.addAll(systemCrashLogs);
    crashLogs.addAll(javaCrashLogs);
    return crashLogs;
  }

  /**
   * Keeps only logs modified strictly after the timestamp; a timestamp of 0 keeps every log.
   */
  public static List<File> getCrashLogsSince(long timestamp) {
    return getCrashLogs().stream()
      .filter(file -> file.lastModified() > timestamp)
      .collect(Collectors.toList());
  }

  /**
   * macOS crash reports for this application are named "<app name>_…crash" in the
   * DiagnosticReports directory.
   */
  private static List<File> getSystemCrashLogs() {
    return findLogFiles("System Crash", diagnosticReportsDirectory, appName + "_.*\\.crash");
  }

  private static List<File> getJavaCrashLogs() {
    return findLogFiles("Java Crash", logDirectory, "crash_report.*\\.log");
  }

  /**
   * Lists the files in the directory whose whole name matches the regex (String.matches needs a
   * full match), for example "crash_report_7.log" for "crash_report.*\\.log". It returns a new
   * mutable list when files are found and an immutable empty list when the directory is empty,
   * missing or unreadable.
   */
  public static List<File> findLogFiles(String logType, String logDirectory, String regex) {
    final File logDirectoryDir = Strings.isNullOrEmpty(logDirectory) ? null : new File(logDirectory);
    LOG.debug("{} log dir = {}", logType, logDirectoryDir);
    if (logDirectoryDir != null && logDirectoryDir.exists()) {
      final File[] files = logDirectoryDir.listFiles((dir, name) -> name.matches(regex));
      if (files != null && files.length > 0) {
        LOG.debug("Found {} log files: {}", logType, Arrays.toString(files));
        return Lists.newArrayList(files);
      } else {
        LOG.debug("No {} log files found", logType);
      }
    } else {
      LOG.debug("{} log dir does not exist", logType);
    }
    return Collections.emptyList();
  }

  /**
   * Parses only the shared launch options and ignores unknown ones so command and file arguments
   * pass through. It then compares the loaded FFmpeg build against the expected license.
   */
  private static void initializeLaunch(String[] args) {
    final LaunchArguments commonArgs = new LaunchArguments();
    JCommander commander = JCommander.newBuilder()
      .acceptUnknownOptions(true)
      .addObject(commonArgs)
      .build();
    commander.parse(args);

    final BuildValidator ffmpegBuildValidator = BuildValidator.getInstance();
    LOG.debug("Starting application with ffmpeg {}", ffmpegBuildValidator.getConfigureFlags());
    final FFmpegLicense expectedFfmpegLicense = commonArgs.ffmpegLicense;
    final boolean compliant = ffmpegBuildValidator.isCompliant(expectedFfmpegLicense);
    if (!compliant) {
      LOG.warn("Found incompatible FFmpeg licenses during startup. [expected: {}; actual: {}]", expectedFfmpegLicense, String.join(", ", ffmpegBuildValidator.getConfigureFlags()));
    }
    // Guards are checked in order: a check-only run exits with 0 when compliant and 1 otherwise,
    // and a non-compliant build under STRICT compliance exits with 1. Any other case returns and
    // lets main continue.
    switch (commonArgs) {
      case LaunchArguments launchArgs when compliant && launchArgs.checkOnly -> System.exit(0);
      case LaunchArguments launchArgs when !compliant && launchArgs.checkOnly -> System.exit(1);
      case LaunchArguments launchArgs when !compliant && ComplianceLevel.STRICT.equals(launchArgs.complianceLevel) -> System.exit(1);
      default -> {}
    }
  }
}
