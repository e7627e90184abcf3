/*
 * Keeps one BrowsePanel per media provider as cards in a CardLayout and shows the card for the
 * provider picked in the navigator, or a read-only empty text area when nothing applies. Panels
 * are built lazily by browseFolder, cached in the panels map by provider, and saved or cleared,
 * then disposed when a ProviderRemovedEvent arrives. Within this class only switchPanel assigns
 * currentPanel: it deactivates the old panel, may carry captured toolbar state over, shows the new
 * card, then notifies state listeners and view-mode listeners and publishes a selection event.
 * wrap must run first, because it creates rootPanel, cardPanel and the thumbnail loader that the
 * other methods use. The class also builds the context menu for the current selection.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.media.av.index.MediaIndex;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.conversion.ConversionProfile;
import de.lanteno.media.components.conversion.ConversionService;
import de.lanteno.media.components.index.FolderChangeEvent;
import de.lanteno.media.components.index.MediaProvider;
import de.lanteno.media.components.index.MountPointPath;
import de.lanteno.media.components.index.ProviderChangedEvent;
import de.lanteno.media.components.index.ProviderRegistry;
import de.lanteno.media.components.index.ProviderRemovedEvent;
import de.lanteno.media.components.index.ProviderType;
import de.lanteno.media.components.storage.CacheManager;
import de.lanteno.media.components.storage.FileOperations;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.PlayerService;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.SelectionAnalysis;
import de.lanteno.mediatool.actions.DeleteItemsAction;
import de.lanteno.mediatool.actions.ListModeAction;
import de.lanteno.mediatool.actions.MenuBuilder;
import de.lanteno.mediatool.actions.OpenAction;
import de.lanteno.mediatool.actions.PlayVideoAction;
import de.lanteno.mediatool.preanalyze.CreateReportAction;
import de.lanteno.mediatool.preanalyze.PreanalyzeAction;
import de.lanteno.mediatool.browser.action.EditMultipleActionApi;
import de.lanteno.mediatool.browser.action.PerItemDirAction;
import de.lanteno.mediatool.browser.action.RevealCacheDirAction;
import de.lanteno.mediatool.browser.action.SpeedCheckActionApi;
import de.lanteno.mediatool.browser.action.ToolbarAction;
import de.lanteno.mediatool.browser.action.WriteSidecarAction;
import de.lanteno.mediatool.selection.SelectionHolder;
import de.lanteno.mediatool.events.EventFactory;
import de.lanteno.mediatool.events.NavigatorSelectionEvent;
import de.lanteno.mediatool.batchtransform.ImageTransformAction;
import de.lanteno.mediatool.dialogs.MetaDataAction;
import de.lanteno.mediatool.navigator.NavigatorNode;
import de.lanteno.mediatool.navigator.NavigatorView;
import de.lanteno.mediatool.sampledb.SampleInfoAction;
import de.lanteno.mediatool.sampledb.TagAction;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;
import de.lanteno.storage.DataStore;
import de.lanteno.swing2.ActionList;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.ListSelection;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.BackgroundRunner;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

@Singleton
public class BrowseManager implements BrowseView {

    private static final String EMPTY_PANEL = "EMPTY";
    /**
     * Package-visible so that helper classes in this package, such as the mouse listener and the
     * refresh action, log through it; it is named after the BrowseView interface, not this class.
     */
    Logger log = LoggerFactory.getLogger(BrowseView.class);
    @Inject
    SwingApplication actionFactory;
    @Inject
    private FeatureToggles featureFlags;
    @Inject
    private ConversionService mediaService;
    @Inject
    private EventBus eventBus;
    @Inject
    private FileOperations fileOperations;
    @Inject
    private PlayerService mediaToolContext;
    @Inject
    private AppStorage settingsProvider;
    @Inject
    ProviderRegistry providerRegistry;
    @Inject
    SelectionHolder selectionHolder;
    @Inject
    CacheManager cacheManager;
    private JTextArea emptyTextArea = new JTextArea();
    /**
     * One panel per provider, keyed by MediaProvider equality; browseFolder adds entries and only
     * the ProviderRemovedEvent handler removes them.
     */
    private Map<MediaProvider, BrowsePanel> panels = new HashMap<>();
    /**
     * Null means the empty card is showing; package-visible because CopyAction and
     * SelectionSyncListener read it directly.
     */
    BrowsePanel currentPanel;
    /**
     * Created once in wrap and handed to every panel built afterwards, so all panels share one
     * thumbnail loader.
     */
    private ThumbnailLoader viewSettings;
    private JPanel cardPanel;
    /**
     * Copy-on-write, so a listener may be added while a notification loop is iterating without a
     * ConcurrentModificationException.
     */
    private List<BrowseStateListener> selectionListeners = new CopyOnWriteArrayList<>();
    private JPanel rootPanel;
    /**
     * Toolbar state captured from a panel that is being left; it is only ever overwritten, never
     * cleared, so one capture can be applied to several later panels.
     */
    private BrowseState savedViewState;
    /**
     * These five flags are private and assigned nowhere else in the class, so they keep these
     * values: with persistViewState true, state is captured only from workspace panels, and view
     * mode, sorting and quick filters are restored only into workspace panels.
     */
    private boolean restoreViewMode = true;
    private boolean restoreAdjustments = true;
    private boolean restoreSorting = true;
    private boolean restoreQuickFilters = true;
    private boolean persistViewState = true;

    @Override
    public JComponent wrap(Component component) {
        // Must exist before any panel is built, because browseFolder passes it into each new
        // BrowsePanel.
        this.viewSettings = new ThumbnailLoader(cacheManager);
        this.rootPanel = new JPanel(new BorderLayout(0, 0));
        this.emptyTextArea.setEditable(false);
        this.emptyTextArea.setBorder(BorderFactory.createEmptyBorder());
        this.cardPanel = new JPanel(new CardLayout());
        this.cardPanel.setBorder(BorderFactory.createEmptyBorder());
        // Registered under EMPTY_PANEL so that switchPanel(null) can show it by name.
        this.cardPanel.add(emptyTextArea, EMPTY_PANEL);
        eventBus.subscribe(new NavigatorSelectionListener(this),
                NavigatorSelectionEvent.class);
        eventBus.subscribe(new ProviderChangeListener(this),
                ProviderChangedEvent.class);
        eventBus.subscribe(new FoldersRemovedListener(this),
                FolderChangeEvent.class);
        // Removes and disposes the panel of a provider that has gone away; the actual work runs on
        // the Swing event thread.
        eventBus.subscribe(event -> {
            Runnable runnable = () -> {
                MediaProvider provider = event.getProvider();
                BrowsePanel panel = panels.remove(provider);
                if (panel != null) {
                    DataStore store = settingsProvider.getDataStore();
                    // Workspace panels, and removable-device panels when the reconnect-restore
                    // setting is off, have their stored state cleared; every other panel saves it,
                    // and browseFolder loads that state again for removable devices when the
                    // setting is on.
                    if (provider.getType().equals(ProviderType.WORKSPACE) || (provider.getType().equals(ProviderType.REMOVABLE_DEVICES)
                            && !store.getBoolean("browser.restorePanelOnDeviceReconnect"))) {
                        panel.clearState(store);
                    } else {
                        panel.saveState(store);
                    }
                    log.debug("removing browse panel {}", panel);
                    // If the removed panel is the one on screen, the view first switches to the
                    // empty card so that currentPanel never points at a disposed panel.
                    if (panel == currentPanel) {
                        reset();
                    }
                    cardPanel.remove(panel);
                    panel.dispose();
                }
            };
            // might be called from a background thread
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                try {
                    // Blocks the calling background thread until the removal has finished or
                    // failed on the event thread.
                    SwingUtilities.invokeAndWait(runnable);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see that its thread was
                    // interrupted.
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException e) {
                    // An exception thrown inside the runnable arrives here wrapped and is logged
                    // rather than rethrown.
                    log.error("Error disposing panel for " + event.getProvider(), e);
                }
            }
        },
                ProviderRemovedEvent.class);
        // currentPanel is still null here, so switchPanel returns at its equality check; the empty
        // card is visible only because CardLayout shows the first card that was added.
        reset();
        rootPanel.add(cardPanel, BorderLayout.CENTER);
        // Makes every panel switch push the current panel's selection into the shared selection
        // holder.
        addStateListener(new SelectionSyncListener(this));
        return rootPanel;
    }

    /**
     * Falls back to the empty card when the shown panel belongs to this provider and that provider
     * reports itself unavailable; panels of other providers are left alone.
     */
    final void onProviderUnavailable(MediaProvider provider) {
        BrowsePanel panel = getBrowser();
        if (panel != null && provider.equals(panel.getFolder())
                && !panel.getFolder().isAvailable()) {
            log.debug("Showing default panel, because provider {} is no longer available", provider.getName());
            reset();
        }
    }

    /**
     * Only the first selected object counts. For a navigator node whose provider is available, the
     * provider's panel is shown, its path filter is aligned with the node, and either the last
     * viewed item is restored or the overview is shown; any other selection, or an unavailable
     * provider, shows the empty card.
     */
    void handleSelection(Selection<Object> selection, boolean restoreLast) {
        CardLayout layout = (CardLayout) cardPanel.getLayout();
        Object selected = selection.first();
        log.debug("Handling selection {}, restore last viewed {}", selected, restoreLast);
        if (selected instanceof NavigatorNode) {
            NavigatorNode node = (NavigatorNode) selected;
            MediaProvider provider = node.getProvider();
            if (provider != null && provider.isAvailable()) {
                // Despite its name, this registers or reuses the provider's panel and makes it
                // current, so currentPanel is non-null from here on.
                removeFolder(provider);
                log.debug("Current browse panel now {}", currentPanel);
                FilterSet filter = FilterSet.of(currentPanel);
                FsPath path = node.getPath();
                PathPredicate pathPredicate = filter.get(PathPredicate.class);
                boolean selectable = actionFactory.getInjector().getInstance(NavigatorView.class).isSelectable(provider, path);
                // The path filter is replaced only when the path or the selectable flag differs;
                // for example, the same path with selectable going from true to false still
                // replaces it and resets the view.
                if (!pathPredicate.getPath().equals(path) || pathPredicate.isSelectable() != selectable) {
                    filter.remove(pathPredicate);
                    filter.add(FilterSet.pathFilter(path, selectable));
                    currentPanel.resetView();
                }
                Stopwatch stopwatch = Stopwatch.createStarted();
                // The filter is applied on every selection, even when the predicate was left
                // unchanged.
                filter.apply();
                log.debug("Updating filter after selection of {} took {}", path, stopwatch);
                if (restoreLast && ViewMode.DETAIL.equals(currentPanel.getViewMode())) {
                    log.debug("Attempting to restore last viewed item for {}", provider);
                    // Captured in a final local so that the background callback restores into the
                    // panel shown now, even if currentPanel changes while the model is still
                    // loading.
                    final BrowsePanel shownPanel = currentPanel;
                    BackgroundRunner.run(() -> shownPanel.getModel().waitUntilLoaded(),
                            () -> shownPanel.restoreLastViewed(settingsProvider.getDataStore()),
                            log);
                } else {
                    currentPanel.showOverview();
                }
                // Card names are provider ids, the same names browseFolder registers and
                // switchPanel shows.
                layout.show(cardPanel, provider.getId());
            } else {
                reset();
            }
        } else {
            reset();
        }
    }

    @Override
    public void reset() {
        switchPanel(null);
    }

    @Override
    public void hide() {
        // Saves the state of every cached panel, not just the one on screen.
        DataStore store = settingsProvider.getDataStore();
        for (BrowsePanel panel : panels.values()) {
            panel.saveState(store);
        }
    }

    @Override
    public void show() {
    }

    /**
     * Returns the cached panel for the provider or builds a new one in GRID mode. A new panel
     * either loads saved state or, on a mounted media device whose root has system ids, defaults
     * to date-modified descending sorting; it is then registered as a card, cached and its model
     * refreshed.
     */
    @Override
    public BrowsePanel browseFolder(MediaProvider provider) {
        BrowsePanel existing = panels.get(provider);
        if (existing != null) {
            return existing;
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        ItemRenamer renamer = new ItemRenamer(actionFactory, providerRegistry, rootPanel);
        BrowseModel model = new BrowseModel(provider, eventBus, renamer, SwingUtilities.getWindowAncestor(rootPanel));
        log.debug("Post model construction {}", stopwatch);
        BrowsePanel panel = new BrowsePanel(model, ViewMode.GRID, viewSettings,
                actionFactory, settingsProvider, featureFlags, eventBus, fileOperations,
                selectionHolder, providerRegistry, cacheManager);
        // View-mode changes are forwarded to the state listeners only while this panel is the
        // current one, so changes on hidden panels stay silent.
        panel.addViewModeListener((oldMode, newMode) -> {
            if (panel == currentPanel) {
                notifyViewModeChanged(oldMode, newMode);
            }
        });
        log.debug("Post panel construction {}", stopwatch);
        attachListeners(panel);
        DataStore store = settingsProvider.getDataStore();
        // Saved state is loaded for workspaces always and for removable devices only when the
        // reconnect-restore setting is on; every other provider gets the media-device defaults
        // below.
        if (provider.getType().equals(ProviderType.WORKSPACE)
                || (provider.getType().equals(ProviderType.REMOVABLE_DEVICES)
                        && store.getBoolean("browser.restorePanelOnDeviceReconnect"))) {
            panel.loadState(store);
        } else {
            try {
                Folder rootFolder = provider.getRootNode().getFolder();
                MountPointPath mountPoint = rootFolder.adaptTo(MountPointPath.class);
                Set ids = MediaIndex.getSystemIds(rootFolder);
                // Defaults apply only when the mount point is a media device, it is mounted, and
                // the root folder has at least one system id.
                if (mountPoint.getMountPoint().isMediaDevice() && mountPoint.isMounted() && !ids.isEmpty()) {
                    log.debug("Setting browse panel defaults for media device {} ({})",
                            provider.getName(), ids);
                    BrowseState state = new BrowseState();
                    state.setQuery(ViewItem.dateModifiedOrder.getName());
                    state.setSortOrder(SortOrder.DESCENDING);
                    // Only the SORTING section of this state is applied, so view mode, filters and
                    // adjustments keep their defaults.
                    panel.restoreState(state, ToolbarSection.SORTING);
                }
            } catch (Exception e) {
                // Any failure while reading mount or system-id data is only logged, so the panel
                // is still built and returned without the defaults.
                log.error("Error getting system id metadata for root of " + provider, e);
            }
        }
        log.debug("Building panel for {} took {}", provider.getName(), stopwatch);
        // Registered as a card and cached before the refresh, so a later call for the same
        // provider returns this panel instead of building another.
        this.cardPanel.add(panel, provider.getId());
        this.panels.put(provider, panel);
        // Only newly built panels refresh here; the cached panel returned above is handed back
        // untouched.
        model.refresh();
        return panel;
    }

    private void attachListeners(final BrowsePanel panel) {
        // The listener handles popup menus and double-clicks for this panel.
        panel.addMouseListener(new BrowsePanelMouseListener(this, panel));
    }

    /**
     * Builds a fresh popup for the current selection on every call. An empty selection yields an
     * empty menu; any exception while building is shown in an error dialog, and the entries added
     * up to that point are still returned.
     */
    final JPopupMenu buildContextMenu() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        JPopupMenu menu = new JPopupMenu();
        Window windowAncestor = SwingUtilities.getWindowAncestor(rootPanel);
        try {
            Selection selected = selection();
            log.debug("Building context menu for selection {}", selected);
            if (!selected.isEmpty()) {
                // Actions from the factory get the wrapped items, while the local Copy, Refresh
                // and ClearMetadata actions get the raw selection.
                Selection wrapped = ItemWrappers.wrapItems(selected);
                // Wraps the manager itself rather than the items captured above.
                Selectable wrappedSelection = ItemWrappers.wrapSelection(this);
                SelectionAnalysis analysis = new SelectionAnalysis(selected);

                menu.add(actionFactory.getActionInstance(OpenAction.class, wrapped));
                menu.addSeparator();

                if (analysis.hasAudioOrVideo()) {
                    if (analysis.isSingleItem()) {
                        menu.add(actionFactory.getActionInstance(PlayVideoAction.class, wrapped.first()));
                    }
                }

                if (analysis.isSingleItem()) {
                    // With a single item, that wrapped item is cast to RegularFile for the
                    // per-item metadata actions.
                    ActionList metadataActions = MenuBuilder.itemMetadataActions((RegularFile) wrapped.first());
                    menu.add(MenuBuilder.toMenu(metadataActions));
                } else {
                    ActionList metadataActions = MenuBuilder.selectionMetadataActions(wrapped);
                    menu.add(MenuBuilder.toMenu(metadataActions));
                }

                menu.addSeparator();

                menu.add(MenuBuilder.toMenu(MenuBuilder.mediaSourceActions(wrappedSelection, actionFactory)));

                // These suppliers wrap the captured selection again each time they are called.
                menu.add(MenuBuilder.toMenu(MenuBuilder.fileActions(fileOperations,
                        () -> ItemWrappers.wrapItems(selected),
                        actionFactory, analysis)));
                menu.add(MenuBuilder.toMenu(MenuBuilder.locationActions(
                        () -> ItemWrappers.wrapItems(selected), actionFactory, analysis)));

                menu.add(actionFactory.getActionInstance(CreateReportAction.class,
                        wrappedSelection));

                if (!analysis.isSingleItem()) {
                    menu.add(actionFactory.getActionInstance(EditMultipleActionApi.class,
                            wrappedSelection));
                }

                menu.addSeparator();

                menu.add((ListModeAction) actionFactory.getActionInstance(ListModeAction.class,
                        this, getBrowser()));

                menu.add(new CopyAction(this, Resources.getString("Actions.Copy"),
                        selected));

                menu.add(actionFactory.getActionInstance(DeleteItemsAction.class, wrappedSelection));

                // Keeps the image entry from adding a second separator right after the convert
                // submenu.
                boolean convertAdded = false;

                if (analysis.hasAudioOrVideo()) {
                    menu.addSeparator();
                    convertAdded = true;
                    ActionList convertAction = TranscodingMenuBuilder.createConvertActions(
                            actionFactory, mediaService, windowAncestor,
                            () -> new ListSelection<>(Lists.newArrayList(
                                    Iterables.transform(wrappedSelection.selection(),
                                            input -> new SourceItem((RegularFile) input)))),
                            profile -> {
                                // Offers a profile only if it covers every media kind present:
                                // video plus audio needs both VIDEO and AUDIO in its categories,
                                // while audio alone accepts any profile that contains AUDIO.
                                ConversionProfile conversionProfile = (ConversionProfile) profile;
                                return (!analysis.hasVideo() || conversionProfile.getMediaCategories().contains(MediaType.VIDEO))
                                        && (!analysis.hasAudio() || conversionProfile.getMediaCategories().contains(MediaType.AUDIO));
                            }, null, null);
                    // Replaces the submenu title that the builder supplied.
                    convertAction.putValue(AbstractAction.NAME,
                            Resources.getString("Browser.Actions.Convert"));
                    menu.add(MenuBuilder.toMenu(convertAction));
                }

                if (analysis.hasImages()) {
                    if (!convertAdded) {
                        menu.addSeparator();
                    }
                    menu.add(actionFactory.getActionInstance(ImageTransformAction.class, wrappedSelection));
                }

                ActionList exportActions = MenuBuilder.exportActions(
                        featureFlags, mediaService, actionFactory, analysis);
                // Empty action lists are skipped so that no empty submenu appears; the same holds
                // for send-to below.
                if (exportActions.size() > 0) {
                    menu.add(MenuBuilder.toMenu(exportActions));
                }

                ActionList sendToActions = MenuBuilder.sendToActions(featureFlags, actionFactory, analysis);
                if (sendToActions.size() > 0) {
                    menu.add(MenuBuilder.toMenu(sendToActions));
                }

                // sampledb
                if (featureFlags.isEnabled(2L)) {
                    menu.addSeparator();
                    JMenu sampleMenu = new JMenu(Resources.getString("Browser.Actions.SampleDbContextMenu"));
                    sampleMenu.add(actionFactory.getActionInstance(SampleInfoAction.class, wrappedSelection, windowAncestor));
                    sampleMenu.add(actionFactory.getActionInstance(TagAction.class, wrappedSelection, windowAncestor));
                    menu.add(sampleMenu);
                }
                menu.addSeparator();
                menu.add(actionFactory.getActionInstance(PreanalyzeAction.class, wrappedSelection));

                if (featureFlags.isEnabled(2005L)) {
                    menu.addSeparator();
                    menu.add(actionFactory.getActionInstance(MetaDataAction.class, wrappedSelection));
                }
                menu.addSeparator();

                menu.add(new RefreshAction(this, Resources.getString("Browser.Actions.Refresh"),
                        selected));
                menu.addSeparator();
                menu.add(actionFactory.getActionInstance(ToolbarAction.class, wrappedSelection));

                // Debug-only entries; the cache-dir and per-item-dir actions appear only for a
                // single item.
                if (MediaTool.isDebugMode()) {
                    menu.addSeparator();
                    if (analysis.isSingleItem()) {
                        menu.add(actionFactory.getActionInstance(RevealCacheDirAction.class, wrappedSelection));
                        menu.add(actionFactory.getActionInstance(PerItemDirAction.class, wrappedSelection));
                    }
                    menu.add(new ClearMetadataAction(this,
                            Resources.getString("Browser.Actions.ClearDescriptiveMetaData"), windowAncestor, selected));
                    menu.add(actionFactory.getActionInstance(WriteSidecarAction.class, wrappedSelection));
                    menu.add(actionFactory.getActionInstance(SpeedCheckActionApi.class, wrappedSelection));
                    menu.add(new ViewItemAction(this, "Show debug info"));
                }
            }
        } catch (Exception e1) {
            ErrorDialogs.showError(actionFactory, windowAncestor, e1);
        }
        // Logged under the performance marker, including when building failed.
        log.debug(MarkerFactory.getMarker("performance"), "Built context menu in {}", stopwatch);
        return menu;
    }

    @Override
    public void reload() {
        // With no panel shown, reloading does nothing.
        if (currentPanel == null) {
            return;
        }
        currentPanel.refresh();
    }

    @Override
    public void setViewMode(ViewMode mode) {
        // Both a null mode and the absence of a panel are silently ignored.
        if (mode == null || currentPanel == null) {
            return;
        }
        currentPanel.setViewMode(mode);
    }

    @Override
    public ViewMode getViewMode() {
        // Returns null while the empty card is showing.
        if (currentPanel == null) {
            return null;
        }
        return currentPanel.getViewMode();
    }

    @Override
    public BrowsePanel getBrowser() {
        return currentPanel;
    }

    @Override
    public void setThumbnailSize(int size) {
        if (currentPanel == null) {
            return;
        }
        currentPanel.setThumbnailSize(size);
    }

    @Override
    public int getThumbnailSize() {
        if (currentPanel == null) {
            // Returns -1 while no panel is shown; otherwise it reports the panel's thumbnail width
            // as the size.
            return -1;
        }
        return currentPanel.getThumbnailWidth();
    }

    @Override
    public void addStateListener(BrowseStateListener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public Selection<ViewItem> selection() {
        // Returns an empty selection, not null, when no panel is shown.
        if (currentPanel == null) {
            return new ListSelection<>();
        }
        return currentPanel.selection();
    }

    /**
     * Makes the provider's panel current, building it on first use. It throws
     * IllegalArgumentException if the registry does not know the provider's id or if the provider
     * is unavailable.
     */
    @Override
    public void removeFolder(MediaProvider provider) {
        log.debug("Showing panel for {}", provider);
        Preconditions.checkArgument(providerRegistry.findProvider(provider.getId()) != null,
                "Trying to show panel for unknown provider {}", provider);
        Preconditions.checkArgument(provider.isAvailable(),
                "Trying to show panel for unavailable provider {}", provider);
        switchPanel(browseFolder(provider));
    }

    /**
     * The only place that assigns currentPanel. Switching to the panel already shown returns
     * early, with no state transfer and no notifications.
     */
    private void switchPanel(BrowsePanel panel) {
        log.debug("Changing current browse panel from {} to {}", currentPanel, panel);
        if (currentPanel == panel) {
            return;
        }
        Stopwatch stopwatch = Stopwatch.createStarted();
        if (currentPanel != null) {
            // Capture happens when leaving a workspace panel, or for any panel if persistViewState
            // is off. For example, going from workspace A to device B captures A's state, and B
            // receives only A's adjustments.
            if (!persistViewState || currentPanel.getFolder().getType() == ProviderType.WORKSPACE) {
                savedViewState = currentPanel.captureState();
            }
            currentPanel.setActive(false);
        }
        // Read before currentPanel is replaced, so the listeners get the mode of the panel being
        // left.
        ViewMode oldMode = currentPanel == null ? null : currentPanel.getViewMode();
        currentPanel = panel;
        CardLayout layout = (CardLayout) cardPanel.getLayout();
        if (currentPanel == null) {
            log.debug("Showing default panel");
            layout.show(cardPanel, EMPTY_PANEL);
        } else {
            if (savedViewState != null) {
                // Going on from B to workspace C captures nothing from B, so C receives A's view
                // mode, sorting, quick filters and adjustments.
                if (currentPanel.getFolder().getType() == ProviderType.WORKSPACE || !persistViewState) {
                    if (restoreViewMode) {
                        currentPanel.restoreState(savedViewState, ToolbarSection.VIEW_MODE);
                    }
                    if (restoreSorting) {
                        currentPanel.restoreState(savedViewState, ToolbarSection.SORTING);
                    }
                    if (restoreQuickFilters) {
                        currentPanel.restoreState(savedViewState, ToolbarSection.QUICKFILTERS);
                    }
                }
                // Adjustments are restored into every panel once any state has been captured,
                // regardless of provider type.
                if (restoreAdjustments) {
                    currentPanel.restoreState(savedViewState, ToolbarSection.ADJUSTMENTS);
                }
            }
            currentPanel.setActive(true);
            String cardName = panel.getFolder().getId();
            log.debug("Showing panel {}", cardName);
            layout.show(cardPanel, cardName);
        }
        // Listeners refresh first, so the selection holder is updated before the view-mode change
        // and the selection event go out.
        notifyPanelShown();
        notifyViewModeChanged(oldMode, panel == null ? null : panel.getViewMode());
        publishSelectionEvent();
        log.trace("Changing panel took {}", stopwatch);
    }

    private void publishSelectionEvent() {
        // Publishes an event with a null summary when the empty card is shown.
        eventBus.publish(EventFactory.create(
                currentPanel == null
                        ? null
                        : currentPanel.getSummary()));
    }

    private void notifyPanelShown() {
        for (BrowseStateListener listener : selectionListeners) {
            listener.refresh();
        }
    }

    private void notifyViewModeChanged(ViewMode oldMode, ViewMode newMode) {
        // Compares by reference: GRID to GRID notifies nobody, while null to GRID notifies every
        // listener.
        if (oldMode == newMode) {
            return;
        }
        for (BrowseStateListener listener : selectionListeners) {
            listener.onViewModeChanged(oldMode, newMode);
        }
    }
}
