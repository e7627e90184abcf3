/*
 * Builds and runs the main window's content inside the JFrame passed to createContent, which must
 * run before restoreState or setSidebarVisible. The content is a split pane with the navigator on
 * the left and a card panel on the right, with browse and activity views stacked above a status
 * bar. It also builds the Swing menu bar and, on macOS, extra items in the native application
 * menu. A global key dispatcher records modifier keys for the refresh button, and a daemon thread
 * polls providers for the status spinner. On shutdown the divider position is saved in unscaled
 * units, and restoreState reads it back.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.lanteno.app.context.AppContext;
import de.lanteno.app.desktop.Application;
import de.lanteno.app.desktop.WindowLifecycle;
import de.lanteno.app.events.EventBus;
import de.lanteno.app.events.ShutdownEvent;
import de.lanteno.app.licensing.License;
import de.lanteno.app.licensing.LicenseService;
import de.lanteno.app.preferences.PreferenceStore;
import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.apple.frameworks.appkit.NSMenu;
import de.lanteno.apple.frameworks.appkit.NSMenuItem;
import de.lanteno.apple.frameworks.jni.foundation.JavaNativeFoundation;
import de.lanteno.apple.frameworks.sparkle.SUUpdater;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.library.MediaFactory;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.settings.ApplicationContext;
import de.lanteno.media.components.status.StatusTracker;
import de.lanteno.media.components.tasks.TaskEvent;
import de.lanteno.media.components.tasks.TaskQueue;
import de.lanteno.mediatool.actions.ActionProxy;
import de.lanteno.mediatool.activity.ActivityView;
import de.lanteno.mediatool.browse.BrowsePanel;
import de.lanteno.mediatool.browse.LibraryModel;
import de.lanteno.mediatool.browse.PlaybackModelProvider;
import de.lanteno.mediatool.browse.ViewMode;
import de.lanteno.mediatool.browse.refresh.RefreshAction;
import de.lanteno.mediatool.browse.menu.MenuContext;
import de.lanteno.mediatool.feedback.FeedbackAction;
import de.lanteno.mediatool.feedback.FeedbackType;
import de.lanteno.mediatool.licensing.LicenseInfoAction;
import de.lanteno.mediatool.licensing.TryPremiumAction;
import de.lanteno.mediatool.menu.AboutMenu;
import de.lanteno.mediatool.menu.DevelSubmenu;
import de.lanteno.mediatool.menu.EditMenu;
import de.lanteno.mediatool.menu.FileSubmenu;
import de.lanteno.mediatool.menu.HelpMenu;
import de.lanteno.mediatool.menu.LibraryMenu;
import de.lanteno.mediatool.menu.PlayMenu;
import de.lanteno.mediatool.menu.ProMenu;
import de.lanteno.mediatool.menu.ToolsMenu;
import de.lanteno.mediatool.menu.ViewMenu;
import de.lanteno.mediatool.navigator.NavigatorModel;
import de.lanteno.mediatool.projects.ProjectManager;
import de.lanteno.mediatool.services.Edition;
import de.lanteno.mediatool.services.FeatureChecker;
import de.lanteno.mediatool.services.PathBuilder;
import de.lanteno.mediatool.services.PathResolver;
import de.lanteno.mediatool.services.ServiceHub;
import de.lanteno.mediatool.status.StatusChangedEvent;
import de.lanteno.mediatool.status.StatusMessage;
import de.lanteno.platform.Platform;
import de.lanteno.shell.lifecycle.AppLifecycle;
import de.lanteno.shell.navigation.EventPublisher;
import de.lanteno.shell.navigation.ViewChangedEvent;
import de.lanteno.solr.SolrContainer;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.Spacing;
import de.lanteno.swing.SpinnerStyle;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.util.MnemonicParser;
import de.lanteno.swing.util.ScaleUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Desktop;
import java.awt.Dimension;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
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
public class MainWindow implements WindowLifecycle {
	
	/**
	 * Delay in milliseconds before the first provider poll and between the end of one poll and the
	 * start of the next.
	 */
	public static final int POLL_INTERVAL_MS = 300;

	/**
	 * Shared with TaskStatusUpdater, which shows it on the jobs label whenever no task is running.
	 */
	public static final Icon TASKS_ICON = SwingResources.createIcon(IconName.TASKS.resourceName(), IconSize.REGULAR, Theme.SURFACE_COLOR);
	
	/**
	 * Package-visible so TaskStatusUpdater can log its task counts through it.
	 */
	final Logger log = LoggerFactory.getLogger(MainWindow.class);
	
	/**
	 * Card names for the right-hand CardLayout; ViewSwitchListener uses the same literal strings,
	 * so both must change together.
	 */
	private static final String ACTIVITY_CARD = "Activity";
	private static final String BROWSE_CARD = "Browse";
	
	private static final boolean DEFAULT_FLAG = false;	
	/**
	 * Preference key holding the divider location in unscaled pixels.
	 */
	public static final String DIVIDER_LOCATION_KEY = "mainWindow.dividerLocation";

	/**
	 * Package-visible so ActivityPanelRefresher can look up views through its owner window.
	 */
	@Inject
	Application injector;
	
	@Inject
	private EventBus eventBus;

	@Inject
	private ProviderRegistry taskManager;

	@Inject
	private MetadataCache developService;

	@Inject
	private SolrContainer developOptions;
	
	@Inject
	private LicenseService licenseService;
	
	@Inject
	private AppContext appContext;
	
	@Inject
	private ApplicationContext preferences;
	
	@Inject
	private PlaybackModelProvider sessionManager;
	
	@Inject
	private MediaFactory mediaLibrary;
	
	@Inject
	private MediaItemService mediaController;

	@Inject
	private MenuContext actionSet;
	
	/**
	 * Package-visible for TaskStatusUpdater, which reads the task list, and for
	 * ActivityOpenListener, which navigates through the publisher.
	 */
	@Inject TaskQueue taskQueue;
	@Inject EventPublisher eventPublisher;
	
	@Inject
	private ServiceHub serviceHub;
	
	@Inject
	private PathBuilder serviceRegistry;
	
	@Inject
	private PathResolver updateService;

	@Inject
	private AppLifecycle lifecycle;

	@Inject
	private StatusTracker statusTracker;
	
	@Inject
	private ProjectManager projectManager;

	
	private JFrame mainFrame; 
	private JSplitPane splitPane;
	/**
	 * Divider location remembered when the sidebar is hidden, and put back when it is shown again.
	 */
	private int savedDividerLocation; 
	
	private JComponent leftComponent;
	
	/**
	 * Written by the key dispatcher registered in createContent and read by the refresh button;
	 * volatile so every thread sees the latest value.
	 */
	private volatile boolean ctrlDown = DEFAULT_FLAG;
	private volatile boolean shiftDown = DEFAULT_FLAG;

	/**
	 * Created in createContent and shut down when a ShutdownEvent arrives.
	 */
	private ScheduledExecutorService statusExecutor = null;

	/**
	 * Right side of the split pane; the status bar goes below the cards at its PAGE_END.
	 */
	private JPanel rightPanel;
	
	@Override
	public JComponent createContent(Component c) {
		// Throws IllegalArgumentException for anything other than a JFrame, because the layout and
		// menu bar are set on the frame itself.
		Preconditions.checkArgument((c instanceof JFrame));
		mainFrame = (JFrame) c;
		DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
			e -> {
				ctrlDown = e.isControlDown();
				shiftDown = e.isShiftDown();
				return false;
			}
		);
		mainFrame.setLayout(new BorderLayout());

		// A daemon thread does not keep the JVM alive. The executor must exist before
		// buildStatusBar schedules the poller on it.
		statusExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
				.setNameFormat("Status bar progress poller")
				.setDaemon(true)
				.build());

		// splittet das Fenster in 2 Teile auf, links für den Navigator, rechts für den Browser
		this.buildSplitPane();

		// Order matters: buildSplitPane creates rightPanel, and buildStatusBar adds the status bar
		// to it.
		buildMenuBar();
		
		this.buildStatusBar();
		
		// On shutdown the poller is stopped first and then the divider location is saved.
		eventBus.subscribe(event -> {
			shutdown();
		}, ShutdownEvent.class);

		// Everything is added to the frame directly, so no component is returned.
		return null;
	}

	private void shutdown() {
		statusExecutor.shutdown();
		saveState();
	}

	/**
	 * Showing acts only when the divider sits at 0: the navigator gets its default minimum size
	 * back and the remembered location is restored. Hiding remembers the current location and
	 * drops the minimum size to zero, which lets the split pane move the divider all the way to 0.
	 * Example: with the divider at 260, hiding moves it to 0 and remembers 260, and showing
	 * returns it to 260. Showing while the divider is not at 0 changes nothing.
	 */
	public void setSidebarVisible(boolean visible) {
		if (splitPane.getDividerLocation() == 0 && visible == true) {
			leftComponent.setMinimumSize(NavigatorModel.defaultSize);
			splitPane.setDividerLocation(savedDividerLocation);
		} else if (visible == false) {
			this.savedDividerLocation = splitPane.getDividerLocation();
			leftComponent.setMinimumSize(new Dimension(0, 0));
			splitPane.setDividerLocation(0);
		}
	}
	
	private void buildSplitPane() {
		// The true argument turns on continuous layout, so both sides are redrawn while the
		// divider is dragged.
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		splitPane.putClientProperty("de.lanteno.ui.dividerOffsetBefore", ScaleUtils.scale(52));
		
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		splitPane.setDividerSize(1);
		mainFrame.add(splitPane, BorderLayout.CENTER);
		/*
		 * build left component...
		 */
		NavigatorModel navigator = injector.getInstance(NavigatorModel.class);
		// The navigator becomes a focus cycle root, so Tab traversal stays inside it; the card
		// panel below is set up the same way.
		leftComponent = navigator.createComponent(splitPane);
		leftComponent.setFocusCycleRoot(true);
		splitPane.setLeftComponent(leftComponent);
		
		/*
		 * ...and right component
		 */
		LibraryModel libraryView = injector.getInstance(LibraryModel.class);
		
		final CardLayout layout = new CardLayout();
		
		rightPanel = new JPanel(new BorderLayout());
		splitPane.setRightComponent(rightPanel);
		
		final JPanel cards = new JPanel(layout);
		cards.setFocusCycleRoot(true);
		
		JComponent browseView =  libraryView.createComponent(cards);
		cards.add(browseView, BROWSE_CARD);
		
		ActivityView activityView = injector.getInstance(ActivityView.class);
		JComponent actViewComp = activityView.createComponent(cards);
		cards.add(actViewComp, ACTIVITY_CARD);
		// The browse card is shown first; later ViewChangedEvents switch cards through
		// ViewSwitchListener.
		layout.show(cards, BROWSE_CARD);
		
		rightPanel.add(cards, BorderLayout.CENTER);

		eventBus.subscribe(new ViewSwitchListener(this, layout, cards), ViewChangedEvent.class);
	}
	
	private void buildMenuBar() {
		// Menus appear in the order they are added: File, Edit, View, Tools, Play, Library and
		// Help. Devel follows in development mode only, About on macOS only, and the Pro menu
		// comes last.
		JMenuBar mainMenu = new JMenuBar();

		FileSubmenu fileMenu = new FileSubmenu(injector, actionSet, eventBus, appContext, mediaLibrary, taskManager, serviceHub);
		mainMenu.add(fileMenu.createMenu());
		
		EditMenu editMenu = new EditMenu(injector, actionSet);
		mainMenu.add(editMenu.createMenu());
		
		ViewMenu viewMenu = new ViewMenu(injector, eventBus, sessionManager, actionSet);
		mainMenu.add(viewMenu.createMenu());
		
		ToolsMenu toolsMenu = new ToolsMenu(actionSet, injector, mediaController, appContext, taskManager, projectManager, statusTracker);
		mainMenu.add(toolsMenu.createMenu());

		PlayMenu playMenu = new PlayMenu(actionSet, injector, mediaLibrary);
		mainMenu.add(playMenu.createMenu());

		LibraryMenu libraryMenu = new LibraryMenu(injector);
		mainMenu.add(libraryMenu.createMenu());
		
		HelpMenu helpMenu = new HelpMenu(lifecycle, eventPublisher, updateService);
		mainMenu.add(helpMenu.createMenu());
		
		if (MediaTool.isDevelopmentMode()) {
			DevelSubmenu develMenu = new DevelSubmenu(developService, taskManager, developOptions, eventBus, appContext, injector);
			mainMenu.add(develMenu.createMenu());
		}
		
		if (Platform.isMac()) {
			AboutMenu aboutMenu = new AboutMenu();
			mainMenu.add(aboutMenu.createMenu());
		}
		
		ProMenu proMenu = new ProMenu(licenseService, injector);
		mainMenu.add(proMenu.createMenu());
		
		mainFrame.setJMenuBar(mainMenu);
		
		if (Platform.isMac()) {
			// The native AppKit main menu is fetched here, and the items are inserted in a block
			// run on the main thread.
			final NSMenu mainMenuMac = NSApplication.sharedApplication().mainMenu();
			JavaNativeFoundation.performOnMainThread(false, () -> addAppMenuItems(mainMenuMac));
		}
		
	}

	private void addAppMenuItems(NSMenu mainMenu) {

		// Item 0 of the main menu is the application menu, and its submenu receives the new items.
		NSMenu appMenu = mainMenu.itemAtIndex(0).submenu();

		final String ACTION_MAIN = "callbackMain";

		NSMenuItem checkForUpdates = NSMenuItem.alloc().initWithTitle_Action_Key(MnemonicParser.parse(Resources.getMessage("Menues.Main.CheckForUpdates")).text, ACTION_MAIN);
		checkForUpdates.setEnabled(true);
		checkForUpdates.setTarget(ActionProxy.of(e -> {
			if (SUUpdater.sharedUpdater() == null) {
				log.warn("Updater not available, skippping update check");
			} else {
				final SUUpdater updater = SUUpdater.sharedUpdater();
				updater.checkForUpdatesSender(updater);
			}
		}));

		NSMenuItem feedbackItem = NSMenuItem.alloc().initWithTitle_Action_Key(MnemonicParser.parse(Resources.getMessage("Menues.Main.ProvideFeedback")).text, "callback");
		feedbackItem.setTarget(ActionProxy.of(injector.create(FeedbackAction.class, FeedbackType.USER_REPORT), true)); //user asked for feedback

		// These defaults stand if reading the license throws: no premium, trial or time-limited
		// flag and an empty key. In that case the license-info title is used, Try Premium can
		// still appear, and no buy item is added.
		boolean premiumLicense = DEFAULT_FLAG;
		boolean trialLicense = DEFAULT_FLAG;
		boolean timeLimitedLicense = DEFAULT_FLAG;
		String licenseKeyString = "";
		final boolean hasMultipleEditions = Resources.getBoolean("de.lanteno.mediatool.hasEditions");
		final boolean hasStore = Resources.hasFlag("de.lanteno.mediatool.hasStore");
		try {
			final License lic = licenseService.getLicense();
			premiumLicense = lic.includes(FeatureChecker.licenseKeyOf(Edition.PREMIUM_EDITION));
			trialLicense = lic.includes(LicenseType.TRIAL);
			timeLimitedLicense = lic.includes(LicenseType.TIME_LIMITED);
			licenseKeyString = lic.getKey().toString();
		} catch (Exception e) {
			log.warn("Invalid license", e);
		}
		// A final copy is needed because the lambda below cannot capture licenseKeyString, which
		// is reassigned.
		final String buyLicenseStoreKey = licenseKeyString;

		// A trial license gets the Register title; any other license gets the license-info title.
		NSMenuItem registrationInfoItem = NSMenuItem.alloc().initWithTitle_Action_Key(MnemonicParser.parse(Resources.getMessage(trialLicense ? "Menues.Main.Register" : "Menues.Main.LicenseInfo")).text, "callback");
		registrationInfoItem.setTarget(ActionProxy.of(injector.create(LicenseInfoAction.class), true));

		// Items are inserted from index 4 onward, and each insert advances pos so they keep this
		// order. Example: with update checks disabled and no optional items, feedback lands at 4,
		// license info at 5 and the separator at 6.
		int pos = 4;
		// The update item is inserted only when the checkForUpdates preference is true. Its action
		// logs a warning instead of checking when there is no shared updater.
		final boolean checkUpdateInterval = preferences.getPreferences().getBoolean("checkForUpdates");
		if (checkUpdateInterval) {
			appMenu.insertItem_atIndex(checkForUpdates, pos++);
		}

		appMenu.insertItem_atIndex(feedbackItem, pos++);

		appMenu.insertItem_atIndex(registrationInfoItem, pos++);

		if (hasMultipleEditions && !premiumLicense) {
			NSMenuItem tryPremiumItem = NSMenuItem.alloc().initWithTitle_Action_Key(MnemonicParser.parse(Resources.getMessage("Menues.Main.TryPremium")).text, "callback");
			tryPremiumItem.setTarget(ActionProxy.of(injector.create(TryPremiumAction.class), true));
			appMenu.insertItem_atIndex(tryPremiumItem, pos++);
		}

		if ((trialLicense || timeLimitedLicense) && hasStore) {
			// The label is Buy License for a trial and Buy Permanent License for a time-limited
			// license, formatted through Actions.Ellipsify.
			NSMenuItem buyLicenseItem = NSMenuItem.alloc().initWithTitle_Action_Key(MnemonicParser.parse(Resources.getFormatted("Actions.Ellipsify", trialLicense ? Resources.getMessage("LicenseDialog.Buttons.BuyLicense") : Resources.getMessage("LicenseDialog.Buttons.BuyPermanentLicense"))).text, "callback");
			buyLicenseItem.setTarget(ActionProxy.of(e -> {
				try {
					// The buy URL is built from the license key captured above; if the browser
					// cannot be opened, the failure is logged with that URL.
					Desktop.getDesktop().browse(new URI(ServerUrls.getInstance().getBuyUrl(buyLicenseStoreKey)));
				} catch (Exception ex) {
					log.warn("Could not open link {}", ServerUrls.getInstance().getBuyUrl(buyLicenseStoreKey));
				}
			}, true));
			appMenu.insertItem_atIndex(buyLicenseItem, pos++);
		}

		appMenu.insertItem_atIndex(NSMenuItem.separator(), pos++);
		
	}
	
	private void buildStatusBar() {
		// Three columns: left, a growing centered middle, and right; the row height is scaled 29.
		MigLayout migLayout = new MigLayout("insets " + Spacing.scaled(1), "[align left][grow,align center][align right]", "[" + ScaleUtils.scale(29) + "]");
		JXPanel statusBar = new JXPanel(migLayout);
		statusBar.setBackground(Theme.STATUS_BAR_BACKGROUND);
		statusBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.DARK_BROWN));
		ComponentUtils.installWindowHandler(statusBar, mainFrame);
		
		// One listener instance serves both the arrow spinner and the jobs label, so clicking
		// either one opens the jobs view.
		ActivityOpenListener activityOpenListener = new ActivityOpenListener(this);
		
		/*
		 * Start Create left pane
		 */
		JPanel leftPanel = new JPanel(new MigLayout("insets 0,alignx left, aligny center, hidemode 3"));
		leftPanel.setOpaque(false);
		// The left and right panels share a MigLayout size group, so they get the same width and
		// the middle stays centered in the bar.
		statusBar.add(leftPanel, "sizegroup leftright");
		
		JProgressBar activityProgress1 = ComponentUtils.createSpinningProgressBar(SpinnerStyle.ARROWS);
		activityProgress1.setVisible(false);
		activityProgress1.addMouseListener(activityOpenListener);
		leftPanel.add(activityProgress1);
		
		JLabel jobsLabel = new JLabel(Resources.getFormatted("Navigator.Activities.JOBS"));
		jobsLabel.setIcon(TASKS_ICON);
		jobsLabel.setIconTextGap(ScaleUtils.scale(6));
		jobsLabel.setHorizontalAlignment(SwingConstants.LEFT);
		jobsLabel.setVerticalTextPosition(SwingConstants.TOP);
		jobsLabel.addMouseListener(activityOpenListener);
		ComponentUtils.installWindowHandler(jobsLabel, mainFrame);
		leftPanel.add(jobsLabel, "wmin " + ScaleUtils.scale(250));
		
		/*
		 * End Create left pane
		 */
		
		/*
		 * Start Create center pane
		 */
		JPanel centerPanel = new JPanel(new MigLayout("insets 0,alignx center, aligny center"));
		centerPanel.setOpaque(false);
		statusBar.add(centerPanel);
		
		
		// Task queue callbacks drive the arrow spinner and the jobs label through
		// TaskStatusUpdater.
		taskQueue.addListener(new TaskStatusUpdater(this, activityProgress1, jobsLabel));

		eventBus.subscribe(new ActivityPanelRefresher(this), TaskEvent.class);
				
		JProgressBar activityProgress = ComponentUtils.createSpinningProgressBar(SpinnerStyle.BARS);
		activityProgress.setVisible(false);

		// This runs on the poller thread, so the visibility change is handed to the Swing event
		// thread. The bars spinner shows while any provider is loading or indexing.
		statusExecutor.scheduleWithFixedDelay(() -> {
			final boolean busy = taskManager.getProviders().stream().anyMatch(x -> x.isLoading() || x.isIndexing());
			SwingUtilities.invokeLater(() -> activityProgress.setVisible(busy));
		}, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);

		JLabel activityText = new JLabel();
		activityText.setHorizontalAlignment(SwingConstants.LEFT);
		eventBus.subscribe(event -> {
			StatusMessage status = event.getMessage();
			// A null message clears both the icon and the text.
			if (status == null) {
				activityText.setIcon(null);
				activityText.setText("");
			} else {
				activityText.setIcon(status.getIcon());
				activityText.setText(status.getText());
			}
		}, StatusChangedEvent.class);

		centerPanel.add(activityProgress);
		centerPanel.add(activityText, "gapright " + ScaleUtils.scale(24));
		
		/*
		 * End Create center pane
		 */

		
		/*
		 * Start Create right pane
		 */
		
		JPanel rightPanel = new JPanel(new MigLayout("insets 0, alignx right, aligny center"));
		// This local rightPanel shadows the field; the status bar itself is added to the field's
		// panel at the end.
		rightPanel.setOpaque(false);
		statusBar.add(rightPanel, "sizegroup leftright");
		
		LibraryModel libraryView = injector.getInstance(LibraryModel.class);
		final int initialSize = libraryView.getThumbnailSize();
		
		// The slider starts at the stored thumbnail size, or at BrowsePanel.THUMBNAIL_SIZE when
		// that size is -1.
		JSlider slider = new JSlider(BrowsePanel.CELL_WIDTH_SMALL, BrowsePanel.MAX_THUMBNAIL_SIZE, initialSize == -1 ? BrowsePanel.THUMBNAIL_SIZE : initialSize);
		
		libraryView.addListener(new ViewModeSliderBinding(this, slider, libraryView));
		
		slider.setMinorTickSpacing(32);
		slider.setSnapToTicks(true);
		slider.setMaximumSize(new Dimension(ScaleUtils.scale(80) , Integer.MAX_VALUE));
		// Only multiples of 32 reach the library view: a value of 96 is applied, while 100 is
		// ignored.
		slider.addChangeListener(e -> {
			final int val = slider.getValue();
			if (val % 32 == 0) {
				libraryView.setThumbnailSize(val);
			}
		});
		slider.putClientProperty("JComponent.sizeVariant", "small");
		SwingUtilities.updateComponentTreeUI(slider);
		rightPanel.add(slider);
		
		Icon refreshIcon = SwingResources.createIcon(IconName.RELOAD.resourceName(), IconSize.REGULAR, Theme.SURFACE_COLOR);
		JButton refreshButton = new JButton(refreshIcon);
		refreshButton.addActionListener(event -> {
			// Holding Shift, or Ctrl on Windows, sets the RefreshAction's boolean argument; the
			// modifier state comes from the key dispatcher installed in createContent.
			injector.create(RefreshAction.class, injector.getInstance(NavigatorModel.class), injector.getInstance(LibraryModel.class), Boolean.valueOf(shiftDown || (Platform.isWindows() && ctrlDown))).actionPerformed(event);
		});
		rightPanel.add(refreshButton);
		// The refresh button starts hidden in DETAIL view mode; ViewModeButtonBinding handles
		// later mode changes.
		refreshButton.setVisible(libraryView.getViewMode() != ViewMode.DETAIL);

		StyleClassUtils.addStyleClasses(refreshButton, StyleClass.NAKED);

		libraryView.addListener(new ViewModeButtonBinding(this, refreshButton));

		/*
		 * End Create right pane
		 */
		
		this.rightPanel.add(statusBar, BorderLayout.PAGE_END);		
		
	}
	
	@Override
	public void restoreState() {
		// The stored unscaled value is scaled to screen pixels, and anything at or below scaled 50
		// falls back to scaled 250. Example: a stored 40 gives a divider at scaled 250, and a
		// stored 300 gives scaled 300.
		int splitPaneLocation = ScaleUtils.scale(preferences.getPreferences().getInt(DIVIDER_LOCATION_KEY));
		if ((splitPaneLocation <= ScaleUtils.scale(50))) {
			splitPaneLocation = ScaleUtils.scale(250);
		}
		splitPane.setDividerLocation(splitPaneLocation);
	}

	@Override
	public void saveState() {
		final PreferenceStore config = preferences.getPreferences();
		// Nothing is written until createContent has built the split pane. The location is stored
		// unscaled so restoreState can scale it for the current display.
		if (splitPane != null) {
			log.debug("storing main panel divider location {}", splitPane.getDividerLocation());
			config.putInt(DIVIDER_LOCATION_KEY, ScaleUtils.unscale(splitPane.getDividerLocation()));
		}
	}
	
}
