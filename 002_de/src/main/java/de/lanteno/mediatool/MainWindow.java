/*
 * Builds the main window inside the JFrame handed to wrap. The frame gets a horizontal split pane
 * with the navigator on the left and a card-switched browse/activity pane on the right, a Swing
 * menu bar plus entries in the native application menu, and a status bar. Status bar parts are
 * driven by listeners and event-bus subscriptions registered while building, so they update
 * themselves later. The listener classes in this package receive the window and read its
 * package-visible injector, log and taskQueue fields. wrap must run before show, hide or
 * setSidebarVisible, since all three use the split pane it creates.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;

import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.apple.frameworks.appkit.NSMenu;
import de.lanteno.apple.frameworks.appkit.NSMenuItem;
import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityMonitor;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.media.components.index.IndexRunEvent;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.mediatool.actions.ActionProxy;
import de.lanteno.mediatool.actions.CheckForUpdatesAction;
import de.lanteno.mediatool.actions.SendFeedbackAction;
import de.lanteno.mediatool.activityview.ActivityView;
import de.lanteno.mediatool.browse.BrowseView;
import de.lanteno.mediatool.browse.ViewMode;
import de.lanteno.mediatool.selection.SelectionHolder;
import de.lanteno.mediatool.events.NavigatorSelectionEvent;
import de.lanteno.mediatool.events.StatusMessage;
import de.lanteno.mediatool.events.StatusMessageChangedEvent;
import de.lanteno.mediatool.indexing.ConvertMenuBuilder;
import de.lanteno.mediatool.indexing.DevelopmentMenuBuilder;
import de.lanteno.mediatool.indexing.EditMenu;
import de.lanteno.mediatool.indexing.FileMenu;
import de.lanteno.mediatool.indexing.MetadataMenu;
import de.lanteno.mediatool.indexing.ViewMenu;
import de.lanteno.mediatool.indexing.WindowMenuBuilder;
import de.lanteno.mediatool.navigator.NavigatorView;
import de.lanteno.resources.AppResources;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;
import de.lanteno.storage.DataStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Panel;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.SpinnerStyle;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.plaf.dark.DarkGradientPainter;
import de.lanteno.swing.plaf.dark.DarkStatusBarUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;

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
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages components and layout of the main application window.
 */
@Singleton
public class MainWindow implements Panel {

    /**
     * Package-visible so TaskStatusListener can log through it.
     */
    Logger log = LoggerFactory.getLogger(MainWindow.class);

    /**
     * Card keys for the right pane; ContentSwitchListener passes the same names as literals, so
     * renaming one means changing both places.
     */
    private static final String ACTIVITY_CARD = "Activity";
    private static final String BROWSE_CARD = "Browse";

    /**
     * Preference key under which hide saves the divider position and show reads it back.
     */
    public static final String DIVIDER_LOCATION_KEY = "mainWindow.dividerLocation";

    /**
     * Package-visible because listener classes in this package fetch panels through it.
     */
    @Inject
    SwingApplication injector;
    @Inject
    private EventBus eventBus;
    @Inject
    private MediaManager mediaManager;
    @Inject
    private MediaCache mediaProvider;
    @Inject
    private AppResources appResources;
    @Inject
    private FeatureToggles storage;
    /**
     * Its DataStore keeps the divider location between hide and show.
     */
    @Inject
    private AppStorage preferences;
    @Inject
    private PresetManager mediaSession;
    @Inject
    private MetadataStore mediaSource;
    @Inject
    private SelectionHolder libraryModel;
    @Inject
    private Scheduler scheduler;

    /**
     * Package-visible; TaskStatusListener reads its activity list on each refresh.
     */
    @Inject
    ActivityMonitor taskQueue;

    private JFrame frame;

    private JSplitPane splitPane;
    /**
     * Divider position remembered while the sidebar is hidden and restored when it is shown again.
     */
    private int savedDividerLocation;
    private JComponent leftPane;

    /**
     * Accepts only a JFrame and throws IllegalArgumentException for anything else. The frame must
     * be stored before the build methods run, because all three add to it; BorderLayout takes the
     * content at CENTER and the status bar at PAGE_END. Returns null because the frame is filled
     * directly.
     */
    @Override
    public JComponent wrap(final Component component) {
        Preconditions.checkArgument(component instanceof JFrame);
        frame = (JFrame) component;
        frame.setLayout(new BorderLayout());

        buildContent();
        buildMenuBar();
        buildStatusBar();

        return null;
    }

    /**
     * Hiding saves the divider, clears the navigator's minimum size so the divider can reach 0,
     * and moves it there. Showing acts only when the divider sits at 0: it restores
     * NavigatorView's preferred size as the minimum and puts back the saved position. Example:
     * with the divider at 240, hide and then show returns it to 240; showing while already visible
     * changes nothing.
     */
    public void setSidebarVisible(boolean visible) {
        if (splitPane.getDividerLocation() == 0 && visible) {
            leftPane.setMinimumSize(NavigatorView.preferredSize);
            splitPane.setDividerLocation(savedDividerLocation);
        } else if (!visible) {
            savedDividerLocation = splitPane.getDividerLocation();
            leftPane.setMinimumSize(new Dimension(0, 0));
            splitPane.setDividerLocation(0);
        }
    }

    private void buildContent() {
        // The second argument turns on continuous layout, so both sides repaint while the divider
        // is dragged; the divider is one pixel wide.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        splitPane.setDividerSize(1);
        frame.add(splitPane, BorderLayout.CENTER);

        leftPane = injector.getPanel(NavigatorView.class).wrap(splitPane);
        // The navigator and the right pane are each a focus cycle root, so tab traversal stays
        // within one side.
        leftPane.setFocusCycleRoot(true);
        splitPane.setLeftComponent(leftPane);

        BrowseView browsePanel = injector.getPanel(BrowseView.class);
        CardLayout contentCards = new CardLayout();
        final JPanel rightPane = new JPanel(contentCards);
        rightPane.setFocusCycleRoot(true);
        // Both panels share one CardLayout; Browse shows first until a navigator selection picks
        // Jobs.
        rightPane.add(browsePanel.wrap(rightPane), BROWSE_CARD);
        rightPane.add(injector.getPanel(ActivityView.class).wrap(rightPane), ACTIVITY_CARD);
        contentCards.show(rightPane, BROWSE_CARD);
        splitPane.setRightComponent(rightPane);

        // ContentSwitchListener flips the cards on each NavigatorSelectionEvent.
        eventBus.subscribe(
            new ContentSwitchListener(this, contentCards, rightPane),
            NavigatorSelectionEvent.class
        );
    }

    /**
     * Menus appear left to right in the order they are added: File, Edit, Metadata, Convert, View,
     * the development menu when enabled, then Window.
     */
    private void buildMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        FileMenu fileMenuHandler = new FileMenu(
            injector, libraryModel, eventBus, storage, mediaSession, mediaManager
        );
        menuBar.add(fileMenuHandler.buildMenu());

        EditMenu editMenu = new EditMenu(libraryModel);
        menuBar.add(editMenu.buildMenu());

        MetadataMenu metadataMenu = new MetadataMenu(
            libraryModel, injector, mediaSource, storage
        );
        menuBar.add(metadataMenu.buildMenu());

        ConvertMenuBuilder convertMenu = new ConvertMenuBuilder(
            libraryModel, injector, mediaSession
        );
        menuBar.add(convertMenu.buildMenu());

        ViewMenu viewMenu = new ViewMenu(injector, eventBus);
        menuBar.add(viewMenu.buildMenu());

	    // only show in development mode
	    if (MediaTool.isDevelopmentMode()) {
		    DevelopmentMenuBuilder devMenu = new DevelopmentMenuBuilder(
		        mediaProvider,
                mediaManager,
                appResources,
                eventBus,
                injector
            );
		    menuBar.add(devMenu.buildMenu());
	    }

        WindowMenuBuilder windowMenuBuilder = new WindowMenuBuilder();
        menuBar.add(windowMenuBuilder.buildMenu());
        frame.setJMenuBar(menuBar);
        // The native application menu gets its extra entries after the Swing menu bar is set.
        addAppMenuItems(NSApplication.sharedApplication().mainMenu());
    }

    private void addAppMenuItems(final NSMenu nsMenu) {
        // Works on the submenu of the first main-menu item.
        NSMenu subMenu = nsMenu.itemAtIndex(0).submenu();

        // Each native item uses the action selector named callback and targets an ActionProxy that
        // wraps an injected action.
        NSMenuItem checkForUpdates = NSMenuItem.alloc().initWithTitle_Action_Key(
            Resources.getString("Menues.Main.CheckForUpdates"), "callback"
        );
        CheckForUpdatesAction checkForUpdatesAction = injector.getAction(CheckForUpdatesAction.class);
        checkForUpdatesAction.setShowUpToDate(true);
        checkForUpdates.setTarget(ActionProxy.proxyOf(
            checkForUpdatesAction, true
        ));
        NSMenuItem feedback = NSMenuItem.alloc().initWithTitle_Action_Key(
            Resources.getString("Menues.Main.ProvideFeedback"), "callback"
        );
        feedback.setTarget(ActionProxy.proxyOf(injector.getAction(SendFeedbackAction.class), true));
        // Inserted at positions 4, 5 and 6, so they follow the first four existing items in this
        // order.
        subMenu.insertItem_atIndex(checkForUpdates, 4);
        subMenu.insertItem_atIndex(feedback, 5);
        subMenu.insertItem_atIndex(NSMenuItem.separator(), 6);
    }

    private void buildStatusBar() {
        // Three columns, left-aligned, a growing centred middle and right-aligned, in one 20-pixel
        // row with 1-pixel vertical and 8-pixel horizontal insets.
        MigLayout statusBarLayout = new MigLayout(
            "insets 1 8 1 8",
            "[align left][grow,align center][align right]",
            "[20]"
        );

        JXPanel statusBar = new JXPanel(statusBarLayout);
        statusBar.setBackgroundPainter(new DarkGradientPainter());
        Border border = DarkStatusBarUI.createBorder();
        statusBar.setBorder(border);
        SwingHelper.installDragHandler(statusBar, frame);

        JobsClickListener jobsClickListener = new JobsClickListener(this);

        JPanel leftArea = new JPanel(new MigLayout("insets 0,alignx left, aligny center"));
        leftArea.setOpaque(false);
        // The left and right areas share sizegroup leftright, so they get equal widths and the
        // middle column stays centred.
        statusBar.add(leftArea, "sizegroup leftright");

        // add progress bar
        final JProgressBar progressMonitor = SwingHelper.createProgressBar(SpinnerStyle.ARROWS);
        // The spinner and task label start hidden; TaskStatusListener shows them while tasks run,
        // and clicking either one triggers JobsClickListener.
        progressMonitor.setVisible(false);
        progressMonitor.addMouseListener(jobsClickListener);
        leftArea.add(progressMonitor);

        final JLabel taskStatus = new JLabel();
        taskStatus.setVisible(false);
        taskStatus.addMouseListener(jobsClickListener);
        SwingHelper.installDragHandler(taskStatus, frame);
        // Keeps the label at least 250 pixels wide.
        leftArea.add(taskStatus, "wmin 250");

        JPanel centerArea = new JPanel(new MigLayout("insets 0,alignx center, aligny center"));
        centerArea.setOpaque(false);
        statusBar.add(centerArea);

        // Refreshes the spinner and label on every activity that is added, updated or removed.
        taskQueue.addListener(new TaskStatusListener(this, progressMonitor, taskStatus));

        eventBus.subscribe(new ActivityOpenListener(this), ActivityEvent.class);

        final JProgressBar progressBar = SwingHelper.createProgressBar(SpinnerStyle.BARS);
        progressBar.setVisible(false);
        // This second, bar-style progress bar goes to ProgressBarListener, which is subscribed to
        // IndexRunEvent.
        eventBus.subscribe(new ProgressBarListener(this, progressBar), IndexRunEvent.class);

        final JLabel message = new JLabel();
        message.setHorizontalAlignment(SwingConstants.LEFT);
        // A null status message clears both icon and text; otherwise both come from the message.
        eventBus.subscribe(
            statusMessageEvent -> {
                StatusMessage statusMessage = statusMessageEvent.getStatusMessage();

                if (statusMessage == null) {
                    message.setIcon(null);
                    message.setText("");
                } else {
                    message.setIcon(statusMessage.getIcon());
                    message.setText(statusMessage.getMessage());
                }
            },
            StatusMessageChangedEvent.class
        );

        centerArea.add(progressBar);
        centerArea.add(message, "gapright 24");

        JPanel rightArea = new JPanel(new MigLayout("insets 0,alignx right, aligny center"));
        rightArea.setOpaque(false);
        statusBar.add(rightArea, "sizegroup leftright");

        final BrowseView browseView = injector.getPanel(BrowseView.class);
        // A stored size of -1 falls back to 160, within the slider range of 128 to 512.
        int savedValue = browseView.getThumbnailSize();
        final JSlider gridSlider = new JSlider(
            128, 512, savedValue == -1 ? 160 : savedValue
        );
        // This binder and the subscription below keep the slider in step with the browse view's
        // size.
        browseView.addStateListener(new GridSliderBinder(this, gridSlider, browseView));

        eventBus.subscribe(event -> {
            // Reacts only to this property name, and only when the browse view itself is the
            // source.
            if (event.getSource() == browseView &&
                    "de.lanteno.mediatool.browsePanel.grid.itemSize".equals(event.getPropertyName())) {
                gridSlider.setValue(browseView.getThumbnailSize());
            }
        }, PropertyChangeEvent.class);

        // Ticks every 32 with snapping; updateComponentTreeUI reapplies the look and feel so the
        // small size variant takes effect.
        gridSlider.setMinorTickSpacing(32);
        gridSlider.putClientProperty("JComponent.sizeVariant", "small");
        gridSlider.setSnapToTicks(true);
        SwingUtilities.updateComponentTreeUI(gridSlider);
        gridSlider.addChangeListener(e -> {
            int size = gridSlider.getValue();
            // Only multiples of 32 reach the browse view, so 224 is applied and 200 is ignored;
            // both range ends and the default 160 are multiples of 32.
            if (size % 32 == 0) {
                browseView.setThumbnailSize(size);
            }
        });
        // Fixed width of 80 pixels.
        rightArea.add(gridSlider, "w 80!");

        JButton reloadButton = new JButton(
            SwingResources.getIcon(
                IconName.RELOAD.onHoverStart(),
                Size.REGULAR,
                ThemeConstants.LIGHT_GRAY
            )
        );

        // The BrowseView is looked up again on each click.
        reloadButton.addActionListener(actionEvent -> injector.getPanel(BrowseView.class).reload());

        rightArea.add(reloadButton);
        // Hidden in DETAIL view mode; ButtonVisibilityBinder updates it when the browse view's
        // state changes.
        reloadButton.setVisible(browseView.getViewMode() != ViewMode.DETAIL);
        StyleClasses.addStyleClasses(reloadButton, StyleClass.NAKED);
        browseView.addStateListener(new ButtonVisibilityBinder(this, reloadButton));

        frame.add(statusBar, BorderLayout.PAGE_END);
    }

    /**
     * Restores the stored divider position.
     */
    @Override
    public void show() {
        DataStore storage = preferences.getDataStore();
        int dividerPosition = storage.getInt(DIVIDER_LOCATION_KEY);
        // Values of 50 or less fall back to 250, which covers a 0 saved while the sidebar was
        // hidden; 300 is used as is.
        splitPane.setDividerLocation(dividerPosition > 50 ? dividerPosition : 250);
    }

    @Override
    public void hide() {
        DataStore storage = preferences.getDataStore();
        log.debug("storing main panel divider location {}", splitPane.getDividerLocation());
        // Saves the current position, which is 0 if the sidebar is hidden.
        storage.putInt(DIVIDER_LOCATION_KEY, splitPane.getDividerLocation());
    }
}
