/*
 * Builds the main application frame, a singleton installed into a JFrame. The frame holds a split
 * pane with the navigator on the left and, on the right, a card panel that switches between the
 * browser and activity views; it also gets a menu bar and a status bar with task progress, status
 * messages, a thumbnail slider and a button. createComponent must run first, because it stores the
 * frame and builds the split pane that install and uninstall read. install restores the saved
 * divider position, and uninstall, which also runs on a DisposeEvent, stores it in the settings.
 * Small listener classes hold this window and read its package-private fields.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.events.DisposeEvent;
import de.lanteno.support.events.EventBus;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.datastore.DataStore;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.ComponentInstaller;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.apple.frameworks.appkit.NSMenu;
import de.lanteno.apple.frameworks.appkit.NSMenuItem;
import de.lanteno.apple.frameworks.sparkle.SUUpdater;
import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityManager;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.IndexRunEvent;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.actions.ActionProxy;
import de.lanteno.mediatool.events.StatusMessage;
import de.lanteno.mediatool.events.StatusMessageChangedEvent;
import de.lanteno.mediatool.feedback.FeedbackAction;
import de.lanteno.mediatool.feedback.ReportType;
import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.PlaybackSettingsStore;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.mediatool.filter.selection.SelectionModel;
import de.lanteno.mediatool.licensing.LicenseMenuAction;
import de.lanteno.mediatool.licensing.TryPremiumAction;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.menu.ConvertMenu;
import de.lanteno.mediatool.menu.DevelSubmenu;
import de.lanteno.mediatool.menu.EditSubmenu;
import de.lanteno.mediatool.menu.FileSubmenu;
import de.lanteno.mediatool.menu.HelpSubmenu;
import de.lanteno.mediatool.menu.HistoryMenu;
import de.lanteno.mediatool.menu.MetadataMenu;
import de.lanteno.mediatool.menu.PlaybackMenu;
import de.lanteno.mediatool.menu.ViewMenu;
import de.lanteno.mediatool.menu.WindowMenu;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.services.Edition;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.mediatool.services.FeatureAccessChecker;
import de.lanteno.mediatool.services.PathBuilder;
import de.lanteno.mediatool.services.PathResolver;
import de.lanteno.mediatool.table.ActivityView;
import de.lanteno.ui.place.PlaceChangeEvent;
import de.lanteno.ui.place.PlaceService;
import de.lanteno.ui.history.SelectionHolder;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.solr.SolrManager;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ProgressBarStyle;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.async.LocalizedString;
import de.lanteno.swing.plaf.dark.DarkGradientPainter;
import de.lanteno.swing.plaf.dark.DarkStatusBarUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.security.SignatureException;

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
public class MainWindow implements ComponentInstaller
{
	/**
	 * Package-private so that helper listeners such as TaskStatusListener and ActiveRunCounter can
	 * log through it.
	 */
	Logger log = LoggerFactory.getLogger(MainWindow.class);

	/**
	 * Card names for the content panel. ViewSwitchListener uses the same literal strings, so a
	 * rename here must also be made there.
	 */
	private static final String ACTIVITY_CARD = "Activity";
	private static final String BROWSE_CARD = "Browse";

	/**
	 * Serves as the factory for views and actions through getInstance and getActionInstance, and
	 * is passed on to the menus.
	 */
	@Inject
	SwingApplication injector;

	@Inject
	private EventBus eventBus;
	@Inject
	private IndexControl exportService;
	@Inject
	private MediaMetadataCache developerTools;
	@Inject
	private SolrManager contextStore;
	@Inject
	private LicenseManager licenseManager;
	@Inject
	private AppStore appStore;
	@Inject
	private CustomConfigLoader mediaLibrary;
	@Inject
	private PlaybackSettingsStore projectManager;
	@Inject
	private DescriptiveMetadataStore library;
	@Inject
	private PresetManager mediaFilter;
	@Inject
	private SelectionModel actionRegistry;
	@Inject
	private SchedulerService scheduler;
	/**
	 * taskQueue, eventDispatcher, activityFactory and viewStateResolver are package-private
	 * because TaskStatusListener, StatusBarClickListener and ViewSwitchListener read them
	 * directly.
	 */
	@Inject
	ActivityManager taskQueue;
	@Inject
	PlaceService eventDispatcher;
	@Inject
	private EditingAppProvider preferencesService;
	@Inject
	PathBuilder activityFactory;
	@Inject
	PathResolver viewStateResolver;
	@Inject
	private SelectionHolder selectionHolder;
	@Inject
	private LutManager importQueue;
	@Inject
	private LutMenuFactory detailsState;

	private JFrame window;
	private JSplitPane splitPane;
	/**
	 * Divider position saved when the navigation is collapsed, and restored when it is shown
	 * again.
	 */
	private int savedDividerLocation;
	private JComponent navigationPanel;

	@Override
	public JComponent createComponent(Component target)
	{
		// Only a JFrame is accepted; any other target throws IllegalArgumentException before any
		// state is set.
		Preconditions.checkArgument(target instanceof JFrame);

		window = (JFrame) target;
		window.setLayout(new BorderLayout());

		// The frame must be stored before these builders run, because each one adds its part to
		// it. The split pane built first is also what install and uninstall read.
		buildSplitLayout();
		buildMenuBar();
		buildStatusBar();

		// Disposal reuses uninstall, so the divider position is also written to the settings when
		// the application disposes.
		eventBus.subscribe(e -> uninstall(), DisposeEvent.class);

		// Returns null because the parts are added straight into the target frame instead of being
		// returned as a component.
		return null;
	}

	/**
	 * true shows the navigation again, but only when the divider sits at 0; in any other position
	 * nothing changes. false saves the current divider position and drops the navigator's minimum
	 * size to 0x0, which lets the split pane move the divider fully to the left.
	 */
	public void setNavigationCollapsed(boolean value) {
		// show the navigation again if it is collapsed
	    if (splitPane.getDividerLocation() == 0 && value) {
	    	navigationPanel.setMinimumSize(Navigator.defaultSize);
	    	splitPane.setDividerLocation(savedDividerLocation);

	    // collapse the navigation and remember the divider location
	    } else if (!value) {
	    	savedDividerLocation = splitPane.getDividerLocation();
	    	navigationPanel.setMinimumSize(new Dimension(0, 0));
	    	splitPane.setDividerLocation(0);
	    }
	}


	private void buildSplitLayout()
	{
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		splitPane.putClientProperty("de.lanteno.ui.dividerOffsetBefore", DpiScaler.scale(37));
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		splitPane.setDividerSize(1);
		window.add(splitPane, BorderLayout.CENTER);

		Navigator navigator = injector.getInstance(Navigator.class);
		navigationPanel = navigator.createComponent(splitPane);
		// Each focus cycle root keeps Tab traversal inside its own area: the navigator here and
		// the content panel below.
		navigationPanel.setFocusCycleRoot(true);
		splitPane.setLeftComponent(navigationPanel);

		BrowserView browser = injector.getInstance(BrowserView.class);

		CardLayout viewSwitch = new CardLayout();
		JPanel contentPanel = new JPanel(viewSwitch);
		contentPanel.setFocusCycleRoot(true);
		// BrowserView and ActivityView each build their component into the card panel under a
		// fixed card name, and the browse card is shown first.
		contentPanel.add(browser.createComponent(contentPanel), BROWSE_CARD);
		ActivityView activityView = injector.getInstance(ActivityView.class);
		contentPanel.add(activityView.createComponent(contentPanel), ACTIVITY_CARD);
		viewSwitch.show(contentPanel, BROWSE_CARD);

		splitPane.setRightComponent(contentPanel);

		// After this, place changes pick the visible card through ViewSwitchListener.
		eventBus.subscribe(new ViewSwitchListener(this, viewSwitch, contentPanel), PlaceChangeEvent.class);
	}

	private void buildMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		// Menus appear left to right in the order they are added. The developer menu is added only
		// when MediaTool.getPeer() is true, and the Window menu only on macOS.
		menuBar.add(new FileSubmenu(injector, actionRegistry, eventBus, appStore, mediaFilter, exportService, preferencesService).createMenu());
		menuBar.add(new EditSubmenu(injector, actionRegistry).createMenu());
		menuBar.add(new PlaybackMenu(injector, eventBus, projectManager, actionRegistry).createMenu());
		menuBar.add(new MetadataMenu(actionRegistry, injector, library, appStore, exportService, detailsState, importQueue).createMenu());
		menuBar.add(new ConvertMenu(actionRegistry, injector, mediaFilter).createMenu());
		menuBar.add(new ViewMenu(injector).createMenu());
		menuBar.add(new HistoryMenu(selectionHolder, eventDispatcher, viewStateResolver).createMenu());

		if (MediaTool.getPeer())
		{
			menuBar.add(new DevelSubmenu(developerTools, exportService, contextStore, eventBus, injector).createMenu());
		}

		if (Platform.isMac())
		{
			menuBar.add(new WindowMenu().createMenu());
		}

		menuBar.add(new HelpSubmenu(licenseManager, injector).createMenu());

		window.setJMenuBar(menuBar);

		// On macOS, once the Swing menu bar is set, extra items are also inserted into the native
		// application menu.
		if (Platform.isMac())
		{
			addMainMenuItems(NSApplication.sharedApplication().mainMenu());
		}
	}

	private void addMainMenuItems(NSMenu mainMenu)
	{
		// First submenu of the app menu is the app
		NSMenuItem menuItem = mainMenu.itemAtIndex(0);
		NSMenu appMenu = menuItem.submenu();

		// Create Menu item to trigger sparkle manually.
		NSMenuItem checkForUpdates = NSMenuItem.alloc().initWithTitle_Action_Key(
			LocalizedString.parse(Resources.getText("Menues.Main.CheckForUpdates")).text,
			"callbackMain");
		checkForUpdates.setEnabled(true);
		// When no shared updater exists, or the update feed URL is null or empty, the target logs
		// a warning and skips the check.
		checkForUpdates.setTarget(ActionProxy.createProxy(e ->
		{
			// Sanity check: the updater may not be available
			if (SUUpdater.sharedUpdater() == null) 
			{
				log.warn("Updater not available, skippping update check");
				return;
			}
			
			// Update url is not configured
			if (Strings.isNullOrEmpty(ServiceUrls.getInstance().updateFeedUrl()))
            {
				log.warn("Update url not set, skippping update check");
				return;
            }

			// Initiate update check
			SUUpdater updater = SUUpdater.sharedUpdater();
			updater.checkForUpdatesSender(updater);
		}));

		// Create menu item for "Provide Feedback"
		NSMenuItem feedbackItem = NSMenuItem.alloc().initWithTitle_Action_Key(
			LocalizedString.parse(Resources.getText("Menues.Main.ProvideFeedback")).text,
			"callback");
		feedbackItem.setTarget(ActionProxy.createProxyDeferred(injector.getActionInstance(FeedbackAction.class, ReportType.USER_REPORT), true));

		// Create menu item: "Register" or "License Info"
		boolean hasPremium = false, licenseTrial = false, hasPremiumParent = Resources.getBoolean("de.lanteno.mediatool.hasEditions");

		// A SignatureException leaves hasPremium and licenseTrial false. The license item then
		// reads License Info, and Try Premium appears whenever the build has editions.
		try
		{
			License license = licenseManager.getLicense();
			hasPremium = license.hasFlag(FeatureAccessChecker.toLicenseFeature(Edition.PREMIUM_EDITION));
			licenseTrial = license.hasAnyFlag(LicenseType.TRIAL, LicenseType.BETA);
		}
		catch (SignatureException e)
		{
			log.warn("Invalid license");
		}

		// Trial and beta licenses get the Register title; every other case gets License Info.
		NSMenuItem licenseMenuItem = NSMenuItem.alloc().initWithTitle_Action_Key(
			LocalizedString.parse(licenseTrial ? Resources.getText("Menues.Main.Register") : Resources.getText("Menues.Main.LicenseInfo")).text,
			"callback"
		);
		licenseMenuItem.setTarget(ActionProxy.createProxyDeferred(injector.getActionInstance(LicenseMenuAction.class), true));

		// Register items to main menu
		int firstItemIndex = 4;
		// Items are inserted one after another, starting at index 4 of the app menu. Example: with
		// update checks on and Try Premium shown, the items take indexes 4 to 7 and the separator
		// takes 8; with both absent, feedback and license take 4 and 5 and the separator takes 6.
		if (mediaLibrary.getSettings().getBoolean("checkForUpdates"))
		{
			appMenu.insertItem_atIndex(checkForUpdates, firstItemIndex++);
		}
		appMenu.insertItem_atIndex(feedbackItem, firstItemIndex++);
		appMenu.insertItem_atIndex(licenseMenuItem, firstItemIndex++);
		// Try Premium is added only when the build has editions and the license lacks the premium
		// flag.
		if (hasPremiumParent && !hasPremium)
		{
			// Create "Try Premium" Menu item
			NSMenuItem tryPremiumItem = NSMenuItem.alloc().initWithTitle_Action_Key(
				LocalizedString.parse(Resources.getText("Menues.Main.TryPremium")).text,
				"callback"
			);
			tryPremiumItem.setTarget(ActionProxy.createProxyDeferred(injector.getActionInstance(TryPremiumAction.class), true));

			appMenu.insertItem_atIndex(tryPremiumItem, firstItemIndex++);
		}
		appMenu.insertItem_atIndex(NSMenuItem.separator(), firstItemIndex++);
	}

	private void buildStatusBar()
	{
		// Three columns (left-aligned, growing and centered, right-aligned) and one row whose
		// height is 20 scaled for DPI.
		MigLayout statusBarLayout = new MigLayout("insets " + LayoutConstants.gapSpec(1), "[align left][grow,align center][align right]", "[" + DpiScaler.scale(20) + "]");
		JXPanel statusBar = new JXPanel(statusBarLayout);

		statusBar.setBackgroundPainter(new DarkGradientPainter());
		statusBar.setBorder(DarkStatusBarUI.createBorder());

		ComponentUtils.attachWindowDragging(statusBar, window);

		// One click listener is shared by the progress bar and the task label.
		StatusBarClickListener statusBarClick = new StatusBarClickListener(this);

		JPanel leftPanel = new JPanel(new MigLayout("insets 0,alignx left, aligny center"));
		leftPanel.setOpaque(false);
		// The left and right panels share the size group leftright, so they get equal widths and
		// the middle panel stays centered.
		statusBar.add(leftPanel, "sizegroup leftright");

		// Stays hidden until TaskStatusListener finds counted activities.
		JProgressBar progressBar = ComponentUtils.createProgressBar(ProgressBarStyle.ARROWS);
		progressBar.setVisible(false);
		progressBar.addMouseListener(statusBarClick);
		leftPanel.add(progressBar);

		JLabel statusLabel = new JLabel();
		statusLabel.setVisible(false);
		statusLabel.addMouseListener(statusBarClick);
		ComponentUtils.attachWindowDragging(statusLabel, window);
		leftPanel.add(statusLabel, "wmin " + DpiScaler.scale(250));
		taskQueue.addListener(new TaskStatusListener(this, progressBar, statusLabel));

		JPanel statusMsgPanel = new JPanel(new MigLayout("insets 0,alignx center, aligny center"));
		statusMsgPanel.setOpaque(false);
		statusBar.add(statusMsgPanel);

		// Create job-panel . . .
		eventBus.subscribe(new ActivityEventHandler(this), ActivityEvent.class);

		// Create queue progress indicator . . .
		JProgressBar queueProgress = ComponentUtils.createProgressBar(ProgressBarStyle.BARS);
		// ActiveRunCounter shows this bar only while index runs are active.
		queueProgress.setVisible(false);

		// Progress indicator listener . . .
		eventBus.subscribe(new ActiveRunCounter(this, queueProgress), IndexRunEvent.class);

		JLabel statusMsgLabel = new JLabel();
		statusMsgLabel.setHorizontalAlignment(SwingConstants.LEFT);
		// A null status message clears both the icon and the text, leaving the label empty.
		eventBus.subscribe((StatusMessageChangedEvent event) ->
		{
			StatusMessage statusMessage = event.getStatusMessage();
			if (statusMessage == null)
			{
				statusMsgLabel.setIcon(null);
				statusMsgLabel.setText("");
			}
			else
			{
				statusMsgLabel.setIcon(statusMessage.getIcon());
				statusMsgLabel.setText(statusMessage.getMessage());
			}
		}, StatusMessageChangedEvent.class);

		statusMsgPanel.add(queueProgress);
		statusMsgPanel.add(statusMsgLabel, "gapright " + DpiScaler.scale(24));

		JPanel withPanel = new JPanel(new MigLayout("insets 0,alignx right, aligny center"));
		withPanel.setOpaque(false);
		statusBar.add(withPanel, "sizegroup leftright");

		BrowserView browsePanel = injector.getInstance(BrowserView.class);
		// A thumbnail size of -1 (no panel shown) falls back to the medium size as the slider's
		// start value.
		int currentSize = browsePanel.getThumbnailSize();
		// The slider ranges from GRID_THUMBNAIL_SIZE to LARGE_THUMBNAIL_SIZE. BrowseSliderListener
		// keeps it in step with later size and mode changes.
		JSlider slider = new JSlider(BrowsePanel.GRID_THUMBNAIL_SIZE, BrowsePanel.LARGE_THUMBNAIL_SIZE,
				currentSize == -1 ? BrowsePanel.MEDIUM_THUMBNAIL_SIZE : currentSize);
		browsePanel.addBrowserListener(new BrowseSliderListener(this, slider, browsePanel));
		// Minor ticks every 32 with snapping, matching the multiple-of-32 check in the change
		// listener below.
		slider.setMinorTickSpacing(32);
		slider.putClientProperty("JComponent.sizeVariant", "small");
		slider.setSnapToTicks(true);
		// Applies the look and feel again so that the small size variant client property takes
		// effect.
		SwingUtilities.updateComponentTreeUI(slider);
		slider.addChangeListener(e ->
		{
			// only apply values that match the tick spacing
			int value = slider.getValue();
			if (value % 32 == 0)
			{
				// Example: 96 is passed to the browser, while 100 is ignored because 100 % 32 = 4.
				browsePanel.setThumbnailSize(value);
			}
		});

		// The constraint w 80! fixes the slider's minimum, preferred and maximum width at 80.
		withPanel.add(slider, "w 80!");

		JButton reload = new JButton(SwingResources.getIcon(IconName.RELOAD.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
		// The button clears the browser's selection, fetching the view from the injector again at
		// click time.
		reload.addActionListener(e ->
		{
			BrowserView ctrl = injector.getInstance(BrowserView.class);
			ctrl.clearSelection();
		});

		withPanel.add(reload);
		// Sets the initial visibility only. ReloadButtonListener updates it when the view mode
		// changes, hiding the button only in DETAIL mode.
		reload.setVisible(!(browsePanel.getViewMode() == ViewMode.DETAIL));
		StyleClasses.addStyleClasses(reload, StyleClass.NAKED);
		browsePanel.addBrowserListener(new ReloadButtonListener(this, reload));

		window.add(statusBar, BorderLayout.PAGE_END);
	}

	@Override
	public void install()
	{
		// The stored position is kept unscaled, so it is scaled for the current DPI here. Any
		// position at or below a scaled 50 falls back to a scaled 250. Example: if scale leaves
		// values unchanged, a stored 30 becomes 250 and a stored 300 stays 300.
		int pos = DpiScaler.scale(mediaLibrary.getSettings().getInt(DIVIDER_LOCATION_KEY));
		if (pos <= DpiScaler.scale(50))
		{
			pos = DpiScaler.scale(250);
		}
		splitPane.setDividerLocation(pos);
	}

	@Override
	public void uninstall()
	{
		DataStore settings = mediaLibrary.getSettings();

		// Saving is skipped when no split pane exists. The value is stored through unscale, the
		// counterpart of the scale call in install, so install can scale it again.
		if (splitPane != null)
		{
			log.debug("storing main panel divider location {}", splitPane.getDividerLocation());
			settings.putInt(DIVIDER_LOCATION_KEY, DpiScaler.unscale(splitPane.getDividerLocation()));
		}
	}

	/**
	 * Settings key that install and uninstall share for the divider position.
	 */
	public static final String DIVIDER_LOCATION_KEY = "mainWindow.dividerLocation";
}
