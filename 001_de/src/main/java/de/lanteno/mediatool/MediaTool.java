/*
 * Starts the desktop media application, or one of its command-line subcommands, and runs its
 * lifecycle. main switches to command mode when an argument names a registered command or asks for
 * help; it then parses with JCommander and launches MediaToolApp. Otherwise startApp sets up
 * logging, the look and feel, shortcuts and the index lock check before the container launches
 * this class. initialize then applies settings and locale, checks the license, resolves services,
 * offers crash reports, builds and places the main frame and restores views; onStart opens pending
 * files and starts the network instance check and update checks; onShutdown saves window bounds
 * and the current place, then disposes services and native resources. Static state set in the
 * static initializer (build data, session start time, log directories) is shared by the banner,
 * the crash-log search and the instance check, and marker files in the storage directory carry
 * cleanup choices from a failed startup into the next launch.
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

import de.lanteno.swing2.ReopenListener;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.inject.Visitor;
import de.lanteno.inject.BindingContext;
import de.lanteno.inject.Container2;
import de.lanteno.inject.AppLauncher;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSBundle;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.jni.AppleFrameworksLoader;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL.CFURLRef;
import de.lanteno.apple.frameworks.jni.mediatoolbox.MTProfessionalVideoWorkflow;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTProfessionalVideoWorkflow;
import de.lanteno.apple.frameworks.sparkle.SUUpdater;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.content.Visitors;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.win32.DeviceNotificationWindow;
import de.lanteno.jni.win32.FileApi;
import de.lanteno.jni.win32.FileApi.DriveType;
import de.lanteno.jni.win32.Winbase;
import de.lanteno.jni.win32.Winuser.WindowMessage;
import de.lanteno.media.components.activity.ActivityManager;
import de.lanteno.media.components.http.UserAgent;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.endpoint.EndpointRegistry;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.VolumeProviderService;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.RequestSubmitter;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.player.StreamSink;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.SwingClientFactory;
import de.lanteno.mediatool.cli.command.AudioCompareCommand;
import de.lanteno.mediatool.cli.command.VideoCompareCommand;
import de.lanteno.mediatool.cli.command.SetDatesCommand;
import de.lanteno.mediatool.cli.command.MetadataCommand;
import de.lanteno.mediatool.cli.command.TranscodeRunner;
import de.lanteno.mediatool.services.PathBuilder;
import de.lanteno.process.AppDirectories;
import de.lanteno.process.Platform;
import de.lanteno.red.InitializeOptions;
import de.lanteno.red.InitializeStatus;
import de.lanteno.red.R3DSDK;
import de.lanteno.ui.place.PlaceService;
import de.lanteno.ui.place.SwingWindowDelegate;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing.WindowUtils;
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
import java.awt.event.KeyEvent;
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
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.LockReleaseFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.support.events.EventBus;
import de.lanteno.events.DisposeEvent;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.core.feature.AppStore;
import de.lanteno.ui.history.SelectionHolder;
import de.lanteno.ui.action.ContextMenuBuilder;
import de.lanteno.ui.keys.KeyboardShortcuts;
import de.lanteno.ui.keys.ShortcutRegistry;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.base.AppResources;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Version;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.telestream.VantageService;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.mediatool.services.ServiceModule;
import de.lanteno.mediatool.cli.MediaToolApp;
import de.lanteno.mediatool.cli.GlobalOptions;
import de.lanteno.mediatool.cli.ConverterFactory;
import de.lanteno.mediatool.cli.OptionsQualifier;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.navigator.PanelType;
import de.lanteno.mediatool.table.ActivityView;
import de.lanteno.mediatool.place.DetailPlace;
import de.lanteno.mediatool.place.DetailPlaceCodec;
import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.mediatool.place.ActivityRequestCodec;
import de.lanteno.mediatool.feedback.FeedbackAction;
import de.lanteno.mediatool.feedback.ReportType;
import de.lanteno.mediatool.util.WindowIcons;
import de.lanteno.mediatool.filter.selection.SelectionModel;
import de.lanteno.mediatool.lut.LutSyncService;
import de.lanteno.mediatool.history.HistoryCleaner;
import de.lanteno.mediatool.debug.StatusTabsFactory;
import de.lanteno.mediatool.licensing.WelcomeDialog;
import de.lanteno.mediatool.licensing.LicenseErrorAction;
import de.lanteno.mediatool.licensing.LicenseState;
import de.lanteno.mediatool.update.UpdateChecker;
import de.lanteno.mediatool.update.UpdateMessageAction;
import de.lanteno.solr.SolrManager;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Folder;

@NativeLibrary(name = "kyno")
public class MediaTool extends SwingApplication {
   public static final boolean experimentalFeaturesEnabled = false;

   public static final Instant releaseDate =
         ZonedDateTime.of(2018, 1, 5, 0, 0, 0, 0, ZoneOffset.UTC).toInstant();

   /**
    * Keys of the persisted settings store; the window keys hold unscaled sizes and raw screen
    * coordinates, written in onShutdown and read back in initialize.
    */
   public static final String LAST_PLACE_KEY = "mediaTool.lastPlace";
   public static final String MAIN_WINDOW_HEIGHT_KEY = "mainWindow.height";
   public static final String MAIN_WINDOW_WIDTH_KEY = "mainWindow.width";
   public static final String MAIN_WINDOW_X_KEY = "mainWindow.x";
   public static final String MAIN_WINDOW_Y_KEY = "mainWindow.y";
   public static final String STILL_EXPORT_FORMAT_KEY = "stillExport.lastUsedFormat";
   public static final String STILL_EXPORT_QUALITY_KEY = "stillExport.lastUsedQuality";
   /**
    * applyDefaultSettings also gives this key a transient default of true.
    */
   public static final String USE_DROP_FRAME_KEY = "useDropFrame";
   public static final String ZERO_BASED_TIMECODE_KEY = "zeroBasedTimeCode";

   /**
    * Holds the millisecond time of the last crash-log scan; initialize offers to report only crash
    * logs modified after it, then stores the current time.
    */
   public static final String LAST_CRASH_LOG_CHECK_KEY = "lastCrashLogCheck";

   public static final String UPDATES_FEED_URL_KEY = "updates.feedUrl";

   /**
    * An empty or missing value keeps the JVM default locale; otherwise initialize applies it as a
    * language tag before it creates any dialog or window.
    */
   public static final String LOCALE_KEY = "locale";

   /**
    * Written as a random UUID only when the key is absent, so it is created on the first
    * initialize and kept from then on.
    */
   public static final String ANALYTICS_CLIENT_ID_KEY = "analyticsClientId";

   /**
    * Read twice in onStart; applyDefaultSettings gives it a transient default of true.
    */
   public static final String CHECK_FOR_UPDATES_KEY = "checkForUpdates";

   /**
    * removeOldestFiles keeps this many of the newest crash logs and deletes the rest.
    */
   public static final int MAX_KEPT_CRASH_LOGS = 5;

   /**
    * Scaled by DpiScaler before it is set as the frame's minimum size.
    */
   public static final Dimension MIN_WINDOW_SIZE = new Dimension(1180, 710);

   /**
    * Default size of the main application window, used if no size is stored in the settings.
    */
   public static final Dimension DEFAULT_WINDOW_SIZE = new Dimension(1280, 720);

   /**
    * Can be overridden with a system property; the same group address and port are used for
    * joining, sending and receiving in the network instance check.
    */
   private static final String MULTICAST_ADDRESS = System.getProperty("lanteno.instanceCheck.address", "239.107.110.111");
   private static final int MULTICAST_PORT = 4121;
   /**
    * Receive timeout of one check round; when it expires the check reruns at once and sends the
    * presence message again.
    */
   private static final int SOCKET_TIMEOUT_MS = 60_000;
   private static final int SINGLE_INSTANCE_COUNT = 1;
   /**
    * Delay before a retry after an unexpected failure; a failed presence send retries after one
    * minute instead.
    */
   private static final int RETRY_MINUTES = 3;

   /**
    * Filled from system properties and project.properties in the static initializer, which runs
    * before main.
    */
   private static String appName;
   private static String oemName;
   public static Version version;
   static String buildNumber;
   public static long buildTimestamp;
   static String buildBranch;
   static String buildCommit;

   private static boolean startupDone;
   /**
    * Set once in the static initializer; it orders instances in the network check, where the
    * earlier start wins, and is printed in the session banner.
    */
   private static Date sessionStartTime;

   /**
    * A marker file named with this prefix plus a lowercased cleanup action asks the next launch to
    * run that action.
    */
   private static final String STARTUP_FILE_PREFIX = ".startup_";
   /**
    * Maps subcommand names to command classes; LinkedHashMap keeps insertion order, which is also
    * the order in which main registers their options with JCommander.
    */
   private static Map<String, Class> commandClasses = new LinkedHashMap<>();

   public static Logger logger = LoggerFactory.getLogger(MediaTool.class);

   static {
      // On macOS the system frameworks are loaded and the professional video decoders and format
      // readers are registered; elsewhere the FFmpeg library is loaded. Both happen before XMP is
      // initialized and this class's own library is loaded.
      if (Platform.isMac()) {
         AppleFrameworksLoader.load();
         VTProfessionalVideoWorkflow.VTRegisterProfessionalVideoWorkflowVideoDecoders();
         MTProfessionalVideoWorkflow.MTRegisterProfessionalVideoWorkflowFormatReaders();
      }
      if (!Platform.isMac()) {
         Library.load(FFmpegLibrary.class);
      }

      XMP.Initialize();

      Library.load(MediaTool.class);

      // Captured during class initialization, so it marks a time before main runs.
      sessionStartTime = new Date();
      commandClasses.put("transcode", TranscodeRunner.class);
      commandClasses.put("acompare", AudioCompareCommand.class);
      commandClasses.put("vcompare", VideoCompareCommand.class);
      commandClasses.put("movedate", SetDatesCommand.class);
      commandClasses.put("info", MetadataCommand.class);

      // Any exception in this block is logged and rethrown by Throwables.propagate, so class
      // initialization fails and the application cannot start.
      try (InputStream stream = MediaTool.class.getResourceAsStream("project.properties")) {

         Properties prop = new Properties();

         prop.load(stream);
         {
            appName = System.getProperty("lanteno.app.name");
            // The app name and the capitalized vendor name are copied into system properties under
            // storage-related keys.
            System.setProperty("de.lanteno.app.storage.appName", appName);
         }
         {
            final String tmp = System.getProperty("lanteno.oem.id");
            // Uppercases only the first character, e.g. an id "abc" becomes "Abc".
            oemName = tmp.substring(0, 1).toUpperCase() + tmp.substring(1);
            System.setProperty("de.lanteno.app.storage.vendorName", oemName);
         }
         // An unsubstituted version placeholder becomes the suffix -IDE, and single quotes are
         // removed before parsing.
         version = Version
               .parse(prop.getProperty("project.ext.version").replace("@VERSION_SUFFIX@", "-IDE").replaceAll("'", ""));
         final String buildNumberString = System.getProperty("lanteno.build.number");
         // Without the build system properties, the build number falls back to a fixed marker
         // string and the timestamp to the current time.
         buildNumber = buildNumberString == null ? "<IDE Build>" : buildNumberString;
         final String buildTimestampString = System.getProperty("lanteno.build.timestamp");
         buildTimestamp =
               buildTimestampString == null ? System.currentTimeMillis() : Long.parseLong(buildTimestampString);
         // Branch and commit come from the properties file with quotes removed; a missing key
         // throws inside the try and so fails class initialization.
         buildBranch = prop.getProperty("project.ext.buildBranch").replaceAll("'", "");
         buildCommit = prop.getProperty("project.ext.buildCommit").replaceAll("'", "");
      } catch (Exception e) {
         logger.error("MediaTool failed in static initializer", e);
         Throwables.propagate(e);
      }

      // Installed before the application creates its threads, so their uncaught exceptions go to
      // LoggingExceptionHandler.
      Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler());

      // macOS uses ~/Library/Logs/<appName> and Windows uses a Logs folder in the storage
      // directory; the empty string on other platforms makes findLogFiles find no logs, because it
      // treats an empty directory as absent.
      logDirectory = Platform.isMac() ? System.getProperty("user.home") + "/Library/Logs/" + appName : Platform
            .isWindows() ? AppDirectories.storageDirectory(appName) + File.separator + "Logs" : "";

      diagnosticReportsDirectory = Platform.isMac() ?
            System.getProperty("user.home") + "/Library/Logs/DiagnosticReports/" :
            "";
   }

   /**
    * Writes defaults through the transient put methods; initialize calls it after the locale and
    * analytics id are set and before the license check.
    */
   private void applyDefaultSettings() {

      DataStore settings = this.settings.getSettings();

      settings.putTransientBoolean(USE_DROP_FRAME_KEY, true);
      settings.putTransientInt("videoPlayer.videoEngine", 0x01);
      settings.putTransientInt("videoPlayer.videoRenderer", 0x01);
      settings.putTransientInt("videoPlayer.deinterlacer", 0x01);
      settings.putTransientInt("videoPlayer.audioRenderer", 0x00);
      settings.putTransientBoolean("requireDrillDownConfirmation", true);
      settings.putTransientBoolean("requireCopyMoveConfirmation", true);
      settings.putTransientBoolean("navigator.selectOnDeviceConnect", true);
      settings.putTransientBoolean(CHECK_FOR_UPDATES_KEY, true);

      settings.putTransientBoolean("includeOriginalExtensionInSidecarFilename", true);
      settings.putTransientString("sidecarFileExtension", "lpmd");
   }

   /**
    * Registers the default shortcut set with the global registry; the cast assumes the shared
    * KeyboardShortcuts instance is a ShortcutRegistry. startApp calls this after installing the
    * look and feel and before the container launches.
    */
   private static void registerSettingsListeners() {
      ShortcutRegistry registry = (ShortcutRegistry)KeyboardShortcuts.getInstance();

      DefaultShortcuts defaults = new DefaultShortcuts();
      registry.registerAll(ImmutableList.of(defaults));
      registry.register(defaults);
   }

   @Override
   public String getAppName() {
      return appName;
   }

   /**
    * Returns the static version parsed from project.properties; initialize passes it to
    * UserAgent.initialize together with the app name.
    */
   @Override
   public Version createWindow() {
      return version;
   }

   /**
    * initialize uses the injected fields from its first line, so the container must fill them
    * before it calls initialize; the unannotated service fields below are filled by initServices
    * instead.
    */
   @Inject
   private AppStorage storage;

   @Inject
   CustomConfigLoader settings;

   @Inject
   private EventBus eventBus;

   @Inject
   LicenseManager licenseManager;

   @Inject
   private SelectionHolder placeTracker;

   @Inject
   private PlaceService placeNavigator;

   @Inject
   private HistoryCleaner viewRestorer;

   @Inject
   StatusTabsFactory indexManager;

   @Inject
   private PathBuilder services;

   /**
    * Set by initServices and null before it runs, so onStart and openFiles rely on initialize
    * having completed.
    */
   AppStore featureSwitches;

   IndexControl resourceFinder;

   private MediaMetadataCache sessionProperties;

   private DescriptiveMetadataStore mediaLibrary;

   MountPointRegistry catalog;

   private PresetManager cacheService;

   private SolrManager storageLocator;

   SelectionModel viewManager;

   private SchedulerService scheduler;

   private Visitor notifier;

   ActivityManager actionFactory;

   private EndpointRegistry jobQueue;

   private LutSyncService backgroundTasks;

   private LutManager playerManager;

   private VantageService transcoderService;

   JFrame mainWindow;

   /**
    * Set only in development mode, where main also installs it as the MediaBuffer listener.
    */
   public static BufferLeakTracker debugListener;

   /**
    * Assigned in the static initializer; empty on platforms other than macOS and Windows.
    */
   public static final String logDirectory;

   private static final String diagnosticReportsDirectory;

   /**
    * Resolves each service from the container on a new single-thread executor and blocks on get(),
    * so initialize continues only after every lookup has finished; an exception in a lookup comes
    * back as ExecutionException.
    */
   private void initServices() throws InterruptedException, ExecutionException {
      // services are looked up on a separate thread, waiting for it to finish
      Executors.newSingleThreadExecutor().submit(() -> {
         Container2 injector = getContainer();
         featureSwitches = injector.getInstance(AppStore.class);
         resourceFinder = injector.getInstance(IndexControl.class);
         sessionProperties = injector.getInstance(MediaMetadataCache.class);
         mediaLibrary = injector.getInstance(DescriptiveMetadataStore.class);
         catalog = injector.getInstance(MountPointRegistry.class);
         cacheService = injector.getInstance(PresetManager.class);
         storageLocator = injector.getInstance(SolrManager.class);
         viewManager = injector.getInstance(SelectionModel.class);
         scheduler = injector.getInstance(SchedulerService.class);
         notifier = injector.getInstance(Visitor.class);
         actionFactory = injector.getInstance(ActivityManager.class);
         jobQueue = injector.getInstance(EndpointRegistry.class);
         backgroundTasks = injector.getInstance(LutSyncService.class);
         playerManager = injector.getInstance(LutManager.class);
         transcoderService = injector.getInstance(VantageService.class);
         return null;
      }).get();
   }

   @Override
   public String getAppVersion() {
      return buildNumber;
   }

   @Override
   public void initialize() {
      // Logs the storage locations first, so they appear in the log even if a later startup step
      // fails.
      logger.info("App storage:{}", storage.getAppStorage());
      logger.info("System app storage:{}", storage.getSystemAppStorage());
      logger.info("Cache storage:{}", storage.getCacheStorage());
      logger.info("Tmp storage:{}", storage.getTmpStorage());

      DataStore settings = this.settings.getSettings();
      // Applied before this method creates any dialog or window.
      String languageTag = settings.getString(LOCALE_KEY);
      if (!Strings.isNullOrEmpty(languageTag)) {
         Locale.setDefault(Locale.forLanguageTag(languageTag));
      }
      if (!settings.contains(ANALYTICS_CLIENT_ID_KEY)) {
         settings.putString(ANALYTICS_CLIENT_ID_KEY, UUID.randomUUID().toString());
      }

      UserAgent.initialize(getAppName(), createWindow());

      // On Windows the app registers for automatic restart and starts a message window that reacts
      // to the two session-end messages it is registered for.
      if (Platform.isWindows()) {
         Winbase.RegisterApplicationRestart(null, 0);
         restartManagerLoop = new DeviceNotificationWindow("RestartManagerLoop", (hwnd, msg, wParam, lParam) -> {
            switch (msg) {
               case WM_QUERYENDSESSION:
                  logger.debug("Shutdown by restart manager (WM_QUERYENDSESSION)");
                  // Return TRUE to allow the system/RestartManager to send a WM_ENDSESSION message to the application
                  return 1;
               case WM_ENDSESSION:
                  logger.debug("Shutdown by restart manager (WM_ENDSESSION)");

                  try {
                     // invokeAndWait runs onShutdown on the event thread and blocks this callback
                     // until it finishes, so settings are saved before the message is answered.
                     SwingUtilities.invokeAndWait(this::onShutdown);
                  } catch (Exception e) {
                     logger.warn("Clean shutdown failed", e);
                  }

                  // Return zero to indicate that we handled shutting down
                  return 0;
               default:
                  throw new IllegalArgumentException("Unknown message: " + msg);
            }
         }, WindowMessage.WM_QUERYENDSESSION, WindowMessage.WM_ENDSESSION);
         restartManagerLoop.start();
      }

      // Set default settings that are transient (i.e. not persisted).
      applyDefaultSettings();

      try {
         // An unreadable license file is only logged and leaves license null, which leads to the
         // welcome dialog below.
         this.license = licenseManager.getLicense();
      } catch (Exception e) {
         logger.warn("License file invalid", e);
      }

      // A null license, or one that WelcomeDialog flags, shows the trial dialog; any result other
      // than OK calls exit().
      if (this.license == null || WelcomeDialog.shouldShowWelcome(this.license)) {
         DialogResult result = showTrialLicenseDialog();
         if (DialogResult.OK != result) {
            logger.info("No valid license, exiting");
            exit();
         }
         // Reload the license after the dialog
         try {
            // The license is read again because the dialog was given licenseManager and may have
            // stored a new one; a corrupt file now ends in showLicenseError, which exits.
            this.license = licenseManager.getLicense();
         } catch (Exception e) {
            logger.error("License file invalid", e);
            showLicenseError(Resources.getText("LicenseCheck.Messages.Corrupt"));
         }
      }

      // The state is evaluated from whichever license is loaded now; an unusable one goes to
      // showLicenseError, which calls exit() in its finally block.
      LicenseState licenseState = LicenseState.evaluate(this.license);
      if (!licenseState.isUsable()) {
         showLicenseError("Your license is invalid");
      }

      // A missing name is logged as "n/a"; both values pass through LogFormatter.describe, which
      // main disables in development mode.
      logger.info("License issued to {} ({})", LogFormatter.describe((this.license.getName() != null) ?
            this.license.getName() :
            "n/a"), LogFormatter.describe(this.license.getEmail()));

      // If the custom config failed to load, a warning lists the parse error when there is one and
      // then a closing message, joined by a double line separator; startup continues after the
      // dialog is closed.
      if (this.settings.isLoadFailed()) {
         final List<String> messages = new ArrayList<>();
         if (this.settings.isFailed()) {
            messages.add(Resources.formatText("ConfigService.errorDescription.customConfigParsingFailed") + ":" +
                  LineSeparators.lineSeparator() + Strings.nullToEmpty(this.settings.getLoadErrorMessage()));
         }
         messages.add(Resources.formatText("ConfigServiceStartupWarningDialog.msgEnd"));
         JOptionPane.showMessageDialog(null, Joiner.on(LineSeparators.lineSeparator(2)).join(messages),
               Resources.formatText("ConfigServiceStartupWarningDialog.title"), JOptionPane.WARNING_MESSAGE);
      }

      // An SDK initialization failure is only logged, so startup goes on without that decoder.
      if (R3DSDK.initialize(InitializeOptions.OPTION_RED_DECODER) != InitializeStatus.ISInitializeOK) {
         logger.warn("Failed to load: {}", R3DSDK.getSdkVersion());
      } else {
         logger.info(R3DSDK.getSdkVersion());
      }

      try {
         // Services must be resolved before MediaFormat.registerAll uses mediaLibrary; any failure
         // here ends the process with status 0.
         initServices();

         MediaFormat.registerAll(mediaLibrary);
      } catch (Exception e) {
         logger.error("Failed to initialize services", e);
         System.exit(0);
      }

      // The system property clears the stored check time, so the scan is no longer limited by a
      // previous check.
      if (Boolean.getBoolean("lanteno.clearCrashLogStatus")) {
         settings.remove(LAST_CRASH_LOG_CHECK_KEY);
      }
      long lastCrashLogCheck = settings.getLong(LAST_CRASH_LOG_CHECK_KEY);
      // Only logs modified strictly after the stored time are returned; if there are any, the user
      // is asked once whether to send a crash report.
      final List<File> systemCrashLogs = getCrashLogsSince(lastCrashLogCheck);
      logger.debug("Found crash logs since {}:{}", new Date(lastCrashLogCheck), systemCrashLogs);
      if (!systemCrashLogs.isEmpty()) {
         int answer = JOptionPane
               .showConfirmDialog(null, Resources.formatText("SendCrashConfirmDialog.text"),
                     Resources.formatText("SendCrashConfirmDialog.title"), JOptionPane.YES_NO_OPTION);
         if (JOptionPane.YES_OPTION == answer) {
            getActionInstance(FeedbackAction.class, ReportType.CRASH)
                  .actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
         }
      }
      // Prunes the crash logs to the five newest and then records the current time, so the next
      // launch only reports logs created after this point. E.g. with seven logs the two oldest are
      // deleted.
      removeOldestFiles(getCrashLogs(), MAX_KEPT_CRASH_LOGS);
      settings.putLong(LAST_CRASH_LOG_CHECK_KEY, System.currentTimeMillis());

      resourceFinder.setEnabled(true);

      logger.debug("CWD: " + new File(".").getAbsolutePath());

      // The pool created here is drained in onShutdown.
      if (Platform.isMac()) {
         this.autoreleasePool = NSAutoreleasePool.create();
      }

      this.mainWindow = new JFrame(getAppName());

      // On Windows closing goes through WindowCloseHandler instead of closing the frame directly;
      // on macOS the frame is only hidden, and the reopen listener from registerListeners shows it
      // again.
      if (Platform.isWindows()) {
         WindowIcons.applyIcons(this.mainWindow);
         this.mainWindow.addWindowListener(new WindowCloseHandler(this));
         this.mainWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      } else if (Platform.isMac()) {
         this.mainWindow.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      }

      WindowUtils.setFullScreenable(this.mainWindow);

      WindowUtils.hidePopupsOnMove(this.mainWindow);

      this.mainWindow.setLayout(new BorderLayout());

      ContextMenuBuilder.forComponent((JComponent)this.mainWindow.getContentPane(), 1)
            .bind("CloseWindow", new CloseAction(this)).install();

      SwingClientFactory.configure(this);

      // The place codecs must be registered before fromToken decodes the stored token below; the
      // place history is capped at 100 entries.
      placeNavigator.registerPlace(ActivityRequest.class, "navigator", new ActivityRequestCodec());
      placeNavigator.registerPlace(DetailPlace.class, "detail", new DetailPlaceCodec());
      placeNavigator.setWindowDelegate(new SwingWindowDelegate(mainWindow, false));
      placeTracker.setMaxSize(100);

      // activate the last place of the previous session
      String lastPlace = settings.getString(LAST_PLACE_KEY);
      // A stored token that fails to decode is logged and ignored; startIfNoPlace then supplies a
      // place when none was restored.
      if (!Strings.isNullOrEmpty(lastPlace)) {
         try {
            this.placeNavigator.fromToken(lastPlace);
            logger.debug("restoring last place token '{}'", lastPlace);
            placeTracker.record(lastPlace);
         } catch (Exception e) {
            logger.warn("Couldn't deserialize last place token: {}", lastPlace);
         }
      }
      placeNavigator.startIfNoPlace();

      viewRestorer.registerHandlers();

      // This local MainWindow shadows the frame field: this.mainWindow is the JFrame, while
      // mainWindow is the injected component that builds its content into that frame.
      MainWindow mainWindow = getInstance(MainWindow.class);
      mainWindow.createComponent(this.mainWindow);

      // Stored sizes are unscaled and are scaled here for the current DPI; a non-positive width or
      // height falls back to DEFAULT_WINDOW_SIZE.
      int width = DpiScaler.scale(settings.getInt(MAIN_WINDOW_WIDTH_KEY));
      int height = DpiScaler.scale(settings.getInt(MAIN_WINDOW_HEIGHT_KEY));
      // A position counts as stored only when both coordinates are present; otherwise the frame is
      // centered further down.
      boolean hasPosition = settings.contains(MAIN_WINDOW_X_KEY) && settings.contains(MAIN_WINDOW_Y_KEY);
      int positionX = settings.getInt(MAIN_WINDOW_X_KEY);
      int positionY = settings.getInt(MAIN_WINDOW_Y_KEY);

      logger.debug("Stored frame bounds {},{} {}x{}", positionX, positionY, width, height);

      // fall back to the default size if no size is stored
      if (width <= 0) {
         width = DpiScaler.scale(DEFAULT_WINDOW_SIZE.width);
      }
      if (height <= 0) {
         height = DpiScaler.scale(DEFAULT_WINDOW_SIZE.height);
      }

      // Starts from the frame's current screen; a stored non-zero position moves the choice to the
      // screen whose bounds overlap the stored rectangle most. E.g. a 1280x720 window at x=1800 on
      // two side-by-side 1920-wide screens overlaps the first by 120x720 and the second by
      // 1160x720, so the second screen is chosen.
      GraphicsConfiguration graphicsConfiguration;
      {
         final GraphicsDevice[] screenDevices =
               GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
         graphicsConfiguration = this.mainWindow.getGraphicsConfiguration();
         // A position of exactly 0,0 skips the search and keeps the frame's current screen, as
         // does a rectangle that overlaps no screen.
         if (positionX != 0 || positionY != 0) {
            final Rectangle frameBounds = new Rectangle(positionX, positionY, width, height);
            double maximumOverlap = 0.0;
            for (GraphicsDevice gd : screenDevices) {
               final GraphicsConfiguration gc = gd.getDefaultConfiguration();
               final Rectangle intersection = gc.getBounds().intersection(frameBounds);
               final double currentOverlap = intersection.getWidth() * intersection.getHeight();
               if (currentOverlap > maximumOverlap) {
                  maximumOverlap = currentOverlap;
                  graphicsConfiguration = gc;
                  logger.debug("Stored window overlaps with screen '{}' by {}x{} pixels", gd.getIDstring(),
                        intersection.getWidth(), intersection.getHeight());
               }
            }
         }
      }

      // Insets cover system areas such as a taskbar or menu bar, so the clamping below uses only
      // the usable part of the chosen screen.
      final Rectangle screenBounds = graphicsConfiguration.getBounds();
      final Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);

      /* find the largest possible visible window bounds, resize the main window if needed */
      if (width > screenBounds.width - screenInsets.left - screenInsets.right) {
         // The size is capped to the usable area first. E.g. on a 1920x1080 screen at 0,0 with a
         // 40-pixel bottom inset, a stored 2000x1000 becomes 1920x1000, because 1000 already fits
         // in 1040.
         width = screenBounds.width - screenInsets.left - screenInsets.right;
      }
      if (height > screenBounds.height - screenInsets.top - screenInsets.bottom) {
         height = screenBounds.height - screenInsets.top - screenInsets.bottom;
      }

      // Then the position is pulled inside the usable area for the capped size. Continuing the
      // example, a stored x of 100 becomes 0, because it exceeds 0 + 1920 - 1920 - 0.
      if (positionX < screenBounds.x + screenInsets.left) {
         positionX = screenBounds.x + screenInsets.left;
      } else if (positionX > screenBounds.x + screenBounds.width - width - screenInsets.right) {
         positionX = screenBounds.x + screenBounds.width - width - screenInsets.right;
      }
      if (positionY < screenBounds.y + screenInsets.top) {
         positionY = screenBounds.y + screenInsets.top;
      } else if (positionY > screenBounds.y + screenBounds.height - height - screenInsets.bottom) {
         positionY = screenBounds.y + screenBounds.height - height - screenInsets.bottom;
      }

      logger.debug("Normalized frame bounds {},{} {}x{}", positionX, positionY, width, height);

      mainWindow.install();

      this.mainWindow.setMinimumSize(DpiScaler.scaleSize(MIN_WINDOW_SIZE));
      // With a stored position the clamped bounds are applied; without one only the size is set,
      // and setLocationRelativeTo(null) centers the frame.
      if (hasPosition) {
         this.mainWindow.setBounds(positionX, positionY, width, height);
      } else {
         this.mainWindow.setSize(width, height);
         this.mainWindow.setLocationRelativeTo(null);
      }
      this.mainWindow.setVisible(true);

      // Each view restores its state in its own try block, so a failure is logged and stops
      // neither the other views nor startup.
      try {
         getInstance(Navigator.class).restoreState();
      } catch (Exception e) {
         logger.warn("Restoring Navigator state failed", e);
      }

      try {
         getInstance(BrowserView.class).restoreState();
      } catch (Exception e) {
         logger.warn("Restoring BrowseViewPart state failed", e);
      }

      try {
         getInstance(ActivityView.class).restoreState();
      } catch (Exception e) {
         logger.warn("Restoring ActivityViewPart state failed", e);
      }

      this.mainWindow.addWindowFocusListener(new WindowFocusSelectionListener(this));

      // The updater delegate and feed are set only when the shared updater exists and at least one
      // feed URL is non-empty; a URL from ServiceUrls takes precedence over the one in the
      // bundle's Info.plist.
      if (Platform.isMac() && SUUpdater.sharedUpdater() != null) {
         final String configUpdateUrl = ServiceUrls.getInstance().updateFeedUrl();
         final String defaultUpdateUrl = getUpdateFeedUrl();
         logger.debug("Default update URL is {}, config update URL is {}", defaultUpdateUrl, configUpdateUrl);
         if (!Strings.isNullOrEmpty(configUpdateUrl) || !Strings.isNullOrEmpty(defaultUpdateUrl)) {
            SUUpdater.sharedUpdater().setDelegate(new MediaToolUpdaterDelegate(this.license));
            if (!Strings.isNullOrEmpty(configUpdateUrl)) {
               SUUpdater.sharedUpdater().setFeedURL(configUpdateUrl);
            } else {
               SUUpdater.sharedUpdater().setFeedURL(defaultUpdateUrl);
            }
         }
      }

      // global keyboard event handler: Ctrl+Alt+Shift+C opens the debug console
      DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(ke -> {
         if (ke.isAltDown()
               && ke.isControlDown()
               && ke.isShiftDown()
               && ke.getID() == KeyEvent.KEY_PRESSED
               && ke.getKeyCode() == KeyEvent.VK_C) {
            // The console dialog is modeless and its parent is the window that received the key
            // event.
            ButtonDialog dialog = new ToolDialog(MediaTool.this, EventWindows.windowOf(ke), Resources
                  .getText("DebugConsole.Dialog.Title"), Dialog.ModalityType.MODELESS, ButtonType.OK_BUTTON,
                  ButtonType.RESIZABLE);
            dialog.setOkText(Resources.getText("Close"));
            dialog.setVisible(true);
         }
         return false; // don't consume the event
      });

      registerListeners();

      // The player manager and the background sync start last, after the frame is visible and the
      // handlers are registered.
      this.playerManager.start();
      this.backgroundTasks.scheduleSync();

      logger.debug("Startup completed");
   }

   /**
    * Runs the license error action with the given message and then calls exit() in finally, so
    * exit() is reached whether or not the action throws.
    */
   public void showLicenseError(final String message) {

      try {
         LicenseErrorAction licenseError = getActionInstance(LicenseErrorAction.class);
         licenseError.setMessage(message);
         licenseError.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
      } finally {
         exit();
      }
   }

   /**
    * Set in initialize; the network instance check reads its uid and the updater delegate is built
    * from it.
    */
   private License license = null;

   private List<StreamSink> openPlayers = new ArrayList<>();

   /**
    * The trial serial and the anonymous-trial flag come from resources; the dialog result decides
    * in initialize whether the app exits.
    */
   private DialogResult showTrialLicenseDialog() {
      WelcomeDialog w = new WelcomeDialog(this, this.licenseManager, settings.getSettings(),
            Resources.getString("de.lanteno.mediatool.trialSerialNumber"),
            Resources.getBoolean("de.lanteno.mediatool.allowAnonymousTrial"));

      w.setLocationRelativeTo(null);

      return w.showDialog();
   }

   /**
    * Sorts newest first by modification time, skips the first maxFiles and deletes the rest, so a
    * list no longer than maxFiles loses nothing. A failed delete is ignored.
    */
   private void removeOldestFiles(List<File> files, int maxFiles) {
      files.stream().sorted((f1, f2) -> new Long(f2.lastModified()).compareTo(f1.lastModified())).skip(maxFiles)
            .forEach(f -> {
               logger.debug("Removing {}", f);
               f.delete();
            });
   }

   /** the executor used for dispatching tasks between instances in the same network */
   private final ScheduledExecutorService networkExecutor = Executors.newSingleThreadScheduledExecutor();

   private NSAutoreleasePool autoreleasePool;

   /**
    * Created only on Windows in initialize; onShutdown disposes it when it is set.
    */
   private DeviceNotificationWindow restartManagerLoop;

   @Override
   public void onStart() {
      logger.debug(getAppName() + " ready");

      // The files that main collected from the command line are opened here only on Windows.
      if (Platform.isWindows() && !MediaTool.pendingFiles.isEmpty()) {
         openFiles(MediaTool.pendingFiles);
      }

      // The network instance check runs on networkExecutor, so it does not block startup; that
      // executor has a single thread, so the check and its reruns never overlap.
      if (!featureSwitches.isEnabled(AddonFeature.UNLIMITED_NETWORK_INSTANCES)) {
         networkExecutor.execute(this::checkForOtherInstances);
      } else {
         logger.debug("Network license check is disabled");
      }

      // Notification Center
      if (featureSwitches.isEnabled(AddonFeature.NOTIFICATION_CENTER)) {
         // With this feature, each BindingContext event published on the bus is passed to the
         // notifier visitor.
         this.eventBus.subscribe(event -> notifier.visit(event), BindingContext.class);
      }

      if (settings.getSettings().getBoolean(CHECK_FOR_UPDATES_KEY)) {
         // macOS leaves the background check to the shared updater when a feed URL is available;
         // other platforms run UpdateChecker on the event thread with the CheckInBackground
         // command. The event source is the frame if it exists, otherwise the app.
         if (Platform.isMac()) {
            if (SUUpdater.sharedUpdater() != null) {
               final String configUpdateUrl = ServiceUrls.getInstance().updateFeedUrl();
               final String defaultUpdateUrl = getUpdateFeedUrl();
               if (!Strings.isNullOrEmpty(configUpdateUrl) || !Strings.isNullOrEmpty(defaultUpdateUrl)) {
                  SUUpdater.sharedUpdater().checkForUpdatesInBackground();
               }
            }
         } else {
            SwingUtilities.invokeLater(() -> {
               // check for update in background
               final ActionEvent actionEvent =
                     new ActionEvent(mainWindow != null ? mainWindow : MediaTool.this, ActionEvent.ACTION_PERFORMED,
                           "CheckInBackground");
               getContainer().getInstance(UpdateChecker.class).actionPerformed(actionEvent);
            });
         }
      }
      // Queued under the same setting on every platform; outside macOS it is queued after
      // UpdateChecker, so it runs after the checker on the event thread.
      if (settings.getSettings().getBoolean(CHECK_FOR_UPDATES_KEY)) {
         SwingUtilities.invokeLater(() -> getContainer().getInstance(UpdateMessageAction.class)
               .actionPerformed(new ActionEvent(mainWindow != null ? mainWindow : MediaTool.this,
                     ActionEvent.ACTION_PERFORMED, null)));
      }
   }

   /**
    * Send a message to others into this network that this instance is present
    *
    * @return true if successful, false if not
    */
   private boolean notifyOtherInstances() {
      logger.debug("Notifying other Kyno instances of my presence");

      // The payload is the license uid and this session's start millis joined by ':', sent once to
      // the multicast group from an unbound datagram socket. Any exception, including one from a
      // null license, makes this return false.
      try (DatagramSocket s = new DatagramSocket()) {
         // send uid:timestamp
         final byte[] buf = (license.getUid().toString() + ":" + sessionStartTime.getTime()).getBytes();
         final InetAddress dest = InetAddress.getByName(MULTICAST_ADDRESS);
         final DatagramPacket p = new DatagramPacket(buf, buf.length, dest, MULTICAST_PORT);
         s.send(p);
         return true;
      } catch (Exception e) {
         logger.trace("Could not notify others", e);
         return false;
      }
   }

   /**
    * Check in the same network for other instances of kyno, and exit if another instance is started with a startup date
    * prior to this one
    */
   private void checkForOtherInstances() {
      // Without a license there is no uid to compare, so no check is made and nothing is
      // rescheduled.
      if (this.license == null) {
         return;
      }
      logger.debug("Checking for other instances of Kyno");

      final InetSocketAddress group = new InetSocketAddress(MULTICAST_ADDRESS, MULTICAST_PORT);
      // The socket is bound to the group port and closed at the end of each round, so a rerun
      // opens a new socket and joins the groups again.
      try (MulticastSocket s = new MulticastSocket(group)) {

         // iterate over all interfaces
         for (NetworkInterface nwi : Collections.list(NetworkInterface.getNetworkInterfaces())) {

            // check if this interface supports ipv4
            boolean ipV4Compatible = false;
            // An interface counts as IPv4-capable if any of its addresses is IPv4 or an
            // IPv4-compatible IPv6 address.
            for (InetAddress address : Collections.list(nwi.getInetAddresses())) {
               if ((address instanceof Inet6Address) && ((Inet6Address)address).isIPv4CompatibleAddress()) {
                  ipV4Compatible = true;
                  continue;
               }
               if (address instanceof Inet4Address) {
                  ipV4Compatible = true;
                  continue;
               }
            }

            // join multicast group if interface is ipv4 compatible
            if (ipV4Compatible) {
               logger.debug("Joining interface " + nwi.getName());
               s.joinGroup(group, nwi);
            } else {
               logger.debug("Skipping interface " + nwi.getName() + ", not ipv4 compatible");
            }
         }

         // and now let everyone in this network know you'r around
         if (!notifyOtherInstances()) {
            // A failed send ends this round without listening and reschedules the check after one
            // minute.
            logger.debug("Failed to notify others, retrying in 1 minutes");
            networkExecutor.schedule(this::checkForOtherInstances, 1, TimeUnit.MINUTES);
            return;
         }

         // listen for incoming notifications, ignoring messages sent from this machine
         final byte[] buf = new byte[256];
         DatagramPacket p = new DatagramPacket(buf, buf.length);
         // Each receive blocks for at most SOCKET_TIMEOUT_MS; packets whose sender address belongs
         // to a local interface, including this instance's own presence message, are skipped until
         // a remote one arrives.
         s.setSoTimeout(SOCKET_TIMEOUT_MS);
         logger.debug("Waiting for messages from others (max {} seconds)", SOCKET_TIMEOUT_MS / 1000);
         do {
            s.receive(p);
            if (null == NetworkInterface.getByInetAddress(p.getAddress())) {
               break;
            }
         } while (true);
         logger.debug("Got message from {}", p.getAddress());
         // A malformed message throws IllegalArgumentException, which the outer catch turns into a
         // retry after RETRY_MINUTES.
         if (0 == p.getLength()) {
            throw new IllegalArgumentException("Zero-length message");
         }

         // Only the received length is decoded, with the platform charset also used by the sender;
         // the 256-byte buffer limits how much of a message is read.
         final String data = new String(p.getData(), 0, p.getLength());
         if (data.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty message");
         }

         // Splitting at the last colon lets the uid itself contain colons. E.g. "a:b:1500" gives
         // uid "a:b" and start time 1500.
         final int lastIndexOfColon = data.lastIndexOf(':');
         if (lastIndexOfColon == -1) {
            throw new IllegalArgumentException("Invalid message data: " + data);
         }

         final String[] fields = new String[]{
               data.substring(0, lastIndexOfColon),
               data.substring(lastIndexOfColon + 1, data.length()),
         };

         if (fields.length != 2) {
            throw new IllegalArgumentException("Illegal number of fields in message: " + fields.length);
         }

         if (!(license.getUid().toString().equals(fields[0]))) {
            // skip other instances with different license ids
            return;
         }

         final long otherStarttime;
         try {
            otherStarttime = Long.parseLong(fields[1]);
         } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Skipping message with invalid start time: " + fields[1]);
         }

         // The instance with the later or equal start time gives way. E.g. if this one started at
         // 2000 ms and the message says 1500, this instance shows ShutdownDialog, runs onShutdown
         // on the event thread and exits; if the message says 2500, this one keeps running and
         // starts a new round at once, whose presence message carries the earlier start time to
         // the other instance.
         if (sessionStartTime.getTime() >= otherStarttime) {
            logger.debug("Another instance is already running, terminating this instance");

            ShutdownDialog shutdownDialog = new ShutdownDialog(mainWindow, p.getAddress());
            shutdownDialog.showDialog();

            SwingUtilities.invokeAndWait(MediaTool.this::onShutdown);
            System.exit(0);
         } else {
            logger.debug("This instance has been started earlier, other instance must terminate");
            networkExecutor.execute(this::checkForOtherInstances);
         }
      } catch (SocketTimeoutException e) {
         // A timeout only means no remote message arrived; the check restarts immediately and
         // sends its presence again.
         logger.debug("Stopped waiting for messages, retrying now");
         networkExecutor.execute(this::checkForOtherInstances);
      } catch (Exception e) {
         // The stack trace is logged only at trace level; otherwise only the exception message is
         // logged.
         if (logger.isTraceEnabled()) {
            logger.trace("Failed checking for other instances, retrying in 3 minutes", e);
         } else {
            logger.debug("Failed checking for other instances: {}. Retrying in 3 minutes", e.getMessage());
         }
         networkExecutor.schedule(this::checkForOtherInstances, RETRY_MINUTES, TimeUnit.MINUTES);
      }
   }

   /**
    * Wires the platform application handlers; the reopen listener shows the main frame again,
    * which on macOS is only hidden when it is closed.
    */
   private void registerListeners() {
      setPreferencesHandler(new WindowOpener(this));
      setAboutHandler(new AboutDialogOpener(this));
      setQuitHandler(new ExitHandler(this));
      setFileOpenHandler(e -> openFiles(e.getFiles()));
      addApplicationListener((ReopenListener) r -> this.mainWindow.setVisible(true));
   }

   /**
    * Splits a command line on spaces, skips the first chunk as the executable, strips one leading
    * and one trailing quote from each chunk and keeps only files that exist. E.g. app.exe
    * "D:\clip.mov" yields D:\clip.mov if that file exists. The files are opened later on the event
    * thread, and only if an application instance exists and at least one file was found.
    */
   private static void openFilesFromArgs(String s, String s2) {
      String[] chunks = s2.split(" ");
      List<File> files = new ArrayList<>();
      for (int i = 0; i < chunks.length; i++) {
         if (i > 0) { // the first chunk contains the name of the executable
            File c = new File(chunks[i].replaceAll("^\"|\"$", "")); // strip surrounding quotes
            if (c.exists()) {
               files.add(c);
            }
         }
      }
      SwingApplication instance = getCurrent();
      if (instance != null && !files.isEmpty()) {
         SwingUtilities.invokeLater(() -> instance.openFiles(files));
      }
   }

   /**
    * Submits an update for the folder of the first given file and navigates to it, opening the detail view if the
    * resource is a file.
    **/
   private void openFiles(final List<File> fileList) {
      // Only the first file is used; an empty list does nothing.
      logger.debug("Open called with {}", fileList);
      if (fileList.isEmpty()) {
         return;
      }
      File f = fileList.get(0);
      try {
         Stopwatch sw = Stopwatch.createStarted();
         // findMetadataByFile can return several resources for one file; the loop picks one by
         // path depth and by the navigator's index of its provider path.
         List<? extends FsNode> resourceList = this.resourceFinder.findMetadataByFile(f);
         Navigator nav = getInstance(Navigator.class);
         FsNode selectedResource = null;
         int smallestPathDepth = Integer.MAX_VALUE;
         for (FsNode resource : resourceList) {
            VolumeProvider volumeProvider = resource.adaptTo(VolumeProvider.class);
            FsPath resourcePath = resource.getPath();
            Folder pathAsFolder = resource.getContainingFolder();
            // The provider path uses the containing folder when there is one, otherwise the
            // resource's own path; nav.indexOf looks up this path.
            ProviderPath providerPath = new ProviderPath(volumeProvider, pathAsFolder != null ? pathAsFolder.getPath() :
                  resourcePath);
            int pathDepth = resourcePath.size();
            int expandDepth = nav.indexOf(providerPath);
            logger.debug("Found resource {} in volume {} with a path depth of {} and expand depth of {}",
                  resourcePath, volumeProvider, pathDepth, expandDepth);
            // Selection trace: a first resource with depth 5 and index 3 sets the minimum to 5 and
            // then to 3; a second one with depth 4 and index 7 passes neither test and is not
            // selected. A negative index selects its resource and stops the search.
            if (pathDepth < smallestPathDepth) {
               selectedResource = resource;
               smallestPathDepth = pathDepth;
            }
            // its ok to allow equal values (last resource with that smallest depth wins)
            if (expandDepth <= smallestPathDepth) {
               selectedResource = resource;
               smallestPathDepth = expandDepth;
               if (expandDepth < 0) {
                  logger.debug("Found resource {} in selected folder, not looking any further", selectedResource);
                  break;
               }
            }
         }
         // When no resource was selected, an IllegalStateException is thrown, which the catch
         // below shows in an error dialog.
         Preconditions.checkState(selectedResource != null, "Could not find resource for " + f);
         logger.debug("Using resource {}, finding it took {}", selectedResource, sw.stop());
         VolumeProvider volumeProvider = selectedResource.adaptTo(VolumeProvider.class);
         // The update target is the resource itself for a directory and its containing folder
         // otherwise.
         FsPath targetPath =
               selectedResource.isDirectory() ? selectedResource.getPath() : selectedResource.getContainingFolder().getPath();
         final FsNode resource = selectedResource;
         // The first argument is a callback that moves to the event thread and navigates: a file
         // opens a DetailPlace built from the panel path and the file's path, and a folder goes to
         // an ActivityRequest for the panel path.
         RequestSubmitter.submitFolderUpdate(this.eventBus, () -> {
            SwingUtilities.invokeLater(() -> {
               // Workspace volumes map to the workspace panel; every other volume group goes to
               // the removable devices panel.
               PanelType type = (volumeProvider.getGroup() == VolumeKind.WORKSPACE) ?
                     PanelType.WORKSPACE :
                     PanelType.REMOVABLE_DEVICES;
               String panelPath = services.buildPath(type, volumeProvider, targetPath.toString());
               if (resource.isFile()) {
                  String selectedPath = resource.getPath().toString();
                  DetailPlace mediaDetailPlace = new DetailPlace(panelPath, selectedPath);
                  logger.debug("Opening item by going to {}", mediaDetailPlace);
                  this.placeNavigator.goTo(mediaDetailPlace);
               } else {
                  ActivityRequest mediaPlace = new ActivityRequest(panelPath);
                  logger.debug("Opening folder by going to {}", mediaPlace);
                  this.placeNavigator.goTo(mediaPlace);
               }

            });
         }, volumeProvider, targetPath, IndexingMode.NORMAL, false, true,
               1000, this,
               new MetadataType[]{MetadataType.FILE_DATA, MetadataType.DESCRIPTIVE_METADATA});
      } catch (Exception e) {
         // Any failure, including a missing resource, is shown in an error dialog over the main
         // frame instead of being thrown.
         ErrorDialogs.showError(this, this.mainWindow, e);
      }
   }

   /**
    * The index lives under a folder named by SolrManager.versionString(), so the removal and lock
    * actions only touch the current version's index.
    */
   private static File getIndexDirectory() {
      return new File(new File(AppDirectories.storageDirectory(appName), SolrManager.versionString()), "index");
   }

   private static File getWriteLockFile() {
      return new File(getIndexDirectory(), "write.lock");
   }

   /**
    * Locale.ENGLISH keeps the lowercased name independent of the default locale, so marker names
    * match between runs. E.g. REMOVE_INDEX_LOCK maps to .startup_remove_index_lock in the storage
    * directory.
    */
   private static File getStartupFile(CleanupAction action) {
      return new File(AppDirectories.storageDirectory(appName),
            STARTUP_FILE_PREFIX + action.name().toLowerCase(Locale.ENGLISH));
   }

   /**
    * Each marker left by a failed startup triggers its action once; the marker is then deleted so
    * the next launch does not repeat it.
    */
   private static void handleStartupErrorOptions() {
      {
         File startupFile = getStartupFile(CleanupAction.REMOVE_INDEX);
         if (startupFile.exists()) {
            logger.info("Removing index after startup error...");
            try {
               // The whole index folder is deleted with a deleting visitor; a failure is logged,
               // and the marker is still removed.
               FileUtils.toFolder(getIndexDirectory()).accept(Visitors.createDeletingVisitor());
            } catch (Exception e) {
               logger.error("Removing index failed", e);
            }
            startupFile.delete();
         }
      }
      {
         File startupFile = getStartupFile(CleanupAction.REMOVE_INDEX_LOCK);
         if (startupFile.exists()) {
            logger.info("Removing index lock after startup error...");
            // Deletes only write.lock in the index folder and leaves the index data in place.
            File writeLockFile = getWriteLockFile();
            if (writeLockFile.exists()) {
               writeLockFile.delete();
            }
            startupFile.delete();
         }
      }
      {
         File startupFile = getStartupFile(CleanupAction.CLEAR_CACHES);
         if (startupFile.exists()) {
            logger.info("Clearing caches after startup error...");
            startupFile.delete();
         }
      }
      {
         File startupFile = getStartupFile(CleanupAction.RESET_PREFERENCES);
         if (startupFile.exists()) {
            logger.info("Resetting preferences after startup error...");
            startupFile.delete();
         }
      }
   }

   /**
    * Reports whether the file lies on a local volume; a failed platform query throws IOException,
    * and other platforms get UnsupportedOperationException.
    */
   private static boolean isLocalFile(final File file) throws IOException {
      if (Platform.isMac())
      {
         CFURLRef urlRef = null;
         boolean isLocal;

         try {
            // On macOS a CFURL is created for the path and its volume-is-local resource value is
            // read; the cached value is cleared afterwards so later calls query again, and the
            // reference is released in finally.
            urlRef = CFURL.fromPath(file.getAbsolutePath(), file.isDirectory());
            if (urlRef == null) {
               throw new IOException("Failed to create CFURL");
            }

            try {
               isLocal = CFURL.getBooleanResourceValue(urlRef, CFURL.kCFURLVolumeIsLocalKey);
            } finally {
               CFURL.CFURLClearResourcePropertyCacheForKey(urlRef, CFURL.kCFURLVolumeIsLocalKey);
            }
         } catch (Exception e) {
            throw new IOException("Failed to check kCFURLVolumeIsLocalKey", e);
         } finally {
            CFBase.release(urlRef);
         }

         return isLocal;
      }
      else if (Platform.isWindows() || Platform.isLinux())
      {
         // On Windows and Linux a path counts as local only if it has a root and that root's drive
         // type is fixed; a relative path without a root is not local.
         Path start = file.toPath();
         Path root = start.getRoot();

         return root != null &&
               DriveType.DRIVE_FIXED.value() == FileApi.GetDriveType(root.toString());
      }
      else
      {
         throw new UnsupportedOperationException("isLocal(File) not supported on this platform");
      }
   }

   /** Rudimentary check for software lock mode. */
   private static void checkLockMode() {
      // A missing storage directory ends the check early, which also skips handling of the cleanup
      // markers.
      final File stateDir = AppDirectories.storageDirectory(appName);
      if (!stateDir.exists()) {
         logger.warn("Could not check for lock mode, no state dir found. Might be first start.");
         return;
      }

      // A write lock on a non-local storage directory opens the startup error dialog; cleanup
      // actions chosen there are written as markers before showStartupError returns, so
      // handleStartupErrorOptions applies them in this same launch. Errors from the locality check
      // are only logged.
      try {
         // a leftover index lock on a non-local state dir
         if (!isLocalFile(stateDir) && getWriteLockFile().exists()) {
            showStartupError(new MediaToolException());
         }
      } catch (Exception e) {
         logger.error("Failed to check if solr is locked in simple mode", e);
      }

      handleStartupErrorOptions();
   }

   /**
    * Filled by main with the plain arguments when not in command mode; onStart opens them on
    * Windows.
    */
   private static List<File> pendingFiles = new ArrayList<>();

   /**
    * Returns the development mode flag read from a system property.
    */
   public static boolean getPeer() {
      return Boolean.getBoolean("de.lanteno.developmentMode");
   }

   public static void main(String[] args) {
      AppResources.setFactory(new ResourceFactory());

      // Development mode installs a buffer leak tracker and turns LogFormatter off.
      if (getPeer()) {
         debugListener = new BufferLeakTracker();
         MediaBuffer.setListener(debugListener);
      }

      LogFormatter.setEnabled(!getPeer());

      // An argument equal to a registered command name, -h or --help switches to command mode;
      // otherwise every argument is kept as a file to open. E.g. "info clip.mov" runs the info
      // command, while "clip.mov" starts the GUI with one pending file.
      boolean commandMode = false;
      for (String arg : args) {
         for (String command : commandClasses.keySet()) {
            if (!command.equals(arg)) {
               continue;
            }
            commandMode = true;
            break;
         }
         if (commandMode || "-h".equals(arg) || "--help".equals(arg)) {
            commandMode = true;
            break;
         }
      }

      if (commandMode) {
         GlobalOptions options = new GlobalOptions();
         final JCommander commander = new JCommander(options);
         commander.addConverterFactory(new ConverterFactory());

         // For each command class, the type of the first field that getDeclaredFields returns with
         // OptionsQualifier is created through its no-argument constructor and added to JCommander
         // under the command name; a class without such a field adds no command.
         for (String command : commandClasses.keySet()) {
            final Class cmd = commandClasses.get(command);
            for (final Field f : cmd.getDeclaredFields()) {
               OptionsQualifier declaredAnnotation = f.getAnnotation(OptionsQualifier.class);

               if (declaredAnnotation == null) {
                  continue;
               }

               try {
                  Object o = f.getType().getConstructor().newInstance();
                  commander.addCommand(command, o);
                  break;
               } catch (NoSuchMethodException e) {
                  throw new RuntimeException("CLI Arguments type must have default constructor", e);
               } catch (Exception e) {
                  throw new RuntimeException("CLI Arguments type could not be instantiated", e);
               }
            }
         }

         // After parsing, the chosen command's name selects its class, which launchCommand binds
         // into the container together with the commander.
         commander.parse(args);

         String command = commander.getParsedCommand();
         Class cmdClass = commandClasses.get(command);

         launchCommand(commander, cmdClass);
      } else {
         // files passed on the command line are opened once started
         if (0 < args.length) {
            for (String file : args) {
               pendingFiles.add(new File(file));
            }
         }

         // GUI startup, reached only when no argument selected command mode.
         startApp();
      }
   }

   private static void startApp() {
      ch.qos.logback.classic.Logger rootLogger = ((LoggerContext) LoggerFactory.getILoggerFactory())
            .getLogger("ROOT");
      // The GUI drops console output but keeps the file appenders; launchCommand does the opposite
      // for command runs.
      rootLogger.detachAppender("CONSOLE");

      printSessionBanner();

      try {
         // The look and feel and the shortcuts are installed before the container launches, so the
         // components that initialize creates use them.
         System.setProperty("sun.awt.disableMixing", "true");

         // Install Custom PLAF
         UIManager.setLookAndFeel(new DarkLookAndFeel());
         registerSettingsListeners();

         // The lock check runs before launch, so cleanup markers chosen in its dialog are handled
         // before the container starts.
         checkLockMode();

         AppLauncher.launch(MediaTool.class, new ServiceModule(false));
      } catch (Exception e) {
         // The root cause decides the dialog: MediaToolRuntimeException shows a license failure
         // message and exits, Lucene lock failures are wrapped with the volume provider's lock
         // type, and every cause other than MediaToolRuntimeException ends in showStartupError.
         Throwable cause = Throwables.getRootCause(e);
         logger.error("Startup error", e);

         if (cause instanceof MediaToolRuntimeException) {
            showStartupErrorDialog(Resources.getText("StartupErrorDialog.Errors.LicenseFailure"));
         } else {
            if (cause instanceof LockReleaseFailedException || cause instanceof LockObtainFailedException) {
               cause = new FailureException((Exception)cause, VolumeProviderService.getLockType());
            }
            showStartupError(cause);
         }
      }
   }

   private static void launchCommand(final JCommander commander, final Class commandClass) {
      // no log files for command line runs
      {
         // Command runs detach the file appenders so they write no log files; the other appenders
         // stay attached.
         ch.qos.logback.classic.Logger rootLogger = ((LoggerContext) LoggerFactory.getILoggerFactory())
               .getLogger("ROOT");
         rootLogger.detachAppender("FILE");
         rootLogger.detachAppender("FILE_WARN");
      }

      try {
         // The commander and the command class are bound as instances, so MediaToolApp can get
         // them from the container.
         AppLauncher.launch(MediaToolApp.class, new ServiceModule(true), c -> {
            c.bind(JCommander.class, Suppliers.ofInstance(commander));
            c.bind(Class.class, Suppliers.ofInstance(commandClass));
         });
      } catch (Exception e) {
         logger.error("Failed to launch", e);
         // the services' threads would keep the command line running
         System.exit(1);
      }
   }

   /**
    * The dialog is queued on the event thread, so this returns at once; the process exits with
    * status 1 after the user closes the dialog.
    */
   private static void showStartupErrorDialog(final String message) {
      SwingUtilities.invokeLater(() -> {
         JOptionPane.showMessageDialog(null, message, Resources.getText("StartupErrorDialog.Title"),
               JOptionPane.ERROR_MESSAGE);
         System.exit(1);
      });
   }

   /**
    * Blocks until the dialog has been handled. The process exits with status 1 unless the error is
    * a MediaToolException and at least one cleanup option was chosen; then the marker files are
    * written and the caller continues. E.g. the lock error from checkLockMode with
    * REMOVE_INDEX_LOCK chosen lets startup go on.
    */
   private static void showStartupError(final Throwable e) {
      try {
         SwingUtilities.invokeAndWait(() -> {
            CleanupAction[] options = StartupErrorDialogs.createErrorDialog(e).getSelectedOptions();
            if (options != null && options.length != 0) {
               createStartupOptionFiles(options);
            }

            if (!(e instanceof MediaToolException) || options == null || options.length == 0) {
               System.exit(1);
            }
         });
      } catch (InterruptedException | InvocationTargetException ex) {
         logger.error("Failed to show StartupErrorDialog", ex);
      }
   }

   /**
    * createNewFile leaves an existing marker in place; an I/O failure is only logged, so that
    * option has no marker.
    */
   private static void createStartupOptionFiles(final CleanupAction[] options) {
      for (CleanupAction option : options) {
         File startupFile = getStartupFile(option);
         try {
            startupFile.createNewFile();
         } catch (IOException e) {
            logger.error("Failed to create startup error handling option file", e);
         }
      }
   }

   /**
    * The star line is 100 characters, or the text length plus 8 when that is longer, and the text
    * is centred between two-star borders. E.g. a 60-character text gives a 100-star line and a
    * middle line of ** plus 18 spaces, the text, 18 spaces and **.
    */
   private static void printSessionBanner() {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ (z)");
      String session =
            appName + " " + version.toShortString() + " build " + buildNumber + ", session start: "
                  + sdf.format(sessionStartTime);
      final String border = Strings.repeat("*", 2);
      String star = Strings.repeat("*", Math.max(session.length() + (4 + 2 * border.length()), 100));
      session = Strings.padEnd(Strings.padStart(session,
            session.length() + ((star.length() - (2 * border.length()) - session.length()) / 2), ' '),
            star.length() - 2 * border.length(), ' ');
      String sessionBanner = LineSeparators.lineSeparator();
      sessionBanner += star;
      sessionBanner += LineSeparators.lineSeparator();
      sessionBanner += border;
      sessionBanner += session;
      sessionBanner += border;
      sessionBanner += LineSeparators.lineSeparator();
      sessionBanner += star;
      logger.info(sessionBanner);
   }

   /**
    * System crash reports come first, then Java crash logs; either part is empty when its
    * directory is unset or missing.
    */
   public static List<File> getCrashLogs() {
      List<File> systemCrashLogs = getSystemCrashLogs();
      List<File> javaCrashLogs = getJavaCrashLogs();
      List<File> crashLogs = new ArrayList<>();
      crashLogs.addAll(systemCrashLogs);
      crashLogs.addAll(javaCrashLogs);
      return crashLogs;
   }

   public static List<File> getCrashLogsSince(long timestamp) {
      // Keeps only logs modified strictly after the timestamp, so a log written in that exact
      // millisecond is not reported.
      return getCrashLogs().stream().filter(f -> f.lastModified() > timestamp).collect(Collectors.toList());
   }

   private static List<File> getSystemCrashLogs() {
      // Matches file names made of the app name, an underscore and any text that ends in .crash.
      return findLogFiles("System Crash", diagnosticReportsDirectory, appName + "_.*\\.crash");
   }

   private static List<File> getJavaCrashLogs() {
      return findLogFiles("Java Crash", logDirectory, "crash_report.*\\.log");
   }

   /**
    * Patterns are matched against whole file names with String.matches, e.g. crash_report_1.log
    * matches crash_report.*\\.log but old_crash_report.log does not. An empty or missing
    * directory, a failed listing or no matches all give an empty immutable list.
    */
   public static List<File> findLogFiles(String kind, String logDirectory, final String pattern) {
      File logFile = Strings.isNullOrEmpty(logDirectory) ? null : new File(logDirectory);
      logger.debug("{} log dir = {}", kind, logFile);
      if (logFile != null && logFile.exists()) {
         final File[] files = logFile.listFiles((dir, name) -> name.matches(pattern));
         if (files != null && files.length > 0) {
            logger.debug("Found {} log files: {}", kind, Arrays.toString(files));
            return Lists.newArrayList(files);
         } else {
            logger.debug("No {} log files found", kind);
            return Collections.emptyList();
         }
      } else {
         logger.debug("{} log dir does not exist", kind);
         return Collections.emptyList();
      }
   }

   /**
    * On macOS it reads SUFeedURL from the main bundle's Info dictionary; it returns null on other
    * platforms or when the key is missing.
    */
   static String getUpdateFeedUrl() {
      if (Platform.isMac()) {
         final NSBundle bundle = NSBundle.mainBundle();
         final NSObject object = bundle.objectForInfoDictionaryKey("SUFeedURL");
         if (object == null) {
            logger.warn("Could not read update url from Info.plist");
            return null;
         }
         final NSString string = new NSString(object.getPointer());
         return string.cStringUsingEncoding(4);
      } else {
         return null;
      }
   }

   /**
    * The Windows session-end callback and the network check both call this on the event thread
    * through invokeAndWait.
    */
   @Override
   public void onShutdown() {
      logger.info("Shutting down {}", appName);
      DataStore settings = this.settings.getSettings();

      // Bounds are saved only outside full screen, so a full-screen session keeps the previous
      // windowed bounds. Sizes are unscaled to match the scaling in initialize, while positions
      // are stored as raw coordinates.
      if (!WindowUtils.isFullScreen()) {
         int width = DpiScaler.unscale(mainWindow.getWidth());
         int height = DpiScaler.unscale(mainWindow.getHeight());
         logger.debug("storing frame size " + width + "x" + height);
         settings.putInt(MAIN_WINDOW_WIDTH_KEY, width);
         settings.putInt(MAIN_WINDOW_HEIGHT_KEY, height);
         logger.debug("storing frame position " + mainWindow.getX() + "x" + mainWindow.getY());
         settings.putInt(MAIN_WINDOW_X_KEY, mainWindow.getX());
         settings.putInt(MAIN_WINDOW_Y_KEY, mainWindow.getY());
      }

      // The current place is stored as a token, which initialize decodes with the registered
      // codecs on the next launch.
      String asciiValue = this.placeNavigator.toToken(this.placeNavigator.getCurrentPlace());
      logger.debug("Storing last place token '{}'", asciiValue);
      settings.putString(LAST_PLACE_KEY, asciiValue);

      // DisposeEvent is posted before the container is disposed, so subscribers can still use
      // their services while they handle it.
      this.eventBus.post(new DisposeEvent(this));
      getContainer().dispose();

      // Native cleanup follows the container: the autorelease pool on macOS, then the restart
      // window on Windows, and last the SDK.
      if (autoreleasePool != null && Platform.isMac()) {
         autoreleasePool.drain();
      }

      if (restartManagerLoop != null) {
         restartManagerLoop.dispose();
      }

      R3DSDK.FinalizeSdk();

      logger.info("Shutdown complete");
   }
}
