/*
 * Builds and owns the application's main frame. attach lays out a split pane holding the navigator
 * on the left and a card panel with browse and activity views on the right, then builds the menu
 * bar and a three-part status bar. Small listener classes wired up here keep the cards, progress
 * indicators, status text, zoom slider and reload button in step with event bus messages, task
 * registry updates and browse state changes. On macOS it also inserts update, feedback, license
 * and purchase entries into the native application menu. The divider position is saved to
 * preferences on shutdown and restored, scaled for DPI, by restoreState.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.cache.CacheLocator;
import de.lanteno.core.events.EventBus;
import de.lanteno.core.events.ShutdownEvent;
import de.lanteno.core.features.FeatureChecker;
import de.lanteno.core.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.core.ui.ActionRegistry;
import de.lanteno.core.ui.ViewPart;
import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.apple.frameworks.appkit.NSMenu;
import de.lanteno.apple.frameworks.appkit.NSMenuItem;
import de.lanteno.apple.frameworks.sparkle.SUUpdater;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.cache.MediaSession;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.imports.ImportService;
import de.lanteno.media.components.mm.MediaRunEvent;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.media.components.startup.StartupLauncher;
import de.lanteno.media.components.tasks.ComponentRegistry;
import de.lanteno.media.components.tasks.TaskRunEvent;
import de.lanteno.mediatool.actions.ActionProxy;
import de.lanteno.mediatool.export2.StatusMessage;
import de.lanteno.mediatool.export2.StatusMessageEvent;
import de.lanteno.mediatool.filter.BrowseController;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.mediatool.filter.MediaProvider;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.mediatool.filter.ingest.IngestService;
import de.lanteno.mediatool.licensing.LicenseInfoAction;
import de.lanteno.mediatool.licensing.TryPremiumAction;
import de.lanteno.mediatool.lutmenu.LutMenuFactory;
import de.lanteno.mediatool.menu.ClipMenu;
import de.lanteno.mediatool.menu.DevelSubmenu;
import de.lanteno.mediatool.menu.EditMenu;
import de.lanteno.mediatool.menu.FileMenu;
import de.lanteno.mediatool.menu.HelpSubmenu;
import de.lanteno.mediatool.menu.HistoryMenu;
import de.lanteno.mediatool.menu.LibraryMenu;
import de.lanteno.mediatool.menu.MetadataMenu;
import de.lanteno.mediatool.menu.ViewMenu;
import de.lanteno.mediatool.menu.WindowMenu;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.mediatool.reporting.CrashReportAction;
import de.lanteno.mediatool.reporting.CrashReportType;
import de.lanteno.mediatool.services.Feature;
import de.lanteno.mediatool.services.FeatureKeys;
import de.lanteno.mediatool.services.PlaceRootResolver;
import de.lanteno.mediatool.services.ResourceResolverService;
import de.lanteno.mediatool.services.SettingsService;
import de.lanteno.mediatool.tables.ActivityViewPart;
import de.lanteno.nav.dispatch.PanelFactory;
import de.lanteno.nav.dispatch.PlaceChangedEvent;
import de.lanteno.nav.history.NavigationHistory;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.TaskScheduler;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComponentDecorator;
import de.lanteno.swing.IconGlyph;
import de.lanteno.swing.IconWeight;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ProgressStyle;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.plaf.dark.DarkGradientPainter;
import de.lanteno.swing.plaf.dark.DarkStatusBarUI;
import de.lanteno.swing.util.MnemonicText;
import de.lanteno.swing.async.DpiScaler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MainWindow implements ViewPart {
    Logger log = LoggerFactory.getLogger(MainWindow.class);

    /**
     * These card names must match the strings CardSwitchListener passes to CardLayout.show.
     */
    private static final String ACTIVITY_CARD = "Activity";
    private static final String BROWSE_CARD = "Browse";
    /**
     * restoreState reads the same key as a literal string, so a change here must be made there
     * too.
     */
    public static final String DIVIDER_LOCATION_KEY = "mainWindow.dividerLocation";

    @Inject
    ActionRegistry factory;

    @Inject
    private EventBus eventBus;

    @Inject
    private VolumeService mediaLibrary;

    @Inject
    private MetaDataCache playlistService;

    @Inject
    private CacheLocator settings;

    @Inject
    private LicenseService licenseService;

    @Inject
    private FeatureChecker settingsStore;

    @Inject
    private CustomConfigLoader componentRegistry;

    @Inject
    private MediaProvider mediaProvider;

    @Inject
    private ImportService trackList;

    @Inject
    private MediaSession downloader;

    @Inject
    private IngestService actions;

    @Inject
    private TaskScheduler scheduler;

    @Inject
    ComponentRegistry taskRunner;

    @Inject
    PanelFactory eventDispatcher;

    @Inject
    private SettingsService sessionStore;

    @Inject
    ResourceResolverService navigator;

    @Inject
    PlaceRootResolver viewModeResolver;

    @Inject
    private NavigationHistory fileService;

    @Inject
    private StartupLauncher documentService;

    @Inject
    private LutMenuFactory toolbarService;

    private JFrame frame;

    private JSplitPane splitPane;

    /**
     * Divider position remembered when the navigator is hidden, so showing it again restores the
     * width.
     */
    private int savedDividerLocation;

    private JComponent leftComponent;

    /**
     * Returns null instead of a component because the parts are added straight to the frame. The
     * split pane must be built before the status bar, which reads the same browse state.
     */
    @Override
    public JComponent attach(final Component window) {
        // Only a JFrame is accepted, because the menu bar and layout calls need one.
        Preconditions.checkArgument(window instanceof JFrame);
        frame = (JFrame) window;
        frame.setLayout(new BorderLayout());

        createSplitPane();
        createMenuBar();
        createStatusBar();

        // Divider position is saved on the shutdown event as well as whenever saveState is called
        // directly.
        eventBus.subscribe(e -> saveState(), ShutdownEvent.class);
        return null;
    }

    /**
     * Hides the navigator by moving the divider to 0, and shows it again by restoring the saved
     * position. A show request while the divider is not at 0 does nothing.
     */
    public void setLeftVisible(boolean visible) {
        if (splitPane.getDividerLocation() == 0 && visible) {
            leftComponent.setMinimumSize(NavigatorViewPart.MIN_SIZE);
            splitPane.setDividerLocation(savedDividerLocation);

        } else if (!visible) {
            savedDividerLocation = splitPane.getDividerLocation();
            // The minimum size is dropped to zero first, otherwise the split pane would not let
            // the divider reach 0.
            leftComponent.setMinimumSize(new Dimension(0, 0));
            splitPane.setDividerLocation(0);
        }
    }

    private void createSplitPane() {
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        // Client property value read by the look and feel; it is DPI-scaled like the other pixel
        // sizes here.
        splitPane.putClientProperty( "de.lanteno.ui.dividerOffsetBefore", DpiScaler.scale(37));
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        splitPane.setDividerSize(1);
        frame.add(splitPane, BorderLayout.CENTER);

        // The navigator view part attaches to the split pane and returns the component used as the
        // left side.
        leftComponent = factory.get(NavigatorViewPart.class).attach(splitPane);
        leftComponent.setFocusCycleRoot(true);
        splitPane.setLeftComponent(leftComponent);

        BrowseViewPartState browseState = factory.get(BrowseViewPartState.class);

        CardLayout cardLayout = new CardLayout();
        JPanel centerPanel = new JPanel(cardLayout);
        centerPanel.setFocusCycleRoot(true);

        // Browse and activity views share one panel and are swapped by card name; browse is shown
        // first.
        centerPanel.add(browseState.attach(centerPanel), BROWSE_CARD);
        centerPanel.add(factory.get(ActivityViewPart.class).attach(centerPanel), ACTIVITY_CARD);

        cardLayout.show(centerPanel, BROWSE_CARD);

        splitPane.setRightComponent(centerPanel);

        // From here on, navigation events pick the visible card.
        eventBus.subscribe(new CardSwitchListener(this, cardLayout, centerPanel), PlaceChangedEvent.class);
    }

    /**
     * Menus are added in fixed order. The developer menu appears only in devel mode, the window
     * menu only on macOS, and help always comes last.
     */
    private void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(new FileMenu(factory, actions, eventBus, settingsStore, trackList, mediaLibrary, sessionStore).build());
        menuBar.add(new EditMenu(factory, actions).build());
        menuBar.add(new LibraryMenu(factory, eventBus, mediaProvider, actions).build());
        menuBar.add(new MetadataMenu(actions, factory, downloader, settingsStore, mediaLibrary, toolbarService, documentService).build());
        menuBar.add(new ClipMenu(actions, factory, trackList).build());
        menuBar.add(new ViewMenu(factory).build());
        menuBar.add(new HistoryMenu(fileService, eventDispatcher, viewModeResolver).build());

        if (MediaTool.isDevelMode()) {
            menuBar.add(new DevelSubmenu(playlistService, mediaLibrary, settings, eventBus, factory).build());
        }

        if (Platform.isMac()) {
            menuBar.add(new WindowMenu().build());
        }

        menuBar.add(new HelpSubmenu(licenseService, factory).build());

        frame.setJMenuBar(menuBar);

        // Native app menu entries are added after the Swing menu bar is set.
        if (Platform.isMac()) {
            NSMenu mainMenu = NSApplication.sharedApplication().mainMenu();
            addAppMenuItems(mainMenu);
        }
    }

    // Adds update, feedback and license entries to the native application menu
    private void addAppMenuItems(NSMenu mainMenu) {
        // The submenu of the main menu's first item is the application menu that receives the new
        // entries.
        NSMenu appMenu = mainMenu.itemAtIndex(0).submenu();

        MnemonicText checkForUpdatesTitle = MnemonicText.parse(Resources.getString("Menues.Main.CheckForUpdates"));
        NSMenuItem checkForUpdatesItem = NSMenuItem.alloc().initWithTitle_Action_Key(checkForUpdatesTitle.text, "callbackMain");
        checkForUpdatesItem.setEnabled(true);
        // The update check logs and returns when no shared updater exists or no update URL is set.
        checkForUpdatesItem.setTarget(ActionProxy.mainTarget(e -> {
            if (SUUpdater.sharedUpdater() == null) {
                log.warn("Updater not available, skippping update check");
                return;
            }

            String url = UpdateSettings.getInstance().getUpdateUrl();
            if (Strings.isNullOrEmpty(url)) {
                log.warn("Update url not set, skippping update check");
                return;
            }

            final SUUpdater updater = SUUpdater.sharedUpdater();
            updater.checkForUpdatesSender(updater);
        }));

        MnemonicText provideFeedbackTitle = MnemonicText.parse(Resources.getString("Menues.Main.ProvideFeedback"));
        NSMenuItem provideFeedbackItem = NSMenuItem.alloc().initWithTitle_Action_Key(provideFeedbackTitle.text, "callback");
        provideFeedbackItem.setTarget(ActionProxy.target(factory.create(CrashReportAction.class, CrashReportType.USER_REPORT), true));

        // Defaults apply if reading the license throws: not premium, not trial and not time
        // limited. That yields the license info label and no buy entry.
        License licenseState = null;
        boolean isPremiumEnabled = false;
        boolean isTrialEnabled = false;
        boolean isTimeLimitedEnabled = false;
        String getLicenseKey = "";

        boolean showTryPremium = Resources.getBoolean("de.lanteno.mediatool.hasEditions");
        boolean showBuyLicense = Resources.isEnabled("de.lanteno.mediatool.hasStore");

        try {
            licenseState = licenseService.getLicenseState();
            isPremiumEnabled = licenseState.has(FeatureKeys.keyFor(Feature.PREMIUM_EDITION));
            isTrialEnabled = licenseState.has(LicenseType.TRIAL);
            isTimeLimitedEnabled = licenseState.has(LicenseType.TIME_LIMITED);
            getLicenseKey = licenseState.getLicenseKey().toString();
        } catch (Exception ex) {
            log.warn("Invalid license", ex);
        }

        // Trial licenses show the register label, and all others show license info; both open the
        // same LicenseInfoAction.
        String licenseResource = "Menues.Main.Register";
        if (!isTrialEnabled) {
            licenseResource = "Menues.Main.LicenseInfo";
        }

        MnemonicText title = MnemonicText.parse(Resources.getString(licenseResource));
        NSMenuItem registerItem = NSMenuItem.alloc().initWithTitle_Action_Key(title.text, "callback");
        registerItem.setTarget(ActionProxy.target(factory.create(LicenseInfoAction.class), true));

        // Entries go in from index 4, and each insert advances the index to keep them in order.
        // With update checks on, updates land at 4, feedback at 5 and the license entry at 6; with
        // checks off, feedback lands at 4.
        int appMenuIndex = 4;

        if (SettingsService.preferences().getBoolean("checkForUpdates")) {
            appMenu.insertItem_atIndex(checkForUpdatesItem, appMenuIndex++);
        }

        appMenu.insertItem_atIndex(provideFeedbackItem, appMenuIndex++);
        appMenu.insertItem_atIndex(registerItem, appMenuIndex++);

        // Try premium appears only where the build has editions and the premium feature is not
        // licensed.
        if (showTryPremium && !isPremiumEnabled) {
            MnemonicText tryPremiumTitle = MnemonicText.parse(Resources.getString("Menues.Main.TryPremium"));
            NSMenuItem tryPremiumItem = NSMenuItem.alloc().initWithTitle_Action_Key(tryPremiumTitle.text, "callback");
            tryPremiumItem.setTarget(ActionProxy.target(factory.create(TryPremiumAction.class), true));
            appMenu.insertItem_atIndex(tryPremiumItem, appMenuIndex++);
        }

        // A purchase entry appears only for trial or time-limited licenses when the store is
        // enabled. Trial uses the buy-license label, and time-limited uses the
        // buy-permanent-license label.
        if ((isTrialEnabled || isTimeLimitedEnabled) && showBuyLicense) {
            // The lambda needs an effectively final value, and getLicenseKey is reassigned inside
            // the try block.
            final String licenseCopy = getLicenseKey;
            String buyStringResource = isTrialEnabled ? "LicenseDialog.Buttons.BuyLicense" : "LicenseDialog.Buttons.BuyPermanentLicense";
            MnemonicText buyLicenseTitle = MnemonicText.parse(Resources.formatText("Actions.Ellipsify", Resources.getString(buyStringResource)));
            NSMenuItem buyLicenseItem = NSMenuItem.alloc().initWithTitle_Action_Key(buyLicenseTitle.text, "callback");
            buyLicenseItem.setTarget(ActionProxy.target(ev -> {
                try {
                    Desktop.getDesktop().browse(new URI(UpdateSettings.getInstance().getStoreUrl(licenseCopy)));
                } catch (Exception e2) {
                    // A failure to build the URI or open the browser is only logged, with the
                    // store URL.
                    log.warn("Could not open link {}", UpdateSettings.getInstance().getStoreUrl(licenseCopy));
                }
            }, true));

            appMenu.insertItem_atIndex(buyLicenseItem, appMenuIndex++);
        }

        // separator
        appMenu.insertItem_atIndex(NSMenuItem.separator(), appMenuIndex++);
    }

    private void createStatusBar() {

        // Three columns (left, growing centre, right) in one row whose height is 20 scaled by
        // DpiScaler.
        MigLayout layout = new MigLayout("insets " + LayoutConstants.inset(1), "[align left][grow,align center][align right]", "["+DpiScaler.scale(20)+"]");
        JXPanel statusBar = new JXPanel(layout);
        statusBar.setBackgroundPainter(new DarkGradientPainter());
        statusBar.setBorder(DarkStatusBarUI.createBorder());
        ComponentDecorator.decorate(statusBar, frame);

        // One listener serves both the arrow progress bar and the task label, so clicking either
        // opens the activity jobs folder.
        ActivityClickListener clickListener = new ActivityClickListener(this);

        JPanel leftSideWrap = new JPanel(new MigLayout("insets 0,alignx left, aligny center"));
        leftSideWrap.setOpaque(false);
        // The left and right wrappers share a size group, so they get equal widths and the middle
        // column stays centred.
        statusBar.add(leftSideWrap, "sizegroup leftright");

        JProgressBar progressBarArrows = ComponentDecorator.createProgressBar(ProgressStyle.ARROWS);
        // Starts hidden; TaskStatusUpdater shows it while any task is running.
        progressBarArrows.setVisible(false);
        progressBarArrows.addMouseListener(clickListener);
        leftSideWrap.add(progressBarArrows);

        JLabel leftStatusText = new JLabel();
        leftStatusText.setVisible(false);
        leftStatusText.addMouseListener(clickListener);
        ComponentDecorator.decorate(leftStatusText, frame);
        leftSideWrap.add(leftStatusText, "wmin " + DpiScaler.scale(250));

        JPanel middleWrapper = new JPanel(new MigLayout("insets 0,alignx center, aligny center"));
        middleWrapper.setOpaque(false);
        statusBar.add(middleWrapper);

        // Every task registry change recounts running and waiting tasks for the left side.
        taskRunner.addListener(new TaskStatusUpdater(this, progressBarArrows, leftStatusText));

        eventBus.subscribe(new ActivityRunListener(this), TaskRunEvent.class);

        JProgressBar progressBarBars = ComponentDecorator.createProgressBar(ProgressStyle.BARS);
        progressBarBars.setVisible(false);

        // The bars indicator in the middle is shown while RunProgressListener counts at least one
        // active media run.
        eventBus.subscribe(new RunProgressListener(this, progressBarBars), MediaRunEvent.class);

        JLabel statusLabelMiddle = new JLabel();
        statusLabelMiddle.setHorizontalAlignment(SwingConstants.LEFT);

        // A null status message clears both the icon and the text of the middle label.
        eventBus.subscribe(event -> {
            StatusMessage status = event.getMessage();
            if (status == null) {
                statusLabelMiddle.setIcon(null);
                statusLabelMiddle.setText("");
            } else {
                statusLabelMiddle.setIcon(status.getIcon());
                statusLabelMiddle.setText(status.getText());
            }
        }, StatusMessageEvent.class);

        middleWrapper.add(progressBarBars);
        middleWrapper.add(statusLabelMiddle, "gapright " + DpiScaler.scale(24));

        JPanel rightSideWrap = new JPanel(new MigLayout("insets 0, alignx right, aligny center"));
        rightSideWrap.setOpaque(false);
        statusBar.add(rightSideWrap, "sizegroup leftright");

        BrowseViewPartState browseViewModel = factory.get(BrowseViewPartState.class);

        final int savedZoom = browseViewModel.getZoom();
        // A stored zoom of -1 falls back to the default zoom.
        final JSlider grid = new JSlider(BrowseController.MIN_ZOOM, BrowseController.MAX_ZOOM, savedZoom == -1 ? BrowseController.DEFAULT_ZOOM : savedZoom);
        browseViewModel.addListener(new DetailSliderListener(this, grid, browseViewModel));

        // With snapping to ticks every 32, the change listener only stores zoom values that are
        // multiples of 32. For example, 96 is stored, but 80 seen mid-drag is skipped.
        grid.setMinorTickSpacing(32);
        grid.setSnapToTicks(true);
        grid.setMaximumSize(new Dimension(DpiScaler.scale(80), Integer.MAX_VALUE));

        grid.addChangeListener(event -> {
            int value = grid.getValue();
            if (value % 32 == 0) {
                browseViewModel.setZoom(value);
            }
        });

        // updateComponentTreeUI reinstalls the UI so the small size variant takes effect.
        grid.putClientProperty("JComponent.sizeVariant", "small");
        SwingUtilities.updateComponentTreeUI(grid);
        rightSideWrap.add(grid);

        JButton reload = new JButton(SwingResources.icon(IconGlyph.RELOAD.getCharacter(), IconWeight.REGULAR, ThemeConstants.LIGHT_GRAY));
        reload.addActionListener(e -> {
            // The browse state is fetched from the registry on each click, not captured.
            factory.get(BrowseViewPartState.class).reload();
        });

        rightSideWrap.add(reload);
        // The initial visibility is set here because DetailButtonListener only reacts to later
        // view mode changes.
        reload.setVisible(browseViewModel.getViewMode() != ViewMode.DETAIL);
        StyleClasses.addStyleClasses(reload, StyleClass.NAKED);

        browseViewModel.addListener(new DetailButtonListener(this, reload));

        frame.add(statusBar, BorderLayout.PAGE_END);
    }

    @Override
    public void restoreState() {
        final DataStore store = SettingsService.preferences();
        // The stored location is unscaled and is converted back through DpiScaler. At a scale
        // where scale(n) returns n, a stored 40 is at most 50 and becomes 250, while a stored 300
        // is kept.
        int storedDividerLocation = DpiScaler.scale(store.getInt("mainWindow.dividerLocation"));
        // fall back to a default width if the stored location is too small
        if (storedDividerLocation <= DpiScaler.scale(50)) {
            storedDividerLocation = DpiScaler.scale(250);
        }

        splitPane.setDividerLocation(storedDividerLocation);
    }

    @Override
    public void saveState() {
        final DataStore store = SettingsService.preferences();
        // saveState can be called before attach has built the split pane, so nothing is written
        // then.
        if (splitPane != null) {
            log.debug("storing main panel divider location {}", splitPane.getDividerLocation());
            // Stored unscaled, so the width survives a change of display scaling once restoreState
            // scales it again.
            store.putInt(DIVIDER_LOCATION_KEY, DpiScaler.unscale(splitPane.getDividerLocation()));
        }
    }
}
