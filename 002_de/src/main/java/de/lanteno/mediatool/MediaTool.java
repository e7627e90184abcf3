/*
 * Starts the application either as a command-line tool or as the Swing GUI; main decides by
 * whether any argument names a registered command or asks for help. The static initializer
 * registers the commands, reads the name and version from the app bundle or from a properties
 * fallback, and sets up logging. In the GUI, prepare checks the license, offers new crash logs,
 * builds and restores the main window, and registers the macOS handlers. finish then starts the
 * update check. Those handlers call back into openFiles and shutdown; shutdown saves the window
 * bounds and releases the scheduler, injector and autorelease pool.
 */
package de.lanteno.mediatool;

import ch.qos.logback.classic.LoggerContext;

import com.apple.eawt.AppEvent.AppReOpenedEvent;
import com.apple.eawt.AppReOpenedListener;
import com.apple.eawt.Application;
import com.beust.jcommander.JCommander;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.BaseSwingApplication;
import de.lanteno.inject.Container2;
import de.lanteno.support.Launcher;
import de.lanteno.support.MediaFactory;
import de.lanteno.support.ForwardedEvent;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;
import de.lanteno.storage.DataStore;
import de.lanteno.support.license.License;
import de.lanteno.support.license.LicenseStore;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSBundle;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Version;
import de.lanteno.common.ModifiableFile;
import de.lanteno.common.ResourceLocation;
import de.lanteno.common.StorageException;
import de.lanteno.common.Streams;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.components.activity.ActivityMonitor;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.media.components.index.DeviceManager;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.RequestUtil;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.mediatool.actions.CheckForUpdatesAction;
import de.lanteno.mediatool.actions.SendFeedbackAction;
import de.lanteno.mediatool.activityview.ActivityView;
import de.lanteno.mediatool.browse.BrowseModel;
import de.lanteno.mediatool.browse.FolderView;
import de.lanteno.mediatool.browse.ViewMode;
import de.lanteno.mediatool.browse.PredicateFilter;
import de.lanteno.mediatool.browse.BrowseView;
import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.mediatool.browse.SwingClientFactory;
import de.lanteno.mediatool.selection.SelectionHolder;
import de.lanteno.mediatool.cli.commands.AudioCompareCommand;
import de.lanteno.mediatool.cli.commands.VideoCompareCommand;
import de.lanteno.mediatool.cli.commands.SetModificationDatesCommand;
import de.lanteno.mediatool.cli.commands.MetadataCommand;
import de.lanteno.mediatool.cli.commands.TranscodeRunner;
import de.lanteno.mediatool.cli.ConverterFactory;
import de.lanteno.mediatool.cli.HelpOptions;
import de.lanteno.mediatool.cli.MainCommand;
import de.lanteno.mediatool.cli.OptionsQualifier;
import de.lanteno.mediatool.playback.ComponentModule;
import de.lanteno.mediatool.navigator.NavigatorView;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.storage.Storage;
import de.lanteno.swing.BackgroundRunner;
import de.lanteno.swing.WindowUtils;
import de.lanteno.swing.builder.DialogResult;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.system.OsVersions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.LockReleaseFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaTool extends BaseSwingApplication {

    /**
     * Preference keys under which shutdown stores the main frame bounds and prepare reads them
     * back on the next start.
     */
    public static final String MAIN_WINDOW_HEIGHT_KEY = "mainWindow.height";
    public static final String MAIN_WINDOW_WIDTH_KEY = "mainWindow.width";
    public static final String MAIN_WINDOW_X_KEY = "mainWindow.x";
    public static final String MAIN_WINDOW_Y_KEY = "mainWindow.y";
    public static final String STILL_EXPORT_LAST_USED_FORMAT_KEY = "stillExport.lastUsedFormat";
    public static final String STILL_EXPORT_LAST_USED_QUALITY_KEY = "stillExport.lastUsedQuality";
    /**
     * Defaults to true through configureDefaults.
     */
    public static final String USE_DROP_FRAME_KEY = "useDropFrame";
    /**
     * Holds the time in milliseconds of the last crash log check; logs modified strictly later are
     * offered for sending.
     */
    public static final String LAST_CRASH_LOG_CHECK_KEY = "lastCrashLogCheck";

    public static final long FEATURE_ID_2 = 2;
    public static final long FEATURE_ID_3 = 3;
    /**
     * FEATURE_ID_4 is the toggle finish checks before subscribing EventForwarder.
     */
    public static final long FEATURE_ID_4 = 4;
    /**
     * Number of newest Java crash logs that prepare keeps; older ones are deleted, and diagnostic
     * reports are not pruned.
     */
    public static final int MAX_CRASH_LOG_COUNT = 5;

    private static String appName;
    static Version version;
    static String buildVersion;
    /**
     * Maps each CLI command name to its command class. LinkedHashMap keeps insertion order, so
     * JCommander registers the commands in the order listed below.
     */
    private static Map<String, Class> commandClasses = new LinkedHashMap<>();

    static {
        commandClasses.put("transcode", TranscodeRunner.class);
        commandClasses.put("acompare", AudioCompareCommand.class);
        commandClasses.put("vcompare", VideoCompareCommand.class);
        commandClasses.put("movedate", SetModificationDatesCommand.class);
        commandClasses.put("info", MetadataCommand.class);

        // Registers FFmpeg's container formats once per JVM, before either mode can open media.
        AVFormatLib.av_register_all();

        // Each read returns null when the main bundle's info dictionary has no such key.
        appName = readBundleString("CFBundleName");
        version = Version.parse(readBundleString("CFBundleShortVersionString"));
        buildVersion = readBundleString("CFBundleVersion");

        // Only appName decides the fallback. When the bundle gave no name, all three values come
        // from mediatool.properties beside this class, and the build version becomes the literal
        // <Unavailable> shown in the startup banner.
        if (appName == null) {
            InputStream is = MediaTool.class.getResourceAsStream("mediatool.properties");
            final Properties infoProperties = new Properties();
            try {
                infoProperties.load(is);
            } catch (IOException e) {
                // A failed read aborts class initialization, so neither the CLI nor the GUI can
                // start.
                throw new StorageException(e);
            } finally {
                Streams.closeQuietly(is);
            }

            appName = infoProperties.getProperty("application");
            version = Version.parse(infoProperties.getProperty("version"));
            buildVersion = "<Unavailable>";
        }

        // Catches exceptions from every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger());

        // The same folder that listJavaCrashLogs scans for crash_report*.log files.
        logDirectory = System.getProperty("user.home") + "/Library/Logs/" + appName;

        // Assigned last in this block; all static methods below rely on it being set.
        logger = LoggerFactory.getLogger(MediaTool.class);
    }

    /**
     * Looks the key up in the main bundle's info dictionary and wraps the returned object's
     * pointer in an NSString to get a Java string; returns null for a missing key.
     */
    private static String readBundleString(final String key) {
        final NSObject infoProperty = NSBundle.mainBundle().objectForInfoDictionaryKey(key);
        if (infoProperty == null) {
            return null;
        }
        // 4 = NSUTF8StringEncoding
        return new NSString(infoProperty.getPointer()).cStringUsingEncoding(4);
    }

    /**
     * Read from a JVM system property, e.g. -Dde.lanteno.developmentMode=true.
     */
    public static boolean isDevelopmentMode() {
        // Boolean.getBoolean is true only for the value true in any case; an absent property or
        // any other value gives false.
        return Boolean.getBoolean("de.lanteno.developmentMode");
    }

    /**
     * Fixed to true, so prepare always runs the license check.
     */
    public static boolean isLicenseEnabled() {
        return true;
    }

    @Inject
    FeatureToggles featureFlags;

    @Inject
    AppStorage preferences;

    @Inject
    private LicenseStore licenseStore;

    @Inject
    private MediaManager resourceManager;

    @Inject
    private MediaCache mediaComponents;

    @Inject
    MetadataStore mediaInfoService;

    @Inject
    private DeviceManager resourceFactory;

    @Inject
    PresetManager playbackController;

    @Inject
    private EventBus eventBus;

    @Inject
    private Storage storage;

    @Inject
    SelectionHolder browserRegistry;

    @Inject
    private SchedulerService jobScheduler;

    @Inject
    MediaFactory mediaFactory;

    @Inject
    ActivityMonitor jobQueue;

    /**
     * Set by main only in development mode, before either mode launches; null otherwise.
     */
    public static BufferTracker debugMonitor;
    /**
     * Created in prepare and used by the About, quit and reopen handlers and by shutdown, so it is
     * null until prepare has run.
     */
    JFrame mainFrame;
    /**
     * Created in prepare and drained as the last step of shutdown.
     */
    private NSAutoreleasePool autoreleasePool;

    /**
     * Registers default values through the putDefault methods; prepare calls this first, before
     * anything reads these keys.
     */
    private void configureDefaults() {
        final DataStore store = preferences.getDataStore();

        store.putDefaultBoolean(USE_DROP_FRAME_KEY, true);
        store.putDefaultBoolean("videoPlayer.playOnOpen", true);
        store.putDefaultInt("videoPlayer.videoEngine", 1);
        store.putDefaultInt("videoPlayer.videoRenderer", 1);
        store.putDefaultInt("videoPlayer.deinterlacer", 1);
        store.putDefaultInt("videoPlayer.audioRenderer", 0);

        store.putDefaultBoolean("requireDrillDownConfirmation", true);
        store.putDefaultBoolean("requireCopyMoveConfirmation", true);
    }

    @Override
    public String title() {
        return appName;
    }

    /**
     * Returns the version resolved in the static initializer.
     */
    @Override
    public Version createView() {
        return version;
    }

    /**
     * Runs startup in a fixed order: defaults, the license check (which may end the JVM), crash
     * logs, frame creation and bounds restore, panel display, caret actions, and finally the Mac
     * handlers.
     */
    @Override
    public void prepare() {
        logger.info("Starting application {}", title());

        configureDefaults();

        // Each failing case exits with status 0. These are: no license and a license dialog not
        // closed with OK; an expiry date already passed; or a maximum version whose compareVersion
        // against the running version returns -1.
        if (isLicenseEnabled()) {
            License license = licenseStore.getLicense();
            if (license == null) {
                if (DialogResult.OK != showLicenseDialog()) {
                    logger.info("No valid license, exiting");
                    System.exit(0);
                }
            } else if (license.getExpiry().before(new Date())) {
                String message = "License has expired at " + license.getExpiry();

                JOptionPane.showMessageDialog(null, message, "", JOptionPane.WARNING_MESSAGE);

                System.exit(0);
            } else if (license.getMaxVersion().compareVersion(version) == -1) {
                String message = "License only covers versions up to " + license.getMaxVersion();

                JOptionPane.showMessageDialog(null, message, "", JOptionPane.WARNING_MESSAGE);
                System.exit(0);
            }
        }

        // Either list may be an immutable empty list, so both are copied into allLogs rather than
        // modified.
        final List<File> diagnosticLogs = listDiagnosticCrashLogs();
        final List<File> javaLogs = listJavaCrashLogs();

        final List<File> allLogs = new ArrayList<>();
        allLogs.addAll(diagnosticLogs);
        allLogs.addAll(javaLogs);

        // Running with -Dlanteno.clearCrashLogStatus=true removes the stored check time before it
        // is read below.
        if (Boolean.getBoolean("lanteno.clearCrashLogStatus")) {
            preferences.getDataStore().remove(LAST_CRASH_LOG_CHECK_KEY);
        }

        long lastCheckTimestamp = preferences.getDataStore().getLong(LAST_CRASH_LOG_CHECK_KEY);

        // Only logs modified strictly later count. With a stored check at 1000 ms, a log modified
        // at 1000 is skipped and one at 1001 is offered.
        List<File> newLogs = Lists.newArrayList(Iterables.filter(allLogs, f -> f.lastModified() > lastCheckTimestamp));
        if (!newLogs.isEmpty()) {
            String text = Resources.formatText("SendCrashConfirmDialog.text");
            String title = Resources.formatText("SendCrashConfirmDialog.title");
            // Feedback is sent only when the user answers Yes; No or closing the prompt skips it.
            if (JOptionPane.showConfirmDialog(null, text, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                getAction(SendFeedbackAction.class).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        }

        // Only the Java crash logs are pruned, down to the five newest; macOS diagnostic reports
        // are only read.
        pruneOldFiles(javaLogs, MAX_CRASH_LOG_COUNT);

        // Stored after the prompt, so logs already offered are older than this time and are not
        // offered again on the next start.
        preferences.getDataStore().putLong(LAST_CRASH_LOG_CHECK_KEY, System.currentTimeMillis());

        resourceManager.setPaused(false);

        logger.info("CWD: " + new File(".").getAbsolutePath());

        // Pool stays open until shutdown()
        autoreleasePool = NSAutoreleasePool.create();

        // With HIDE_ON_CLOSE, closing the window only hides it and the application keeps running.
        // The reopen listener and the About handler make it visible again.
        mainFrame = new JFrame(title());
        mainFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        WindowUtils.enableFullScreen(mainFrame);
        WindowUtils.addFocusListeners(mainFrame);

        mainFrame.setLayout(new BorderLayout());

        ((JComponent) mainFrame.getContentPane()).getActionMap().put("close-window", new CloseAction(this));
        ((JComponent) mainFrame.getContentPane()).getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.META_DOWN_MASK), "close-window");

        // Called before any panel is fetched through getPanel.
        SwingClientFactory.configure(this);

        final MainWindow mainPanel = getPanel(MainWindow.class);
        mainPanel.wrap(mainFrame);

        final DataStore store = preferences.getDataStore();
        int width = store.getInt(MAIN_WINDOW_WIDTH_KEY);
        int height = store.getInt(MAIN_WINDOW_HEIGHT_KEY);
        int x = store.getInt(MAIN_WINDOW_X_KEY);
        int y = store.getInt(MAIN_WINDOW_Y_KEY);

        logger.debug("stored frame bounds " + x + ", " + y + " " + width + "x" + height);

        // Stored positions are checked only against the default screen size. An x beyond width
        // minus 20 resets to 0: on a 1440 wide screen, x 1430 is reset since 1430 > 1420. Other
        // values, including negative ones, are kept.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        if (x > screenSize.width - 20) {
            x = 0;
        }

        if (y > screenSize.height - 20) {
            y = 0;
        }

        // A non-positive stored width or height replaces both with 1280x720.
        if (width <= 0 || height <= 0) {
            width = 1280;
            height = 720;
        }

        mainPanel.show();
        mainFrame.setMinimumSize(new Dimension(1180, 710));

        // pack lays out the components first; setBounds then replaces the packed size with the
        // stored or default bounds.
        mainFrame.pack();
        mainFrame.setBounds(x, y, width, height);
        mainFrame.setVisible(true);

        getPanel(BrowseView.class).show();
        getPanel(NavigatorView.class).show();
        getPanel(ActivityView.class).show();

        mainFrame.addWindowFocusListener(new FocusSyncListener(this));

        // These action maps are the look and feel defaults for text fields and text areas. Putting
        // CaretMoveAction under caret-forward and caret-backward here changes those keys for every
        // such component that uses the defaults.
        ActionMap actionMap = (ActionMap) UIManager.get("TextField.actionMap");
        actionMap.put("caret-forward", new CaretMoveAction(true));
        actionMap.put("caret-backward", new CaretMoveAction(false));

        actionMap = (ActionMap) UIManager.get("TextArea.actionMap");
        actionMap.put("caret-forward", new CaretMoveAction(true));
        actionMap.put("caret-backward", new CaretMoveAction(false));

        // Registered last, after mainFrame exists, because the About, quit and reopen handlers use
        // it.
        registerMacHandlers();

        logger.debug("Startup completed");
    }

    /**
     * Shows the license dialog at 420x500 with no owner and returns how it was closed; prepare
     * exits on any result other than OK.
     */
    private DialogResult showLicenseDialog() {
        LicenseDialog dlg = new LicenseDialog(null, licenseStore, preferences.getDataStore());
        dlg.setSize(420, 500);
        // Centers the dialog on the screen
        dlg.setLocationRelativeTo(null);
        return dlg.showAndGetResult();
    }

    /**
     * Sorts a copy newest first (the comparator compares f2 with f1) and removes from its tail, so
     * the oldest files are deleted until maxCount remain. With 7 files and maxCount 5, the two
     * oldest go; with 3 files the count is negative and nothing is deleted. The result of each
     * delete is not checked.
     */
    private void pruneOldFiles(final List<File> files, final int maxCount) {
        final LinkedList<File> sortedFiles = Lists.newLinkedList(files);

        sortedFiles.sort((f1, f2) -> {
            final Long time1 = f2.lastModified();
            final Long time2 = f1.lastModified();
            return time1.compareTo(time2);
        });

        final int filesToDelete = sortedFiles.size() - maxCount;
        for (int i = 0; i < filesToDelete; i++) {
            final File file = sortedFiles.removeLast();
            logger.debug("Removing {}", file);
            file.delete();
        }
    }

    /**
     * Subscribes EventForwarder to ForwardedEvent only when toggle FEATURE_ID_4 is on, then
     * triggers the update check as if its action had fired.
     */
    @Override
    public void finish() {
        logger.debug(title() + " ready");

        if (featureFlags.isEnabled(FEATURE_ID_4)) {
            eventBus.subscribe(new EventForwarder(this), ForwardedEvent.class);
        }

        getAction(CheckForUpdatesAction.class).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    private void registerMacHandlers() {
        final Application application = Application.getApplication();

        application.setPreferencesHandler(new PreferencesMenuHandler(this));

        application.setAboutHandler(new AboutHandlerImpl(this));

        application.setQuitHandler(new QuitRequestHandler(this));

        application.setOpenFileHandler(e -> openFiles(e.getFiles()));

        // Clicking the Dock icon re-shows the main frame that HIDE_ON_CLOSE hid.
        AppReOpenedListener l = (AppReOpenedEvent e) -> mainFrame.setVisible(true);
        application.addAppEventListener(l);
    }

    /**
     * Shows the first given file in the navigator and the browser, clearing filters that hide it
     * if the user agrees; failures before the requests are submitted appear in an error dialog.
     */
    @Override
    public void openFiles(final List<File> files) {
        logger.debug("Open called with {}", files);
        if (files.isEmpty()) {
            return;
        }

        // Only the first file is used; any further files are ignored.
        File targetFile = files.get(0);
        try {
            List<ModifiableFile> resources = resourceManager.getPathsIn(targetFile);
            ModifiableFile resource = null;
            // Picks the first returned path on a removable-devices volume. If none matches,
            // checkState throws IllegalStateException, which the catch below reports.
            for (ModifiableFile r : resources) {
                FileSystemProvider provider = r.getAdapter(FileSystemProvider.class);
                if (provider.getVolumeKind().equals(VolumeKind.REMOVABLE_DEVICES)) {
                    resource = r;
                    break;
                }
            }

            Preconditions.checkState(resource != null, "Could not find resource for " + targetFile);

            logger.debug("Using resource {}", resource);

            FileSystemProvider provider = resource.getAdapter(FileSystemProvider.class);
            // The navigator is expanded to the file's parent folder, while the browser is later
            // asked for the file itself.
            ResourceLocation path = resource.getParent().getPath();
            final ModifiableFile foundResource = resource;

            // The outer request is submitted for the parent folder with the file data and
            // descriptive metadata types. Its callback schedules the navigator step on the event
            // thread, which then submits the inner request for the file's own path. Code in these
            // invokeLater runnables runs later, so its exceptions do not reach the catch below.
            RequestUtil.submitAndWaitWithFlags(eventBus, () -> SwingUtilities.invokeLater(() -> {
                logger.debug("Showing {} in navigator", path);
                Container2 injector = getInjector();

                NavigatorView navigatorView = injector.getInstance(NavigatorView.class);
                navigatorView.expandAndSelect(new ProviderPath(provider, path), true, true);

                RequestUtil.submitAndWait(eventBus, () ->
                                          SwingUtilities.invokeLater(() -> {
                                              logger.debug("Showing {} in browser", foundResource);
                                              logger.info("Showing in browser" + foundResource);

                                              BrowseView browseView = injector.getInstance(BrowseView.class);
                                              FolderView view = browseView.browseFolder(provider);

                                              BrowseModel model = view.getSource();

                                              // BackgroundRunner gets awaitLoading as its first
                                              // task and the item lookup as its second. A negative
                                              // index is only logged and ends the step.
                                              BackgroundRunner.run(() -> model.awaitLoading(), () -> {
                                                  int mainItemIndex = model.indexOfItem(provider.getRoot(), foundResource.getPath());
                                                  if (mainItemIndex < 0) {
                                                      logger.error("No item for path " + foundResource.getPath() + " found in browse model for " + provider);
                                                      return;
                                                  }

                                                  ViewItem mainItem = model.getItem(mainItemIndex);
                                                  logger.debug("Found view item {}", mainItem);

                                                  PredicateFilter filter = PredicateFilter.getOrCreate(view);

                                                  // When the active filter hides the file, the user
                                                  // must confirm. OK returns 0, the same value as
                                                  // YES_OPTION, so only Cancel or closing the dialog
                                                  // ends the step here.
                                                  if (!filter.matches(mainItem)) {
                                                      int result = JOptionPane.showConfirmDialog(null,
                                                                                                 Resources
                                                                                                         .getString("Mediatool.OpenFileItemIsFilteredDialog.Text"),
                                                                                                 Resources
                                                                                                         .getString("Mediatool.OpenFileItemIsFilteredDialog.Title"),
                                                                                                 JOptionPane.OK_CANCEL_OPTION);
                                                      if (result != JOptionPane.YES_OPTION) {
                                                          return;
                                                      }

                                                      // Loops over a copy so that removing predicates from
                                                      // the filter does not touch the list being iterated.
                                                      // Only the predicates that reject the file are
                                                      // removed; the rest stay active.
                                                      List<Predicate<ViewItem>> list = Lists.newArrayList(filter.getPredicates());
                                                      for (Predicate<ViewItem> p : list) {
                                                          if (!p.apply(mainItem)) {
                                                              filter.removePredicate(p);
                                                          }
                                                      }

                                                      filter.refresh();
                                                  }

                                                  view.findTimeFilter(foundResource.getPath());

                                                  logger.debug("Showing detail view for " + mainItem);

                                                  view.setViewMode(ViewMode.DETAIL);

                                                  browseView.removeFolder(provider);
                                              }, logger);
                                          }), provider, foundResource.getPath(), IndexingMode.NORMAL, 1000, this);
            }), provider, path, IndexingMode.NORMAL, false, true, 1000, this, MetadataType.FILE_DATA, MetadataType.DESCRIPTIVE_METADATA);

        } catch (Exception ex) {
            // Reports errors raised up to the submission of the requests, including the missing
            // removable-volume resource, with mainFrame as the parent.
            ErrorReporter.showError(this, mainFrame, ex);
        }
    }

    /**
     * Hides the panels, stores the frame bounds that prepare restores, stops the scheduler,
     * disposes the injector and drains the autorelease pool last. It needs prepare to have run
     * first, since mainFrame and autoreleasePool are used without null checks.
     */
    void shutdown() {
        getPanel(MainWindow.class).hide();
        getPanel(NavigatorView.class).hide();
        getPanel(BrowseView.class).hide();
        getPanel(ActivityView.class).hide();

        DataStore store = preferences.getDataStore();

        logger.debug("storing frame size " + mainFrame.getWidth() + "x" + mainFrame.getHeight());
        store.putInt(MAIN_WINDOW_WIDTH_KEY, mainFrame.getWidth());
        store.putInt(MAIN_WINDOW_HEIGHT_KEY, mainFrame.getHeight());
        logger.debug("storing frame position " + mainFrame.getX() + "x" + mainFrame.getY());
        store.putInt(MAIN_WINDOW_X_KEY, mainFrame.getX());
        store.putInt(MAIN_WINDOW_Y_KEY, mainFrame.getY());

        jobScheduler.getScheduler().shutdown();
        getInjector().dispose();

        autoreleasePool.drain();
    }

    public static void main(final String[] args) {

        // The tracker is installed before either mode launches, so buffers created from the start
        // are tracked.
        if (isDevelopmentMode()) {
            debugMonitor = new BufferTracker();
            MediaBuffer.setTracker(debugMonitor);
        }

        boolean isCLIMode = false;
        // Any argument equal to a command name, -h or --help selects CLI mode wherever it appears.
        // For example, "transcode in.mov" is CLI, while a lone "in.mov" starts the GUI.
        for (String arg : args) {
            if (commandClasses.keySet().stream().anyMatch(command -> command.equals(arg)) || "-h".equals(arg)
                || "--help".equals(arg)) {
                isCLIMode = true;
                break;
            }
        }

        if (isCLIMode) {
            HelpOptions targetObject = new HelpOptions();
            JCommander parser = new JCommander(targetObject);
            parser.addConverterFactory(new ConverterFactory());

            // Each command's arguments object is built from the type of the first field annotated
            // with OptionsQualifier, using its public no-arg constructor. A command class without
            // such a field is not registered with JCommander.
            for (String commandName : commandClasses.keySet()) {
                Class commandGroupType = commandClasses.get(commandName);
                Field[] declaredFields = commandGroupType.getDeclaredFields();
                for (Field field : declaredFields) {
                    OptionsQualifier annotation = field.getAnnotation(OptionsQualifier.class);
                    if (annotation != null) {
                        try {
                            parser.addCommand(commandName, field.getType().getConstructor().newInstance());
                            break;
                        } catch (NoSuchMethodException e) {
                            throw new RuntimeException("CLI Arguments type must have default constructor", e);
                        } catch (Exception e) {
                            throw new RuntimeException("CLI Arguments type could not be instantiated", e);
                        }
                    }
                }
            }

            parser.parse(args);

            // With only -h or --help no command may be parsed; command and commandClass can then
            // be null and are passed on unchanged.
            String command = parser.getParsedCommand();
            Class commandClass = commandClasses.get(command);

            launchCommand(parser, commandClass);
        } else {
            startGui();
        }
    }

    /**
     * Removes the CONSOLE appender from the root logger, logs the banner and launches the GUI. A
     * launch failure is logged and mapped by its root cause to one of three startup error
     * messages.
     */
    private static void startGui() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.getLogger(Logger.ROOT_LOGGER_NAME).detachAppender("CONSOLE");

        logStartupBanner();
        try {
            // Both settings are applied before Launcher creates any window.
            System.setProperty("sun.awt.disableMixing", "true");
            UIManager.setLookAndFeel(new DarkLookAndFeel());
            Launcher.launch(MediaTool.class, new ComponentModule(false));

        } catch (Exception e) {
            final Throwable exception = Throwables.getRootCause(e);

            logger.error("Startup error", e);

            // Lucene lock failures map to the index lock message, MediaToolException to the
            // license message, and anything else to the generic one.
            if (exception instanceof LockReleaseFailedException || exception instanceof LockObtainFailedException) {
                showStartupError(Resources.getString("StartupErrorDialog.Errors.IndexLockFailure"));
            } else if (exception instanceof MediaToolException) {
                showStartupError(Resources.getString("StartupErrorDialog.Errors.LicenseFailure"));
            } else {
                showStartupError(Resources.getString("StartupErrorDialog.Errors.UnknownError"));
            }
        }
    }

    /**
     * Removes the FILE and FILE_WARN appenders for command-line runs and launches MainCommand with
     * the parsed JCommander and the chosen command class bound for injection. A launch failure is
     * only logged.
     */
    private static void launchCommand(final JCommander commander, final Class commandType) {

        final ch.qos.logback.classic.Logger rootLogger = ((LoggerContext) LoggerFactory.getILoggerFactory())
            .getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);

        rootLogger.detachAppender("FILE");
        rootLogger.detachAppender("FILE_WARN");

        try {
            Launcher.launch(MainCommand.class, new ComponentModule(true), b -> {
                b.bind(JCommander.class, Suppliers.ofInstance(commander));
                b.bind(Class.class, Suppliers.ofInstance(commandType));
            });
        } catch (Exception e) {
            logger.error("Failed to launch", e);
        }
    }

    /**
     * Queues StartupErrorDialogTask on the event thread instead of showing the dialog directly.
     */
    private static void showStartupError(final String message) {
        SwingUtilities.invokeLater(new StartupErrorDialogTask(message));
    }

    public static Logger logger;

    /**
     * Assigned in the static initializer from the user home folder and the resolved appName.
     */
    public static final String logDirectory;

    private static void logStartupBanner() {
        String dateString = new Date().toString();
        // The 38 counts the fixed characters of the title row: two 5-star borders, two 5-space
        // pads, one space, " (", ") (Started on " and the closing parenthesis. This makes the
        // title row exactly minLineWidth wide; with lengths 8, 5, 3 and 28 the width is 82.
        int minLineWidth = appName.length() + version.toString().length() + buildVersion.length() + dateString.length() + 38;
        String fullLine = Strings.repeat("*", minLineWidth);
        String partialLine = Strings.repeat("*", 5);
        // Blank rows are 5 stars, minLineWidth minus 10 spaces and 5 stars, so they match the full
        // width.
        String sep = Strings.repeat(" ", minLineWidth - 10);

        StringBuilder string = new StringBuilder();
        string.append(LineSeparators.lineSeparator());
        string.append(fullLine).append(LineSeparators.lineSeparator());
        string.append(fullLine).append(LineSeparators.lineSeparator());
        string.append(partialLine).append(sep).append(partialLine).append(LineSeparators.lineSeparator());
        string.append(partialLine).append(Strings.repeat(" ", 5));
        string.append(appName)
                .append(" ")
                .append(version)
                .append(" (")
                .append(buildVersion)
                .append(") (Started on ")
                .append(dateString)
                .append(")")
                .append(Strings.repeat(" ", 5))
                .append(partialLine);
        string.append(LineSeparators.lineSeparator());
        string.append(partialLine).append(sep).append(partialLine).append(LineSeparators.lineSeparator());
        string.append(fullLine).append(LineSeparators.lineSeparator());
        string.append(fullLine);

        logger.info(string.toString());
    }

    /**
     * On macOS, lists the appName_*.crash files in the user's DiagnosticReports folder; on other
     * systems, returns an empty list.
     */
    public static List<File> listDiagnosticCrashLogs() {
        if (OsVersions.isMacOs()) {
            File[] files = new File(System.getProperty("user.home") + "/Library/Logs/DiagnosticReports/")
                    .listFiles((parent, name) -> name.startsWith(appName + "_") && name.endsWith(".crash"));
            // listFiles returns null when the folder is missing or cannot be read, which becomes
            // an immutable empty list.
            final List<File> logs = files != null ? Lists.newArrayList(files) : Collections.emptyList();
            logger.debug("Found crash log files {}", logs);
            return logs;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Works like the diagnostic listing, but for crash_report*.log files in the folder that
     * logDirectory also names.
     */
    public static List<File> listJavaCrashLogs() {
        if (OsVersions.isMacOs()) {
            File[] files = new File(System.getProperty("user.home") + "/Library/Logs/"
                                    + appName).listFiles((parent, name) -> name.startsWith("crash_report") && name.endsWith(".log"));
            final List<File> logs = files != null ? Lists.newArrayList(files) : Collections.emptyList();
            logger.debug("Found java crash log files {}", logs);
            return logs;
        } else {
            return Collections.emptyList();
        }
    }
}
