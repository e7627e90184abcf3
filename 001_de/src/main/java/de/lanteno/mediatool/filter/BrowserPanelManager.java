/*
 * Keeps one browse panel per volume provider as cards in a card layout and shows the one matching
 * the current place, or an empty placeholder card. createComponent builds the Swing tree and
 * subscribes to place, drilldown, provider, index, shutdown and dispose events, which lead into
 * handlePlaceEvent, onDrilldownChanged, hideIfUnavailable and the shutdown handler. Panels are
 * built lazily by createPanel and cached by provider. switchPanel is the only method here that
 * assigns currentPanel; it carries view settings between panels through savedState and notifies
 * browser listeners and the event bus. createComponent must run before any panel is created, since
 * panels are added to its cardPanel and share its thumbnail loader.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.ProviderChangeListener;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.mediatool.browse.ThumbnailLoader;
import de.lanteno.debug.DebugMode;
import de.lanteno.events.DisposeEvent;
import de.lanteno.support.events.EventBus;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.ActionMap2;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.ProviderShutdownEvent;
import de.lanteno.media.components.index.VolumeProviderNotification;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.PlayerLauncher;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.SelectionAnalyzer;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.actions.ClearCacheAction;
import de.lanteno.mediatool.actions.ImplementedActionBinding;
import de.lanteno.mediatool.actions.PlayAllAction;
import de.lanteno.mediatool.actions.RenameAction;
import de.lanteno.mediatool.actions.VideoActionBinding;
import de.lanteno.mediatool.actions.pastemetadata.PasteMetadataAction;
import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.mediatool.browser.actions.AssignPresetAction;
import de.lanteno.mediatool.browser.actions.CacheDirAction;
import de.lanteno.mediatool.browser.actions.CheckExtractionSpeedAction;
import de.lanteno.mediatool.browser.actions.CorrectTimestampAction;
import de.lanteno.mediatool.browser.actions.EditMultipleAction;
import de.lanteno.mediatool.browser.actions.LutAction;
import de.lanteno.mediatool.browse.FoldersRemovedListener;
import de.lanteno.mediatool.browse.NavigatorSelectionListener;
import de.lanteno.mediatool.browser.actions.ShowDebugInfoAction;
import de.lanteno.mediatool.browser.actions.ShowInFinderAction;
import de.lanteno.mediatool.browser.actions.ShowMetadataFileAction;
import de.lanteno.mediatool.browser.actions.UntagAction;
import de.lanteno.mediatool.browser.actions.WriteSidecarAction;
import de.lanteno.mediatool.filter.selection.SelectionModel;
import de.lanteno.mediatool.delete.DeleteAction;
import de.lanteno.mediatool.events.EventFactory;
import de.lanteno.mediatool.events.ItemSelectionEvent;
import de.lanteno.mediatool.batch.BatchTransformAction;
import de.lanteno.mediatool.importmetadata.ImportFormat;
import de.lanteno.mediatool.importmetadata.ImportMetadataAction;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.preanalysis.CreateReportAction;
import de.lanteno.mediatool.preanalysis.PreanalyzeAction;
import de.lanteno.mediatool.tagedit.RemoveTagAction;
import de.lanteno.mediatool.tagedit.SampleInfoAction;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.mediatool.services.PathResolver;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.ui.place.Place;
import de.lanteno.ui.place.PlaceChangeEvent;
import de.lanteno.ui.place.PlaceService;
import de.lanteno.process.Platform;
import de.lanteno.swing.ContextPopupMenu;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.SwingResources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Injected singleton; most public methods act on currentPanel and return early, return null or -1,
 * or return an empty selection while no provider panel is shown.
 */
@Singleton
public class BrowserPanelManager implements BrowserView {

    /**
     * Card name of emptyPanel, which is shown whenever currentPanel is null; provider panels use
     * their provider id as card name.
     */
    private static final String emptyPanelKey = "EMPTY";
    public Logger logger = LoggerFactory.getLogger(BrowserView.class);
    @Inject
    de.lanteno.swing2.SwingApplication application;
    @Inject
    private AppStore features;
    /**
     * Preset manager passed to the transcoding and export menu builders in buildContextMenu.
     */
    @Inject
    private PresetManager contentHelper;
    @Inject
    private EventBus eventBus;
    /**
     * Metadata store passed to every BrowsePanel and to each LutAction.
     */
    @Inject
    DescriptiveMetadataStore lutCache;
    @Inject
    private PlayerLauncher appContext;
    @Inject
    private CustomConfigLoader preferencesProvider;
    @Inject
    private PlaybackSettingsStore mediaInfo;
    /**
     * Index control used by showPanel to look up volumes by provider id; it is also passed to
     * panels, the renamer and several actions.
     */
    @Inject
    de.lanteno.media.components.index.IndexControl providers;
    /**
     * Shared selection holder; SelectionSyncListener writes the current panel's selection into it
     * after each panel switch.
     */
    @Inject
    SelectionModel selectionHolder;
    /**
     * Metadata cache behind the shared thumbnail loader and each BrowseModel; createPanel also
     * uses it to detect media containers on device roots.
     */
    @Inject
    de.lanteno.media.components.metadata.MediaMetadataCache containerFinder;
    @Inject
    private PlaceService placeSource;
    @Inject
    private de.lanteno.mediatool.services.EditingAppProvider editingAppProvider;
    @Inject
    private LutMenuFactory menuBuilder;
    @Inject
    private LutManager lutLookup;
    @Inject
    private PathResolver pathResolver;
    private JPanel emptyPanel = new JPanel();
    /**
     * One panel per provider, created on demand by createPanel and removed on provider shutdown;
     * each panel is also a card in cardPanel under its provider id.
     */
    private Map<de.lanteno.media.components.index.VolumeProvider, BrowsePanel> panelsByProvider = new HashMap<>();
    /**
     * Panel whose card is shown, or null while the empty card is shown; SelectionSyncListener
     * reads it directly.
     */
    BrowsePanel currentPanel;
    /**
     * Created once in createComponent and shared by every panel built afterwards.
     */
    private ThumbnailLoader pathState;
    private JPanel cardPanel;
    /**
     * Copy-on-write, so a listener can be added while a notification loop is iterating without a
     * ConcurrentModificationException.
     */
    private List<BrowserListener> listeners = new CopyOnWriteArrayList<BrowserListener>();
    private JPanel rootPanel;
    /**
     * View settings captured from a panel being switched away from; they survive later switches,
     * including switches to the empty card, until the next capture replaces them.
     */
    private ViewSettings savedState;
    // state handling configuration
    private boolean restoreViewMode = true;
    /**
     * Adjustments are copied into every newly shown panel; the other three sections follow
     * keepStateOutsideWorkspace.
     */
    private boolean restoreAdjustments = true;
    private boolean restoreSorting = true;
    private boolean restoreQuickFilters = true;
    /**
     * When true, view mode, sorting and quick filters are captured only from workspace panels and
     * applied only to workspace panels; when false, they move between all panels.
     */
    private boolean keepStateOutsideWorkspace = true;

    /**
     * Must run before createPanel, which adds cards to cardPanel and passes pathState and
     * rootPanel's window to new panels.
     */
    @Override
    public JComponent createComponent(final Component parent) {
        pathState = new ThumbnailLoader(containerFinder);
        rootPanel = new JPanel(new BorderLayout(0, 0));
        cardPanel = new JPanel(new CardLayout());
        cardPanel.setBorder(BorderFactory.createEmptyBorder());
        cardPanel.add(emptyPanel, emptyPanelKey);
        // Each listener below holds this manager and calls back into it: place changes, item
        // drilldown, provider notifications and index events.
        eventBus.register(new NavigatorSelectionListener(this),
            PlaceChangeEvent.class);
        eventBus.register(new ItemSelectionHandler(this),
            ItemSelectionEvent.class);
        eventBus.register(new ProviderChangeListener(this),
            VolumeProviderNotification.class);
        eventBus.register(new FoldersRemovedListener(this),
            IndexEvent.class);
        // On provider shutdown, the handler drops the provider's cached panel, saves or clears its
        // settings, leaves it if it is current, then removes it from the card panel and disposes
        // it.
        eventBus.register((final ProviderShutdownEvent shutdownEvent) -> {
            // The work changes Swing components and the unsynchronized panel map, so it runs on
            // the event dispatch thread, and callers on other threads wait for it.
            final Runnable runnable = () -> {
                final de.lanteno.media.components.index.VolumeProvider provider = shutdownEvent.getProvider();
                final BrowsePanel panel = panelsByProvider.remove(provider);
                if (panel != null) {
                    final de.lanteno.datastore.DataStore settings = preferencesProvider
                        .getSettings();
                    // settings of removable devices are only kept when the panel is restored on reconnect
                    if (provider.getGroup().equals(de.lanteno.media.components.index.VolumeKind.WORKSPACE)
                        || (provider.getGroup().equals(de.lanteno.media.components.index.VolumeKind.REMOVABLE_DEVICES)
                        && !settings
                        .getBoolean(
                            "browser.restorePanelOnDeviceReconnect"))) {
                        // Example: a removable device with browser.restorePanelOnDeviceReconnect
                        // false lands here; when the setting is true, the panel saves its state so
                        // restoreState in createPanel finds it on reconnect.
                        panel.clearState(settings);
                    } else {
                        panel.saveState(settings);
                    }
                    // Switching to the empty card first lets switchPanel capture this panel's view
                    // settings and deactivate it while it is still a card.
                    if (panel == currentPanel) {
                        selectAll();
                    }
                    logger.debug("removing browse panel {}", panel);
                    cardPanel.remove(panel);
                    panel.dispose();
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(runnable);
                } catch (final InterruptedException e1) {
                    // The interrupt flag is restored and the handler returns without waiting for
                    // the runnable to finish.
                    Thread.currentThread().interrupt();
                } catch (final InvocationTargetException e1) {
                    // Exceptions thrown inside the runnable arrive wrapped here and are logged
                    // with the provider.
                    logger
                        .error("Error disposing panel for " + shutdownEvent.getProvider(),
                            e1);
                }
            }
        }, ProviderShutdownEvent.class);
        // When the application is disposed, uninstall saves every cached panel's state.
        eventBus.register((DisposeEvent t) -> uninstall(),
            DisposeEvent.class);
        // currentPanel is still null here, so switchPanel returns at its equality check; the empty
        // card shows because it was the first card added to the card layout.
        selectAll();
        rootPanel.add(cardPanel, BorderLayout.CENTER);
        // Added after the initial switch, so it first fires on the next real panel change.
        addBrowserListener(new SelectionSyncListener(this));
        return rootPanel;
    }

    /**
     * Falls back to the empty card only when the current panel belongs to this provider and that
     * provider reports itself unavailable; changes to other providers are ignored.
     */
    public void hideIfUnavailable(
        final de.lanteno.media.components.index.VolumeProvider provider) {
        final BrowsePanel panel = getPanel();
        if (panel != null) {
            if (provider.equals(panel.getVolumeProvider())) {
                if (!panel.getVolumeProvider().isAvailable()) {
                    logger.debug(
                        "Showing default panel, because provider {} is no longer available",
                        provider.getName());
                    selectAll();
                }
            }
        }
    }

    /**
     * Replays the current place, which re-applies the folder filter and the place to the cached
     * panel instead of building a new one.
     */
    @Override
    public void refresh() {
        handlePlaceEvent(placeSource.getCurrentPlace());
    }

    /**
     * A provider panel is shown only for an ActivityRequest whose path resolves to a node with a
     * provider whose root volume is available. Every other case switches to the empty card: other
     * place types, an unresolved path, a node without a provider, or an unavailable volume.
     */
    public void handlePlaceEvent(final Place place) {
        if (place instanceof ActivityRequest) {
            final ActivityRequest req = (ActivityRequest) place;
            final CardLayout cl = (CardLayout) cardPanel.getLayout();
            final de.lanteno.mediatool.navigator.ViewNode navNode = pathResolver.resolveFolder(req.getPath());
            logger.debug("Handling place with view volume path {}", navNode);
            if (navNode != null) {
                final de.lanteno.media.components.index.VolumeProvider provider = navNode.getProvider();
                if (provider == null) {
                    selectAll();
                } else {
                    // Availability is checked on a view volume built from the provider's root
                    // entry, before any panel is created for it.
                    var ivol = new de.lanteno.mediatool.navigator.ViewVolume(
                        provider, provider.getRootEntry());
                    if (!ivol.isAvailable()) {
                        selectAll();
                    } else {
                        // Order matters: showPanel sets currentPanel, which updateFilterState and
                        // onPlaceChanged then rely on.
                        showPanel(provider);
                        logger.debug("Current browse panel now {}", currentPanel);
                        updateFilterState(navNode, provider);
                        cl.show(cardPanel, provider.getId());
                        currentPanel.onPlaceChanged(place);
                    }
                }
            } else {
                selectAll();
            }
        } else {
            selectAll();
        }
    }

    /**
     * Updates the folder filter only when the event's provider is the one being shown; events that
     * arrive while the empty card is shown are ignored.
     */
    void onDrilldownChanged(final ItemSelectionEvent event) {
        if (currentPanel == null) {
            return;
        }
        final de.lanteno.media.components.index.VolumeProvider provider = event.getSelection().getProvider();
        if (currentPanel.getVolumeProvider().equals(provider)) {
            logger.debug("Handling drilldown status change for view volume path {}",
                event.getSelection());
            updateFilterState(event.getSelection(), provider);
        }
    }

    /**
     * Keeps the current panel's path predicate in step with navNode: its folder must equal the
     * node's path, and its recursion must equal whether the navigator allows dropping there. The
     * found PathFilter is dereferenced, so the panel's filter must already contain one. Example: a
     * filter on /clips, non-recursive, with node /clips/day1 and canDrop true; the folder differs,
     * so it is replaced by a recursive filter on /clips/day1.
     */
    private void updateFilterState(final de.lanteno.mediatool.navigator.ViewNode navNode,
                                   final de.lanteno.media.components.index.VolumeProvider provider) {
        final MediaFilter modelFilter = MediaFilter.forModel(currentPanel);
        final de.lanteno.content.FsPath livePath = navNode.getPath();
        final PathFilter liveFilter = modelFilter.findPredicate(PathFilter.class);
        final boolean canDrop = application.getInstance(Navigator.class)
            .canDrop(provider, livePath);
        if (!liveFilter.getFolder().equals(livePath)
            || liveFilter.isRecursive() != canDrop) {
            // Removing before adding leaves a single PathFilter for findPredicate to find on the
            // next call.
            modelFilter.removePredicate(liveFilter);
            modelFilter.addPredicate(
                MediaFilter.newSourceFilter(livePath, canDrop));
        }
        // The refresh runs even when the predicate was left unchanged.
        final Stopwatch stopwatch = Stopwatch.createStarted();
        modelFilter.refresh();
        logger.debug("Updating filter took {}", stopwatch);
    }

    /**
     * Saves every cached panel, current or not; the panels stay cached and are not disposed.
     */
    @Override
    public void uninstall() {
        final de.lanteno.datastore.DataStore settings = preferencesProvider.getSettings();
        for (final BrowsePanel panel : panelsByProvider.values()) {
            panel.saveState(settings);
        }
    }

    /**
     * Reloads only the current panel's stored settings; nothing happens while the empty card is
     * shown.
     */
    @Override
    public void restoreState() {
        final BrowsePanel panel = getPanel();
        if (panel != null) {
            panel.restoreState(preferencesProvider.getSettings());
        }
    }

    /**
     * Makes no panel current, which shows the empty card; the rest of this class uses it as the
     * fallback when no provider panel can be shown.
     */
    @Override
    public void selectAll() {
        switchPanel((BrowsePanel) null);
    }

    /**
     * Moves focus to the current panel's view, if there is one.
     */
    @Override
    public void selectNone() {
        final BrowsePanel panel = getPanel();
        if (panel != null) {
            panel.focusView();
        }
    }

    /**
     * Shows the current panel's descriptive metadata; does nothing without a current panel.
     */
    @Override
    public void goUp() {
        final BrowsePanel panel = getPanel();
        if (panel != null) {
            panel.showDescriptiveMetadata();
        }
    }

    /**
     * Shows the current panel's subclips; does nothing without a current panel.
     */
    @Override
    public void goBack() {
        final BrowsePanel panel = getPanel();
        if (panel != null) {
            panel.showSubclips();
        }
    }

    /**
     * Shows the current panel's player tab; does nothing without a current panel.
     */
    @Override
    public void goForward() {
        final BrowsePanel panel = getPanel();
        if (panel != null) {
            panel.showPlayerTab();
        }
    }

    /**
     * Same as refresh: renders whatever place is current when the view is installed.
     */
    @Override
    public void install() {
        handlePlaceEvent(placeSource.getCurrentPlace());
    }

    /**
     * Returns the cached panel for a provider, or builds, configures and registers a new one. A
     * new panel first restores its stored settings. At the root of an external, ejectable mount
     * that holds media containers, its sorting is then set to newest first. The panel is added to
     * cardPanel and the map only after construction, and the model is refreshed last.
     */
    @Override
    public BrowsePanel createPanel(final de.lanteno.media.components.index.VolumeProvider provider) {
        final BrowsePanel existing = panelsByProvider.get(provider);
        if (existing != null) {
            return existing;
        }
        // Used only to time the construction steps for debug logging.
        final Stopwatch stopwatch = Stopwatch.createStarted();
        // The renamer and the model use rootPanel and its window as dialog parents, so
        // createComponent must already have run.
        final ItemRenamer renamer = new ItemRenamer(application, providers, rootPanel);
        final BrowseModel model = new BrowseModel(provider,
            eventBus, containerFinder,
            renamer, SwingUtilities.getWindowAncestor(rootPanel));
        logger.debug("Post model construction {}", stopwatch);
        final BrowsePanel panel = new BrowsePanel(model, ViewMode.GRID, pathState, application,
            preferencesProvider, features, eventBus, lutCache, selectionHolder,
            providers, containerFinder, placeSource, mediaInfo);
        // View mode changes of panels that are not current are not reported to browser listeners.
        panel.addViewModeListener((ViewModeListener) (oldViewMode, newViewMode) -> {
            if (panel == currentPanel) {
                notifyViewModeChanged(oldViewMode, newViewMode);
            }
        });
        logger.debug("Post panel construction {}", stopwatch);
        configurePanel(panel);
        // Runs after configurePanel; the device defaults below run after it and override the
        // restored sorting.
        panel.restoreState(preferencesProvider.getSettings());
        if (provider.getGroup().equals(de.lanteno.media.components.index.VolumeKind.REMOVABLE_DEVICES)) {
            try {
                final de.lanteno.content.Folder root = provider.getVolume().getRoot();
                final de.lanteno.media.components.index.MountPath mountPath = root.adaptTo(
                    de.lanteno.media.components.index.MountPath.class);
                // Internal disks and non-root mount paths keep their restored sorting.
                if (!mountPath.getMountPoint().isInternal()
                    && mountPath.getMountPoint().isEjectable()
                    && mountPath.isRoot()) {
                    try {
                        final Set containers = containerFinder
                            .detectMediaContainers(root, false, true);
                        // Date-modified descending is applied only to the sorting section, and
                        // only when media containers were found.
                        if (!containers.isEmpty()) {
                            logger
                                .debug(
                                    "Setting browse panel defaults for media device {} ({})",
                                    provider.getName(), containers);
                            final ViewSettings defaults = new ViewSettings();
                            defaults.setSortKey(ViewItem.dateModifiedOrder.getName());
                            defaults.setSortOrder(SortOrder.DESCENDING);
                            panel.applyViewSettings(defaults, ToolbarSection.SORTING);
                        }
                    } catch (final Exception e1) {
                        logger.error(
                            "Error retrieving folder media containers for root of {}",
                            provider, e1);
                    }
                }
            } catch (final Exception e) {
                logger.error("Error getting system id metadata for root of "
                    + provider, e);
            }
        }
        logger.debug("Building panel for {} took {}", provider.getName(), stopwatch);
        // The card name is the provider id, matching the cl.show calls in handlePlaceEvent and
        // switchPanel.
        cardPanel.add(panel, provider.getId());
        panelsByProvider.put(provider, panel);
        model.refresh();
        return panel;
    }

    /**
     * Attaches a context menu that is rebuilt on every popup, plus the double-click handler.
     */
    private void configurePanel(final BrowsePanel panel) {
        panel.setComponentPopupMenu(new ContextPopupMenu(panel, (menu, popupPoint) -> {
            // The mode checked is the current panel's; in DETAIL mode the menu is not rebuilt and
            // the selection is left alone.
            if (getViewMode() != ViewMode.DETAIL) {
                final int viewIndex = panel.viewIndexAt(popupPoint);
                final ListSelectionModel s = panel.getSelectionModel();
                logger.trace("Popup click on {}, selection model {}", panel, s);
                if (s != null) {
                    // Right-clicking an unselected item makes it the only selection, so the menu
                    // acts on the clicked item; right-clicking inside the selection keeps it.
                    if (!s.isSelectedIndex(viewIndex)) {
                        logger
                            .debug("Setting selection to model index {}", viewIndex);
                        s.setSelectionInterval(viewIndex, viewIndex);
                    }
                }
                // Clearing first stops entries from earlier popups from piling up.
                menu.removeAll();
                buildContextMenu(menu);
            }
        }));
        panel.addMouseListener(
            new PanelDoubleClickListener(this));
    }

    /**
     * Fills the menu from the current selection; an empty selection adds nothing. Actions receive
     * this manager, the selection captured at build time, or postAct, which reads the selection
     * when asked. Any exception opens an error dialog, and entries added before it remain. The
     * menu is returned either way.
     */
    private JPopupMenu buildContextMenu(final JPopupMenu menu) {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        final Window parentWindow = SwingUtilities.getWindowAncestor(rootPanel);
        try {
            final var selection = selection();
            logger.debug("Building context menu for selection {}", selection);
            if (!selection.isEmpty()) {
                final var selectionToUse = ViewUtils
                    .toSelection(selection);
                final var postAct = ViewUtils.selectionSupplier(this);
                // The analyzer decides which groups appear: time-based items add playback and
                // conversion, a single item adds per-item entries, and an image-only selection
                // adds batch transform.
                final SelectionAnalyzer info = new SelectionAnalyzer(selection);
                menu.add(application.getActionInstance(ImplementedActionBinding.class,
                    selectionToUse));
                if (info.isTimeBasedSelection()) {
                    menu.add(new LocalizedMenuItem("PlaybackPlayPause",
                        application.getActionInstance(PlayAllAction.class)));
                    if (info.isSingleSelection()) {
                        menu.add(application.getActionInstance(VideoActionBinding.class,
                            selectionToUse.first()));
                    }
                }
                // A single item gets its own open-with menu; several items share open-with actions
                // for the whole selection.
                if (info.isSingleSelection()) {
                    menu.add(ActionMenus.buildMenuFromMap(ActionMenus.openWithMenu(
                        editingAppProvider, selectionToUse.first())));
                } else {
                    menu.add(ActionMenus.buildMenuFromMap(ActionMenus.openWithActions(editingAppProvider, selectionToUse)));
                }
                menu.add(new LocalizedMenuItem("ItemShowInFileManager",
                    application.getActionInstance(ShowInFinderAction.class, postAct)));
                menu.addSeparator();
                menu.add(ActionMenus.buildMenuFromMap(
                    ActionMenus.ratingActions(this, application)));
                menu.add(new LocalizedMenuItem("MetadataTags",
                    application.getActionInstance(UntagAction.class, this)));
                menu.add(new LocalizedMenuItem("MetadataMultiEdit",
                    application.getActionInstance(EditMultipleAction.class, this)));
                // Entries tied to a feature are added only when that feature is enabled.
                if (features.isEnabled(AddonFeature.METADATA_SETS)) {
                    menu.add(new LocalizedMenuItem("AssignMetadataPreset",
                        application.getActionInstance(AssignPresetAction.class, this)));
                }
                if (ImportFormat.hasFormatFor(features)) {
                    menu.add(new LocalizedMenuItem("ImportMetadata",
                        application.getActionInstance(ImportMetadataAction.class,
                            Resources.formatText("Actions.Ellipsify",
                                Resources.formatText("Actions.Import.Metadata")),
                            providers, postAct)));
                }
                menu.add(new LocalizedMenuItem("PasteMetadata",
                    application.getActionInstance(PasteMetadataAction.class, this,
                        Resources.formatText("Actions.Ellipsify",
                            Resources.getText("Actions.PasteMetadata")),
                        selectionHolder)));
                menu.addSeparator();
                // Both LUT menus act on the selection captured when the menu was built; each
                // action gets its matching LUT item through findLutOption, or null when there is
                // none.
                menu.add(
                    (JMenuItem) menuBuilder.createSelectJMenu(LutCategory.CAMERA_LUTS,
                        this::findLutOption,
                        (category, lut) -> new LutAction(
                            () -> selection, application, providers,
                            lutCache, category, lut,
                            findLutOption(category, lut).orElse(null)))
                        .first);
                menu.add(
                    (JMenuItem) menuBuilder.createSelectJMenu(LutCategory.CREATIVE_LUTS,
                        this::findLutOption,
                        (category, lut) -> new LutAction(
                            () -> selection, application, providers,
                            lutCache, category, lut,
                            findLutOption(category, lut).orElse(null)))
                        .first);
                menu.addSeparator();
                menu.add(new LocalizedMenuItem("CreateReport",
                    application.getActionInstance(CreateReportAction.class, this)));
                menu.add(new LocalizedMenuItem("PreAnalyze",
                    application.getActionInstance(PreanalyzeAction.class, this)));
                menu.add(new LocalizedMenuItem("Refresh", new de.lanteno.mediatool.filter.ClearCacheAction(this,
                    Resources.getText("Browser.Actions.Refresh"), selection)));
                menu.addSeparator();
                menu.add(new LocalizedMenuItem("ItemRename",
                    application.getActionInstance(RenameAction.class, this,
                        getPanel())));
                menu.add(new LocalizedMenuItem("Copy", new CopyAction(this,
                    SwingResources.getText("Actions.Copy.Mnemonic"), selection)));
                // Which DeleteAction class is used depends on Platform.isSupported(); both receive
                // this manager.
                if (Platform.isSupported()) {
                    menu.add(new LocalizedMenuItem("Delete",
                        application.getActionInstance(DeleteAction.class, this)));
                } else {
                    menu.add(new LocalizedMenuItem("Delete",
                        application.getActionInstance(
                            de.lanteno.mediatool.actions.DeleteAction.class,
                            this)));
                }
                menu.addSeparator();
                menu.add(new LocalizedMenuItem("CorrectRecordingTime",
                    application.getActionInstance(CorrectTimestampAction.class,
                        ViewUtils.selectionSupplier(this))));
                // Records whether a separator was already added, so an image-only selection does
                // not get a second one.
                boolean playbackSectionAdded = false;
                if (info.isTimeBasedSelection()) {
                    menu.addSeparator();
                    playbackSectionAdded = true;
                    // The preset filter requires video support when the selection has video items
                    // and audio support when it has audio items. Example: a mixed selection
                    // accepts only presets listing both VIDEO and AUDIO, while an audio-only
                    // selection accepts any preset listing AUDIO.
                    final ActionMap2 transcodingMap = TranscodingMenuBuilder
                        .buildMenuWithMode(application, contentHelper,
                            parentWindow,
                            () -> new de.lanteno.swing2.DefaultSelection<>(Lists
                                .newArrayList(
                                    Iterables.transform(postAct.selection(),
                                        item -> SourceItem
                                            .of(item)))),
                            candidate -> (!info.hasVideoItems()
                                || candidate.getMediaTypes()
                                .contains(de.lanteno.content.MediaType.VIDEO))
                                && (!info.hasAudioItems() || candidate.getMediaTypes()
                                .contains(
                                    de.lanteno.content.MediaType.AUDIO)),
                            null, "ConvertItem", null,
                            de.lanteno.mediatool.browser.actions.OutputMode.CONVERT);
                    transcodingMap.putValue(Action.NAME,
                        Resources.getText("Browser.Actions.Convert"));
                    menu.add(ActionMenus.buildMenuFromMap(transcodingMap));
                    // Combining is offered only for two or more items; it uses the same preset
                    // filter in CONCAT mode.
                    if (selection.size() > 1) {
                        final ActionMap2 concatMap = TranscodingMenuBuilder
                            .buildMenuWithMode(application, contentHelper,
                                parentWindow,
                                () -> new de.lanteno.swing2.DefaultSelection<>(Lists
                                    .newArrayList(
                                        Iterables.transform(postAct.selection(),
                                            item -> SourceItem .of(item)))),
                                candidate -> (!info.hasVideoItems()
                                    || candidate.getMediaTypes()
                                    .contains(
                                        de.lanteno.content.MediaType.VIDEO))
                                    && (!info.hasAudioItems() || candidate.getMediaTypes()
                                    .contains(
                                        de.lanteno.content.MediaType.AUDIO)),
                                null, "ConcatItems", null,
                                de.lanteno.mediatool.browser.actions.OutputMode.CONCAT);
                        concatMap.putValue(Action.NAME,
                            Resources.getText("Browser.Actions.Combine"));
                        menu.add(ActionMenus.buildMenuFromMap(concatMap));
                    }
                }
                if (info.isImageOnlySelection()) {
                    if (!playbackSectionAdded) {
                        menu.addSeparator();
                    }
                    menu.add(new LocalizedMenuItem("BatchImageTransform",
                        application.getActionInstance(BatchTransformAction.class,
                            postAct)));
                }
                // The export, send-to and deliver submenus are added only when they hold at least
                // one action; deliver also needs at least one protocol feature enabled.
                final ActionMap2 exportMap = ActionMenus.exportActions(editingAppProvider,
                    features, contentHelper, application, this);
                if (exportMap.size() > 0) {
                    menu.add(ActionMenus.buildMenuFromMap(exportMap));
                }
                final ActionMap2 portalMap = ActionMenus.sendToActions(editingAppProvider,
                    features, application, this);
                if (portalMap.size() > 0) {
                    menu.add(ActionMenus.buildMenuFromMap(portalMap));
                }
                if (features.isAnyFeatureEnabled(de.lanteno.media.components.endpoint.ProtocolType.values())) {
                    final ActionMap2 openWithMap = ActionMenus.deliverToActions(
                        application, this);
                    if (openWithMap.size() > 0) {
                        menu.add(ActionMenus.buildMenuFromMap(openWithMap));
                    }
                }
                // Peer mode adds the sample database submenu.
                if (MediaTool.getPeer()) {
                    menu.addSeparator();
                    final JMenu sampleMenu = new JMenu(
                        Resources.getText("Browser.Actions.SampleDbContextMenu"));
                    sampleMenu.add(application.getActionInstance(SampleInfoAction.class, postAct, parentWindow));
                    sampleMenu.add(application.getActionInstance(RemoveTagAction.class, postAct, parentWindow));
                    menu.add(sampleMenu);
                }
                // Peer or debug mode adds single-item diagnostics; peer mode alone adds cache and
                // sidecar maintenance, with a separator only when the diagnostics did not add one.
                if (MediaTool.getPeer() || DebugMode.isDebugEnabled()) {
                    boolean metadataSectionAdded = false;
                    if (info.isSingleSelection()) {
                        menu.addSeparator();
                        metadataSectionAdded = true;
                        menu.add(application.getActionInstance(CacheDirAction.class, postAct));
                        menu.add(application.getActionInstance(ShowMetadataFileAction.class, postAct));
                        menu.add(application.getActionInstance(ShowDebugInfoAction.class, this));
                    }
                    if (MediaTool.getPeer()) {
                        if (!metadataSectionAdded) {
                            menu.addSeparator();
                        }
                        menu.add(new ClearDescriptiveMetaDataAction(this,
                            Resources.getText("Browser.Actions.ClearDescriptiveMetaData"),
                            parentWindow, selection));
                        menu.add(application.getActionInstance(
                            ClearCacheAction.class, this));
                        menu.add(application.getActionInstance(CheckExtractionSpeedAction.class, postAct));
                        menu.add(application.getActionInstance(WriteSidecarAction.class, postAct));
                    }
                }
            }
        } catch (final Exception ex) {
            ErrorDialogs.showError(application, parentWindow, ex);
        }
        logger.debug(MarkerFactory.getMarker("performance"),
            "Built context menu in {}",
            stopwatch);
        return menu;
    }

    /**
     * A null option or one marked as none yields empty; any other option is looked up by its id
     * within the given category.
     */
    private Optional<de.lanteno.media.components.lut.LutItem> findLutOption(
        final de.lanteno.media.components.lut.LutCategory type,
        final de.lanteno.media.components.lut.LutOption capturedLutId) {
        if (capturedLutId == null) {
            return Optional.empty();
        }
        if (capturedLutId.isNone()) {
            return Optional.empty();
        }
        return lutLookup.findLutByName(type, capturedLutId.getId());
    }

    /**
     * Clears the current panel's list selection; does nothing without a current panel.
     */
    @Override
    public void clearSelection() {
        if (currentPanel == null) {
            return;
        }
        currentPanel.getSelectionModel().clearSelection();
    }

    /**
     * Ignores a null mode and does nothing while the empty card is shown.
     */
    @Override
    public void setViewMode(final ViewMode mode) {
        if (mode == null || currentPanel == null) {
            return;
        }
        currentPanel.setViewMode(mode);
    }

    /**
     * Returns null without a current panel, which the popup check in configurePanel treats as not
     * DETAIL.
     */
    @Override
    public ViewMode getViewMode() {
        if (currentPanel == null) {
            return null;
        }
        return currentPanel.getViewMode();
    }

    @Override
    public BrowsePanel getPanel() {
        return currentPanel;
    }

    /**
     * The int is passed to the panel as its thumbnail size. Listeners get onThumbnailSizeChanged
     * only when the size actually changes.
     */
    @Override
    public void setThumbnailSize(final int size) {
        if (currentPanel == null) {
            return;
        }
        // The old width is read before the change so listeners receive both the old and the
        // requested size.
        final int oldSize = currentPanel.getThumbnailWidth();
        currentPanel.setThumbnailSize(size);
        notifyThumbnailSizeChanged(oldSize, size);
    }

    /**
     * Returns -1 as the marker for no current panel.
     */
    @Override
    public int getThumbnailSize() {
        if (currentPanel == null) {
            return -1;
        }
        return currentPanel.getThumbnailWidth();
    }

    @Override
    public void addBrowserListener(final BrowserListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns a new empty selection rather than null, so callers such as buildContextMenu can call
     * isEmpty directly.
     */
    @Override
    public de.lanteno.swing2.Sequence<ViewItem> selection() {
        if (currentPanel == null) {
            return new de.lanteno.swing2.DefaultSelection<>();
        }
        return currentPanel.selection();
    }

    /**
     * A provider the index does not know by id fails with Guava's IllegalArgumentException;
     * otherwise the cached or newly built panel is switched in.
     */
    private void showPanel(final de.lanteno.media.components.index.VolumeProvider provider) {
        logger.debug("Showing panel for {}", provider);
        Preconditions.checkArgument(
            providers.getVolumeByName(provider.getId()) != null,
            "Trying to show panel for unknown provider {}", provider);
        switchPanel(createPanel(provider));
    }

    /**
     * Captures view settings from the outgoing panel and deactivates it, then applies the carried
     * settings to the incoming one and shows its card. Finally it notifies browser listeners,
     * reports any view mode change and posts a filter event.
     */
    private void switchPanel(final BrowsePanel panel) {
        logger.debug("Changing current browse panel from {} to {}",
            this.currentPanel, panel);
        if (this.currentPanel == panel) {
            // nothing to do
            return;
        }
        final Stopwatch stopwatch = Stopwatch.createStarted();
        if (this.currentPanel != null) {
            // remember the old panel's settings so they can be carried over to the new one
            if (!keepStateOutsideWorkspace
                || this.currentPanel.getVolumeProvider().getGroup() == de.lanteno.media.components.index.VolumeKind.WORKSPACE) {
                savedState = this.currentPanel.captureViewSettings();
            }
            this.currentPanel.setActive(false);
        }
        // Read before currentPanel is replaced; null when leaving the empty card.
        final ViewMode oldSelection = this.currentPanel == null ? null : this.currentPanel
            .getViewMode();
        this.currentPanel = panel;
        final CardLayout cl = (CardLayout) cardPanel.getLayout();
        if (this.currentPanel != null) {
            // Example with keepStateOutsideWorkspace true: going from a workspace panel to a
            // device panel copies only adjustments. Going on from there to another workspace panel
            // also copies view mode, sorting and quick filters from the same workspace capture,
            // because the device panel was never captured.
            if (savedState != null) {
                if (this.currentPanel.getVolumeProvider().getGroup() == de.lanteno.media.components.index.VolumeKind.WORKSPACE
                    || !keepStateOutsideWorkspace) {
                    // handle all configurable states
                    if (restoreViewMode) {
                        this.currentPanel
                            .applyViewSettings(savedState,
                                ToolbarSection.VIEW_MODE);
                    }
                    if (restoreSorting) {
                        this.currentPanel
                            .applyViewSettings(savedState,
                                ToolbarSection.SORTING);
                    }
                    if (restoreQuickFilters) {
                        this.currentPanel
                            .applyViewSettings(savedState,
                                ToolbarSection.QUICKFILTERS);
                    }
                }
                // adjustments are carried over regardless of the volume kind
                if (restoreAdjustments) {
                    this.currentPanel
                        .applyViewSettings(savedState,
                            ToolbarSection.ADJUSTMENTS);
                }
            }
            this.currentPanel.setActive(true);
            // The card name is the provider id under which createPanel added the panel.
            final String id = panel.getVolumeProvider().getId();
            logger.debug("Showing panel {}", id);
            cl.show(cardPanel, id);
        } else {
            logger.debug("Showing default panel");
            cl.show(cardPanel, emptyPanelKey);
        }
        // Browser listeners hear of the switch first, so the selection holder is updated before
        // the view mode notification and the event bus post.
        notifyPanelShown();
        notifyViewModeChanged(oldSelection,
            panel == null ? null : panel.getViewMode());
        publishPanelEvent();
        logger.trace("Changing panel took {}", stopwatch);
    }

    /**
     * Built from currentPanel, which is null after a switch to the empty card.
     */
    private void publishPanelEvent() {
        eventBus
            .post(EventFactory.createBrowseViewFilterEvent(
                currentPanel));
    }

    private void notifyPanelShown() {
        for (final BrowserListener l : listeners) {
            l.onChanged();
        }
    }

    /**
     * Skips listeners when the mode is unchanged, including null to null.
     */
    private void notifyViewModeChanged(final ViewMode oldViewMode,
                                       final ViewMode newViewMode) {
        if (oldViewMode == newViewMode) {
            return;
        }
        for (final BrowserListener l : listeners) {
            l.onViewModeChanged(oldViewMode, newViewMode);
        }
    }

    /**
     * Listeners are called only when the two sizes differ.
     */
    private void notifyThumbnailSizeChanged(final int oldSize,
                                        final int newSize) {
        if (oldSize == newSize) {
            return;
        }
        for (final BrowserListener l : listeners) {
            l.onThumbnailSizeChanged(oldSize, newSize);
        }
    }
}
