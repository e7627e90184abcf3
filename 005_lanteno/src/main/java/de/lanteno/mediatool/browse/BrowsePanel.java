/*
 * Swing panel that shows one media source's items in three interchangeable views: a thumbnail
 * grid, a sortable table and a single-item detail view, stacked in a CardLayout above a toolbar
 * card. The grid and the table share one BrowseModel but keep their own row sorter, row filter and
 * selection model; the field selectionModel points at the one in use, and applyViewMode copies
 * selection, filter predicates and sort state across when the mode changes. Entering and leaving
 * detail mode goes through navigator places, and the place change comes back through
 * updateThumbnails(Place). Filter, sort and drill-down changes are turned into IndexRequirements,
 * which start background indexing of the needed metadata fields. View, sort, quick-filter and
 * column layout state are saved to and restored from a per-volume PreferenceStore node.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import de.lanteno.base.LifecycleService;
import de.lanteno.common.ArrayUtils;
import de.lanteno.framework.config.AppContext;
import de.lanteno.app.desktop.AbstractEventListener;
import de.lanteno.app.desktop.Application;
import de.lanteno.framework.core.Handler;
import de.lanteno.framework.core.Selectable;
import de.lanteno.framework.core.SelectionSet;
import de.lanteno.framework.core.SimpleSelection;
import de.lanteno.framework.event.EventBus;
import de.lanteno.framework.event.Listener;
import de.lanteno.framework.event.Subscriptions;
import de.lanteno.framework.prefs.PreferenceStore;
import de.lanteno.media.components.config.ApplicationContext;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.cache.events.MetadataServiceEvent;
import de.lanteno.media.components.mediamanager.ContentEvent;
import de.lanteno.media.components.mediamanager.FolderIndexEvent;
import de.lanteno.media.components.mediamanager.IndexAggressiveness;
import de.lanteno.media.components.mediamanager.IndexResult;
import de.lanteno.media.components.mediamanager.IndexingStatus;
import de.lanteno.media.components.mediamanager.IndexingTask;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.MetadataField;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.player.PlaybackState;
import de.lanteno.media.player.Player;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.menu.MenuContext;
import de.lanteno.mediatool.dnd.GridDragSupport;
import de.lanteno.mediatool.events.BrowseStateEvent;
import de.lanteno.mediatool.events.MenuState;
import de.lanteno.mediatool.events.PlayerStateEvent;
import de.lanteno.mediatool.navigator.NavigatorModel;
import de.lanteno.mediatool.navigator.actions.ToggleDrilldownAction;
import de.lanteno.mediatool.places.BrowseView;
import de.lanteno.mediatool.places.DetailPlace;
import de.lanteno.mediatool.services.ServiceFlag;
import de.lanteno.process.Platform;
import de.lanteno.swing.Colors;
import de.lanteno.swing.ComboRenderers;
import de.lanteno.swing.Debouncer;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.ListComboModel;
import de.lanteno.swing.LoadWaiter;
import de.lanteno.swing.MenuBuilder;
import de.lanteno.swing.MenuButtonBuilder;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.SegmentedPanel;
import de.lanteno.swing.SelectionHelper;
import de.lanteno.swing.Spacing;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.TableUtils;
import de.lanteno.swing.icons.IconFlag;
import de.lanteno.swing.icons.IconType;
import de.lanteno.swing.f.StatusIconBuilder;
import de.lanteno.swing.plaf.dark.CommonKeyStrokes;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.text.Formatting;
import de.lanteno.content.Folder;

import de.lanteno.vfs.IndexNode;
import de.lanteno.vfs.VirtualPath;
import de.lanteno.workbench.actions.ActionBinder;
import de.lanteno.workbench.history.History;
import de.lanteno.workbench.keys.ActionConstants;
import de.lanteno.workbench.keys.KeyStrokes;
import de.lanteno.workbench.place.EventPublisher;
import de.lanteno.workbench.place.Place;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DefaultRowSorter;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXSearchField;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.SwingXUtilities;
import org.jdesktop.swingx.table.TableColumnExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel for one media source that is also the selection provider and a disposable lifecycle
 * service. All view state here is read and changed on the event dispatch thread, as the
 * ThreadChecks calls enforce. The construction order matters: the views must exist before the
 * toolbars and before applyViewMode, and sorting and filtering are applied last.
 */
public class BrowsePanel extends JPanel implements Selectable<BrowseItem>, LifecycleService {
    /**
     * Name of the preference node under which each volume's browse state is kept; see
     * getBrowseStateNode.
     */
    public static final String BROWSE_PANEL_KEY = "browsePanel";
    public static final String REQUIRE_DRILL_DOWN_CONFIRMATION_KEY = "requireDrillDownConfirmation";
    public static final String THUMBNAIL_AGGRESSIVENESS_KEY = "browsePanelThumbnailAggressiveness";
    public static final String MINIMIZE_MULTITHREADED_ACCESS_KEY = "minimizeMultithreadedAccess";

    private static final String FILTER_PANEL_NAME = "filter";

    /**
     * Pixel sizes scaled by DpiScaler at class load, so they already include the display scale
     * factor; THUMBNAIL_SIZE is the grid cell size set in createGrid.
     */
    public static final int CELL_WIDTH_SMALL = DpiScaler.scale(128);
    public static final int MAX_THUMBNAIL_SIZE = DpiScaler.scale(512);
    public static final int THUMBNAIL_SIZE = DpiScaler.scale(160);
    public static final int MIN_THUMBNAIL_SIZE = DpiScaler.scale(32);
    public static final int DEFAULT_THUMBNAIL_SIZE = DpiScaler.scale(128);

    /**
     * Keys inside the per-volume browse state node, written by saveState and read back by
     * loadState.
     */
    private static final String THUMBNAIL_SIZE_KEY = "thumbnailSize";
    private static final String SORT_ORDER_KEY = "sortOrder";
    private static final String SORT_BY_KEY = "sortBy";
    private static final String VIEW_MODE_KEY = "viewMode";
    private static final String ACTIVE_TAB_KEY = "activeTab";
    private static final String TYPE_QUICK_FILTER_KEY = "typeQuickFilter";
    private static final String TIME_QUICK_FILTER_KEY = "timeQuickFilter";

    /**
     * Boolean keys for the three type toggles, nested under the type quick filter key, giving
     * "typeQuickFilter.video" and so on.
     */
    private static final String TYPE_VIDEO_KEY = TYPE_QUICK_FILTER_KEY + ".video";
    private static final String TYPE_AUDIO_KEY = TYPE_QUICK_FILTER_KEY + ".audio";
    private static final String TYPE_IMAGE_KEY = TYPE_QUICK_FILTER_KEY + ".image";
    private static final String FILTER_TEXT_KEY = "filterText";

    /**
     * Key for the column layout map, whose values are strings of the form
     * "viewIndex,width,visible".
     */
    private static final String COLUMN_PROPERTIES_KEY = "columnPropertiesMap";

    private final EventPublisher navigator;
    private final History history;

    /**
     * Tracks the current position while stepping through items in detail view; its reset, current,
     * next and previous calls drive detail navigation.
     */
    final ItemIteration iteration;

    /**
     * Holds the PlayerStateEvent subscription made in the constructor; dispose clears it.
     */
    private final Subscriptions subscriptions = new Subscriptions();

    /** The model containing all information on the items */
    final BrowseModel browseModel;

    /**
     * Thumbnail grid view; it has its own row sorter, row filter and selection model, separate
     * from the table's.
     */
    GridList<BrowseItem> gridView;
    private JLabel sortLabel;
    private SortToggle sortButton;
    private JComboBox<SortField> sortCombo;
    /**
     * Mode that is currently shown, and null until the constructor's first applyViewMode call;
     * lastCollectionMode is the last non-detail mode shown, and applyViewMode sets both it and
     * pendingViewMode when GRID or LIST is shown.
     */
    ViewMode viewMode;
    private ViewMode lastCollectionMode;
    /**
     * Collection mode to show when the navigator reaches a browse place again; switchView,
     * restoreState and loadState set it before the place change happens.
     */
    private ViewMode pendingViewMode = ViewMode.GRID;
    JXTable listTable;
    ItemBrowserView detailView;
    private JScrollPane gridScroll;
    private JScrollPane listScroll;
    /**
     * Selection model of the view in use, either the grid's or the table's. It is swapped in
     * applyViewMode, and selectionListener only stays attached to the current one.
     */
    DefaultListSelectionModel selectionModel;
    /**
     * Filter last passed to applyFilter; it is null until the first applyFilter call, and
     * buildIndexRequirements returns null while it is null.
     */
    FilterFactory filter;
    // Filter predicates last applied to the grid and the list view. A view is only refiltered when these differ
    // from the current filter's predicates.
    private List<Predicate<BrowseItem>> gridFilterItems;
    private List<Predicate<BrowseItem>> listFilterItems;
    // Requested sort state and the sort state last applied to the grid and the list view.
    private SortField sortComparator;
    private SortField appliedGridComparator;
    private SortField appliedListComparator;
    private SortOrder sortOrder;
    private SortOrder appliedGridOrder;
    private SortOrder appliedListOrder;

    /**
     * Produces thumbnails; thumbnailDebouncer calls its refresh with this panel.
     */
    IndexRefresher browseRefresher;

    private final Application injector;

    /**
     * Observers told of mode changes; the copy-on-write list lets an observer add or remove
     * listeners while the loop in notifyViewModeChanged is running.
     */
    private final java.util.List<ViewModeObserver> viewModeListeners = new CopyOnWriteArrayList<>();

    static final Logger LOG = LoggerFactory.getLogger(BrowsePanel.class);

    /**
     * Holds the three views under the names of GRID, LIST and DETAIL; applyViewMode shows a card
     * by mode.name().
     */
    private final JPanel cardPanel;
    /**
     * Holds two toolbars: the card named DETAIL has the back/forward and item stepping controls,
     * and the card named GRID has the sort and filter controls and is shown for both GRID and
     * LIST.
     */
    private final JPanel toolbarCards;

    private ContextMenu contextMenu;
    private final AppContext preferences;
    private final EventBus eventBus;
    final MediaItemService thumbnailService;

    /**
     * Receives the current selection after view mode and detail iteration changes, so menus can
     * follow it.
     */
    final MenuContext selectionBroadcaster;
    private final ApplicationContext preferenceStore;
    private final FocusHub focusHub;
    /**
     * Whether this panel is currently the active panel, meaning not in the background.
     */
    private boolean active = false;
    /**
     * Debounces loading of the state of the visible items.
     */
    final Debouncer refreshDebouncer = new Debouncer(this::loadVisibleThumbnails, 100);
    /**
     * A debouncer for thumbnail reloads.
     */
    private final Debouncer thumbnailDebouncer = new Debouncer(() -> browseRefresher.refresh(this, false), 100, 500);

    /**
     * Requirements of the last indexing pass that was started. refreshItemsIfNeeded skips a new
     * pass when the current requirements equal this one, and setActive clears it when leaving with
     * an unfinished or mismatched result.
     */
    private IndexRequirements lastIndexRequest;
    /*
     * The result of an indexing pass, last one only if multiple are triggered.
     */
    volatile IndexResult indexResult;
    /**
     * Set by the indexing listener when a pass stops at the folder or item limit, and cleared only
     * when refreshItemsIfNeeded starts a new pass.
     */
    boolean indexIncomplete;
    private final Listener<IndexingTask> indexListener;
    final MetadataCache itemSettings;
    private JXSearchField searchField;
    /**
     * Follows the model store's current value through the listener added in the constructor.
     */
    Folder currentPath;
    private final AbstractEventListener<FolderIndexEvent> folderIndexListener;
    private final AbstractEventListener<ContentEvent> thumbnailListener;
    private final AbstractEventListener<MetadataServiceEvent> mediaTypeListener;
    private SelectionHelper<BrowseItem> listSelectionHelper;
    private SelectionHelper<BrowseItem> gridSelectionHelper;
    /**
     * True only while the constructor runs; it stops sort control events from reapplying sorting
     * before all views and the filter exist.
     */
    private boolean initializing;
    /**
     * The tab to activate when switching on detail view mode.
     */
    private int pendingActiveTab = -1;
    /**
     * Caches the selection only after it settles, so drag-selecting does not overwrite the cache
     * on each intermediate event.
     */
    private final ListSelectionListener selectionListener;
    /**
     * Set outside this code around item removal; while set, cacheSelection keeps the old cached
     * selection so restoreLeadSelection can put the lead back.
     */
    boolean restoreSelectionPending;
    private int lastLeadIndex;
    /**
     * View rows selected at the last settled selection change, paired with lastLeadIndex.
     */
    private int[] cachedSelection;
    private ItemSection pendingDetailTab;
    /**
     * Set while waiting for the browse model to load before a detail item is shown.
     */
    private final AtomicBoolean pendingReload = new AtomicBoolean(false);

    /**
     * Defaults to true, so saveState writes no column layout until this flag is cleared.
     */
    boolean skipColumnProperties = true;
    /**
     * Builds resource keys for the quick filter tool tips; see toolTipFor.
     */
    private final MessageFormat toolTipFormat = new MessageFormat("BrowsePanel.ToolTip.QuickFilter.{0}.{1}{2}");
    JToggleButton typeVideoButton;
    JToggleButton typeAudioButton;

    JToggleButton typeImageButton;

    JToggleButton typeOtherButton;
    private Vector<ModifiedSinceFilter> timeFilters;

    private JComboBox<ModifiedSinceFilter> timeFilterCombo;

    /**
     * @param model The model of the browser
     * @param refresher The refresher used for generating the thumbnails
     * @param injector The injector used to create dependent components
     */
    public BrowsePanel(BrowseModel model, ViewMode mode, IndexRefresher refresher, Application injector, ApplicationContext preferenceStore,
                       AppContext preferences, EventBus eventBus, MediaItemService thumbnailService, MenuContext selectionBroadcaster,
                       ProviderRegistry providerRegistry, MetadataCache itemSettings, EventPublisher navigator, History history, FocusHub focusHub) {
        // BorderLayout puts the toolbar card above the view card.
        super(new BorderLayout());
        this.focusHub = focusHub;
        // Being a focus cycle root keeps keyboard traversal inside the panel; applyViewMode checks
        // this root before moving focus into a view.
        setFocusCycleRoot(true);
        // Stays true until the end of the constructor, so sort control events fired during setup
        // only record the sort state.
        initializing = true;

        final Stopwatch stopwatch = Stopwatch.createStarted();

        // Cards are added by createGrid, createTable and createDetailView under the mode names.
        cardPanel = new JPanel(new CardLayout());
        cardPanel.setInheritsPopupMenu(true);

        this.preferences = preferences;
        this.thumbnailService = thumbnailService;
        this.browseModel = model;
        this.browseRefresher = refresher;
        this.injector = injector;
        this.eventBus = eventBus;
        this.selectionBroadcaster = Preconditions.checkNotNull(selectionBroadcaster);
        this.itemSettings = itemSettings;
        this.navigator = navigator;
        this.preferenceStore = preferenceStore;
        this.history = history;

        // Must run before createListToolbar, whose time filter combo is built from the timeFilters
        // vector.
        initTimeFilters();

        // Listen to player state events of the detail view
        subscriptions.subscribe(eventBus, new Handler<PlayerStateEvent>(event -> {
            // Auto-advances to the next item when auto-advance or continuous play is on and our
            // own detail player reports READY with media loaded and a duration of 0L. Events from
            // other players are ignored by the identity check against detailView.getView().
            if ((focusHub.getPlaybackSettings().isAutoAdvance() || focusHub.getPlaybackSettings().isContinuousPlay())
                    && detailView.getView() == event.getPlayer() && event.getState() == PlaybackState.READY
                    && event.getPlayer().hasMedia() && event.getPlayer().getDuration() == 0L) {
                nextItemIfDetail();
            }
        }), PlayerStateEvent.class);

        // Indexing task events only mark the listing incomplete on the two limit statuses; every
        // event schedules a status refresh so the menu state follows indexing progress.
        indexListener = (event) -> {
            boolean maxFoldersExceeded = IndexingStatus.MAX_FOLDERS_EXCEEDED == event.getStatus();
            boolean maxItemsExceeded = IndexingStatus.MAX_ITEMS_EXCEEDED == event.getStatus();
            if (maxFoldersExceeded || maxItemsExceeded) {
                indexIncomplete = true;
            }
            scheduleStatusUpdate();
        };
        eventBus.subscribe(indexListener, IndexingTask.class);
        this.thumbnailListener = new ThumbnailListener(this, preferenceStore, refresher);
        eventBus.subscribe(thumbnailListener, ContentEvent.class);
        folderIndexListener = new FolderIndexListener(this);
        eventBus.subscribe(folderIndexListener, FolderIndexEvent.class);

        mediaTypeListener = new CacheClearHandler(this, providerRegistry, refresher);
        eventBus.subscribe(mediaTypeListener, MetadataServiceEvent.class);
        // Keeps currentPath in step with the model store's current folder.
        model.getStore().addListener((old, current) -> currentPath = current);

        // Caches the selection on settled events; it is attached to the active view's selection
        // model in applyViewMode.
        selectionListener = (event) -> {
            if (!event.getValueIsAdjusting()) {
                cacheSelection();
            }
        };

        model.addListener(new ModelListener(this));
        // Iteration is created before the views, because createGridToolbar reads its position and
        // adds a listener to it.
        this.iteration = new ItemIteration(this);

        LOG.trace("Before view construction {}", stopwatch);
        // The three views must exist before createViewCards and applyViewMode, which read
        // gridView, listTable, the selection helpers and detailView.
        createGrid();
        LOG.trace("After album view construction {}", stopwatch);
        createTable();
        LOG.trace("After table construction {}", stopwatch);
        createDetailView();
        LOG.trace("After detail view construction {}", stopwatch);

        // Built after the views; viewMode is still null here, so the view mode buttons start with
        // none selected.
        this.toolbarCards = createViewCards();
        add(toolbarCards, BorderLayout.NORTH);
        add(cardPanel, BorderLayout.CENTER);

        LOG.trace("Before setting view mode {}", stopwatch);
        // First mode switch; since viewMode is null it always goes through, shows the card, wires
        // selectionModel and attaches the matching selection helper.
        applyViewMode(mode);
        LOG.trace("After setting view mode {}", stopwatch);

        addComponentListener(new ComponentShownListener(this));

        LOG.trace("Before setting direction {}", stopwatch);
        // Both calls fire the sort listeners, which only record sortComparator and sortOrder
        // because initializing is still true; reapplySorting below applies them.
        sortButton.setDirection(SortDirection.of(SortOrder.ASCENDING));
        LOG.trace("Before setting sort by {}", stopwatch);
        sortCombo.setSelectedItem(BrowseItem.DEFAULT);

        LOG.trace("Before creating filter {}", stopwatch);
        // Local filter that shadows the field; the field is assigned only by applyFilter.
        final FilterFactory filter = FilterFactory.create(this);
        LOG.trace("After creating filter {}", stopwatch);

        VirtualPath root = VirtualPath.parse("/");
        // Starts at the volume root, with drill-down taken from the navigator model for this
        // source and root.
        FolderFilter folderFilter = FilterFactory.createFolderFilter(root, injector.get(NavigatorModel.class).isDrillDown(model.getSource(), root));
        ExcludeSpecialItemsFilter specialFilter = new ExcludeSpecialItemsFilter(this);
        LOG.trace("Before adding predicate {}", stopwatch);
        filter.add(folderFilter);
        filter.add(specialFilter);
        LOG.trace("Before filter update {}", stopwatch);
        // Filter and sort are applied last, after every view and control they touch exists.
        filter.apply();
        LOG.trace("After filter update {}", stopwatch);
        LOG.trace("Before sorter update {}", stopwatch);
        reapplySorting();
        LOG.trace("After sorter update {}", stopwatch);

        // From here on, sort control changes call reapplySorting directly.
        initializing = false;
    }

    @Nullable
    public Player getPlayer() {
        // Null only if called before createDetailView has run.
        return detailView != null ? detailView.getView() : null;
    }

    @Nullable
    public BrowseItem getDetailItem() {
        return detailView != null ? detailView.getSelectedItem() : null;
    }

    public void refreshDetail() {
        if (detailView != null) {
            detailView.reload();
        }
    }

    /**
     * Selects a single row again after the selection was emptied, for example by removal. The row
     * is the cached lead clamped to the last row: a lead of 12 with 5 rows left selects row 4.
     */
    final void restoreLeadSelection() {
        ThreadChecks.assertEventDispatchThread();
        int[] selected = getSelectedViewRows();
        if (selected.length == 0) {
            int currentRowCount = getRowCount();
            int index = Math.min(lastLeadIndex, currentRowCount - 1);
            LOG.debug("Restoring lead selection to {}", index);
            getSelectionModel().setSelectionInterval(index, index);
        }
    }

    /**
     * Records the settled selection and its lead index. While restoreSelectionPending is set, an
     * empty selection leaves the cache unchanged, and a selection that reaches outside the cached
     * rows ends the pending state.
     */
    private void cacheSelection() {
        final int[] selected = getSelectedViewRows();
        final int leadIndex = getSelectionModel().getLeadSelectionIndex();

        if (restoreSelectionPending) {
            if (selected.length == 0) {
                restoreSelectionPending = false;
                LOG.debug("Not caching empty selection after remove, last selection remains {}, {}", lastLeadIndex, cachedSelection);
                return;
            }

            // Cached rows as a set so containment of the new selection can be checked; a null
            // cache counts as empty.
            Set<Integer> cachedSet = cachedSelection == null ? Collections.<Integer>emptySet() : new HashSet<>(Ints.asList(cachedSelection));
            if (!cachedSet.containsAll(Ints.asList(selected))) {
                restoreSelectionPending = false;
            }
        }

        lastLeadIndex = leadIndex;

        // A selection with no lead, as can happen after a programmatic change, gets its last
        // selected row as both lead and anchor, so keyboard extension starts from there.
        if (lastLeadIndex < 0) {
            if (selected.length > 0) {
                lastLeadIndex = selected[selected.length - 1];
                getSelectionModel().setLeadSelectionIndex(lastLeadIndex);
                getSelectionModel().setAnchorSelectionIndex(lastLeadIndex);
                LOG.debug("Setting lead selection index {}", lastLeadIndex);
            }
        }

        cachedSelection = selected;

        LOG.trace("Cached selection lead {} and selection {}", lastLeadIndex, cachedSelection);
    }

    void resetScrollPosition() {
        gridScroll.getVerticalScrollBar().setValue(0);
        listScroll.getVerticalScrollBar().setValue(0);
        gridScroll.getHorizontalScrollBar().setValue(0);
        listScroll.getHorizontalScrollBar().setValue(0);
    }

    /**
     * Starts a path indexing task; result is the object later given to cancelIndexing, either this
     * panel or the list table.
     */
    private void startIndexingForPath(MediaProvider source, VirtualPath path, IndexAggressiveness aggressiveness, boolean recursive, int priority, Object result, boolean refresh, MetadataField[] fields) {
        new IndexUpdateTask(this, source, path, fields, recursive, aggressiveness, refresh, priority, result).execute();
    }

    private void startIndexingForItems(MediaProvider source, Iterable<VirtualPath> items, int priority, Object result, MetadataField[] fields) {
        new ItemsUpdateTask(this, items, source, priority, result, fields).execute();
    }

    /**
     * Time quick filter entries in display order. Each second argument is a millisecond count from
     * its factors: 24*60*60*1000 = 86,400,000 for a day. From 30 days on, a long literal is used
     * because 30*24*60*60*1000 = 2,592,000,000 exceeds Integer.MAX_VALUE; 7 days, 604,800,000,
     * still fits in an int. The AnyTime entry is given the current time in millis instead.
     */
    private void initTimeFilters() {
        timeFilters = new java.util.Vector<>();
        timeFilters.add(new ModifiedSinceFilter("AnyTime", System.currentTimeMillis()));
        timeFilters.add(new ModifiedSinceFilter("LastHour", 60 * 60 * 1000));
        timeFilters.add(new ModifiedSinceFilter("Last24Hours", 24 * 60 * 60 * 1000));
        timeFilters.add(new ModifiedSinceFilter("Last2Days", 2 * 24 * 60 * 60 * 1000));
        timeFilters.add(new ModifiedSinceFilter("Last7Days", 7 * 24 * 60 * 60 * 1000));
        timeFilters.add(new ModifiedSinceFilter("Last30Days", 30L * 24 * 60 * 60 * 1000));
        timeFilters.add(new ModifiedSinceFilter("Last3Months", 3L * 30 * 24 * 60 * 60 * 1000));
        timeFilters.add(new ModifiedSinceFilter("Last6Months", 2L * 3 * 30 * 24 * 60 * 60 * 1000));
        timeFilters.add(new ModifiedSinceFilter("LastYear", 12L * 30 * 24 * 60 * 60 * 1000));
    }

    /**
     * Returns null when no entry has the key, so stored keys that are no longer listed select
     * nothing.
     */
    private ModifiedSinceFilter findTimeFilter(String key) {
        return Iterables.find(timeFilters, f -> f.key.equals(key), null);
    }

    Component getActiveView() {
        // Switch over viewMode with no null case, so calling this before the first applyViewMode
        // throws.
        return switch (viewMode) {
            case LIST -> listTable;
            case GRID -> gridView;
            case DETAIL -> detailView.getComponent();
        };
    }

    /**
     * In detail mode the section is switched at once; otherwise it is stored in pendingDetailTab
     * and applied by showDetailItem after the navigation to detail finishes.
     */
    void showDescriptiveMetadata() {
        if (viewMode == ViewMode.DETAIL) {
            detailView.setSection(ItemSection.DESCRIPTIVE_METADATA);
        } else {
            pendingDetailTab = ItemSection.DESCRIPTIVE_METADATA;
            setViewMode(ViewMode.DETAIL);
        }
    }

    void showSubclips() {
        if (viewMode == ViewMode.DETAIL) {
            detailView.setSection(ItemSection.SUBCLIPS);
        } else {
            pendingDetailTab = ItemSection.SUBCLIPS;
            setViewMode(ViewMode.DETAIL);
        }
    }

    /**
     * Clears any pending section first, so a section queued earlier does not override the player
     * after the next item change.
     */
    void showPlayer() {
        if (viewMode == ViewMode.DETAIL) {
            pendingDetailTab = null;
            detailView.setSection(ItemSection.PLAYER);
        } else {
            pendingDetailTab = ItemSection.PLAYER;
            setViewMode(ViewMode.DETAIL);
        }
    }

    /**
     * In detail mode this leaves detail view and returns to the last collection mode; otherwise
     * the active grid or table gets focus.
     */
    void requestViewFocus() {
        if (viewMode == ViewMode.DETAIL) {
            restoreLastView();
        } else {
            getActiveView().requestFocusInWindow();
        }
    }

    /**
     * When deactivated, the detail player is deactivated and both kinds of indexing are cancelled:
     * folder indexing keyed by this panel and visible-item indexing keyed by listTable. When
     * activated, indexing restarts for the current requirements with priority 200.
     */
    void setActive(boolean active) {
        LOG.debug("Settting active state for panel for {} to {}", browseModel.getSource(), active);
        this.active = active;
        MediaProvider source = getBrowseContainer();
        final IndexRequirements requiredIndex = buildIndexRequirements();
        if (!active) {
            detailView.deactivate();
            source.cancelIndexing(this);
            source.refresh();
            // If indexing finished and still matches the current requirements, keep the last indexing request
            if (indexResult != null && (requiredIndex == null || requiredIndex.matches(indexResult))) {
                LOG.debug("Leaving with indexing finished state");
            } else {
                LOG.debug("Leaving with indexing unfinished state");
                lastIndexRequest = null;
            }
            source.cancelIndexing(listTable);
        } else if (requiredIndex != null) {
            startIndexingForPath(source, requiredIndex.path, IndexAggressiveness.NORMAL, requiredIndex.recursive, 200, this, false, requiredIndex.fields);
        }
    }

    /**
     * Gets the browsed model.
     *
     * @return the model
     */
    public BrowseModel getBrowseModel() {
        return browseModel;
    }

    /**
     * Gets the container associated with this panel.
     *
     * @return the source container
     */
    public MediaProvider getBrowseContainer() {
        return browseModel.getSource();
    }

    /**
     * Skips the detail view to the next element if it's currently available.
     */
    public void nextItemIfDetail() {
        ThreadChecks.assertEventDispatchThread();
        if (viewMode == ViewMode.DETAIL) {
            moveToNextItem();
        }
    }

    /**
     * Skips the detail view to the previous element if it's currently available.
     */
    public void previousItemIfDetail() {
        ThreadChecks.assertEventDispatchThread();
        if (viewMode == ViewMode.DETAIL) {
            moveToPreviousItem();
        }
    }

    /**
     * Steps the iteration and navigates to a DetailPlace for the new item; the detail view itself
     * is updated later through updateThumbnails(Place) and showDetailItem.
     */
    void moveToNextItem() {
        if (iteration.hasNext()) {
            BrowseItem item = iteration.next();
            LOG.debug("Going to next item {}, current is {}", item, iteration.current());
            navigateToItem(item);
        }
    }

    void moveToPreviousItem() {
        if (iteration.hasPrevious()) {
            BrowseItem item = iteration.previous();
            LOG.debug("Going to previous item {}, current is {}", item, iteration.current());
            navigateToItem(item);
        }
    }

    /**
     * Enters detail view at the iteration's current item after a reset. If there is none, the
     * panel returns to the last collection view.
     */
    private void resetToCurrentItem() {
        iteration.reset();
        BrowseItem item = iteration.current();
        if (item != null) {
            LOG.debug("Resetting to item {}", item);
            navigateToItem(item);
        } else {
            restoreLastView();
        }
    }

    /**
     * Does nothing while the iteration is unset. Otherwise it navigates again to the current item,
     * or leaves detail view if the item is gone.
     */
    final void keepCurrentPosition() {
        if (!iteration.isUnset()) {
            BrowseItem item = iteration.current();
            if (item != null) {
                LOG.debug("Keeping position at item {}", item);
                navigateToItem(item);
            } else {
                restoreLastView();
            }
        }
    }

    /**
     * Returns to the last collection view unless a load wait is pending or the iteration is unset;
     * used after filter and sort changes in detail mode.
     */
    final void ensureDetailIfIdle() {
        if (!pendingReload.get() && !iteration.isUnset()) {
            restoreLastView();
        }
    }

    private void restoreLastView() {
        switchView(lastCollectionMode);
    }

    /**
     * Leaving detail mode goes through the navigator: pendingViewMode records the target, and
     * pushing a BrowseView place leads to updateThumbnails(Place), which applies it. Between
     * collection modes the switch is direct.
     */
    private void switchView(ViewMode mode) {
        if (viewMode == ViewMode.DETAIL) {
            iteration.reset();
            pendingViewMode = mode;
            pushDetailPlace();
        } else {
            applyViewMode(mode);
        }
    }

    /**
     * Requires the current place to be a BrowseView, whose browse path is carried into the
     * DetailPlace along with the item path as text.
     */
    private void navigateToItem(BrowseItem item) {
        Place current = navigator.getCurrent();
        if (!(current instanceof BrowseView)) {
            throw new IllegalStateException("BrowsePanel should only be active in NavigatorPlaces");
        }
        navigator.navigate(new DetailPlace(((BrowseView) current).getBrowsePath(), item.getPath().toString()));
    }

    private void pushDetailPlace() {
        Place current = navigator.getCurrent();
        if (!(current instanceof BrowseView)) {
            throw new IllegalStateException("BrowsePanel should only be active in NavigatorPlaces");
        }
        navigator.navigate(new BrowseView(((BrowseView) current).getBrowsePath()));
    }

    /**
     * Entering detail view starts from the iteration's current item; any other mode goes through
     * switchView.
     */
    void setViewMode(ViewMode mode) {
        if (viewMode == mode) {
            return;
        }
        if (mode == ViewMode.DETAIL) {
            resetToCurrentItem();
        } else {
            switchView(mode);
        }
    }

    void resetDetailIteration() {
        if (viewMode == ViewMode.DETAIL) {
            return;
        }
        resetToCurrentItem();
    }

    void restoreDetailIteration() {
        if (viewMode != ViewMode.DETAIL) {
            return;
        }
        restoreLastView();
    }

    /**
     * Reacts to a navigator place change: a DetailPlace means detail view, any other place means
     * pendingViewMode. The selection is broadcast and the detail view is brought in line with the
     * place.
     */
    void updateThumbnails(Place place) {
        if (!active) {
            return;
        }
        ViewMode target = place instanceof DetailPlace ? ViewMode.DETAIL : pendingViewMode;
        applyViewMode(target);
        selectionBroadcaster.update(selection());
        LOG.debug("View mode {} set, browse model is loaded {}", viewMode, browseModel.isLoaded());
        syncDetailWithPlace();
    }

    /**
     * For a DetailPlace whose model has not loaded yet, the getAndSet ensures only one waiter is
     * queued. After the load it resets the iteration and runs again, which then finds the model
     * loaded and shows the item. Any other place clears the detail item.
     */
    private void syncDetailWithPlace() {
        Place current = navigator.getCurrent();
        if (current instanceof DetailPlace) {
            String itemPath = ((DetailPlace) current).getItemPath();
            if (!browseModel.isLoaded()) {
                LOG.debug("Browse panel model isn't yet loaded");
                if (!pendingReload.getAndSet(true)) {
                    LoadWaiter.awaitThen(browseModel::awaitLoad, () -> {
                        iteration.reset();
                        syncDetailWithPlace();
                        pendingReload.set(false);
                    }, LOG);
                }
            } else {
                showDetailItem(itemPath);
            }
        } else {
            detailView.setSelectedItem(null);
        }
    }

    /**
     * Does nothing when the mode is unchanged; otherwise it shows the matching view and toolbar
     * cards, then rewires selection, filtering and sorting for the new mode.
     */
    private void applyViewMode(ViewMode mode) {
        LOG.debug("Setting viewMode of {} to {}", this, mode);
        if (viewMode == mode) {
            return;
        }
        CardLayout cl = (CardLayout) cardPanel.getLayout();
        cl.show(cardPanel, mode.name());
        final LayoutManager toolbarCardsLayout = toolbarCards.getLayout();
        if (toolbarCardsLayout instanceof CardLayout) {
            CardLayout tcl = (CardLayout) toolbarCardsLayout;
            // LIST uses the toolbar card named GRID, so the grid and table share one sort and
            // filter toolbar.
            tcl.show(toolbarCards, mode == ViewMode.LIST ? ViewMode.GRID.name() : mode.name());
            // Component 1 is the second toolbar added in createViewCards, the sort and filter
            // toolbar; children named FILTER_PANEL_NAME are hidden in detail mode.
            Container filterPanel = (Container)toolbarCards.getComponent(1);
            for (final Component filters : filterPanel.getComponents()) {
                if (FILTER_PANEL_NAME.equals(filters.getName())) {
                    filters.setVisible(mode != ViewMode.DETAIL);
                }
            }
        }
        ViewMode oldValue = viewMode;
        viewMode = mode;

        if (viewMode != ViewMode.DETAIL) {
            LOG.trace("{} requesting focus to table or list", this);
            // Leaving detail mode turns off continuous play and auto-advance, so the player event
            // handler stops advancing.
            focusHub.getPlaybackSettings().setContinuousPlay(false);
            focusHub.getPlaybackSettings().setAutoAdvance(false);
            Container focusCycleRoot = getFocusCycleRootAncestor();
            Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            // Focus moves into the new view only if the keyboard focus is already inside this
            // panel's focus cycle root ancestor, so a background panel does not take focus.
            boolean active = focusCycleRoot != null && focused != null && SwingUtilities.isDescendingFrom(focused, focusCycleRoot);
            if (active) {
                getActiveView().requestFocusInWindow();
            }
        }

        // Only in exit detail mode: get last logical item for scrolling.
        BrowseItem toScrollTo = oldValue == ViewMode.DETAIL ? iteration.current() : null;
        if (mode == ViewMode.DETAIL) {
            // In detail mode neither collection view's selection model listens and both selection
            // helpers are detached; getSelection answers from the iteration instead.
            if (selectionModel != null) {
                selectionModel.removeListSelectionListener(selectionListener);
            }
            iteration.reset();
            gridSelectionHelper.detach();
            listSelectionHelper.detach();
            scheduleStatusUpdate();
        } else if (mode == ViewMode.GRID) {
            // Sorting, filter and selection are brought over before selectionModel is reassigned,
            // because syncGridSelection copies from the previous model into the grid's.
            updateGridSorting();
            updateGridFilter();
            syncGridSelection();
            if (selectionModel != null) {
                selectionModel.removeListSelectionListener(selectionListener);
            }
            selectionModel = (DefaultListSelectionModel) gridView.getSelectionModel();
            selectionModel.addListSelectionListener(selectionListener);
            listSelectionHelper.detach();
            gridSelectionHelper.attach();
            // When coming back from detail view, the grid scrolls to the last iterated item;
            // otherwise it scrolls to the first selected row, and to nothing when there is no
            // selection (-1).
            int index = toScrollTo != null ? indexOfItem(toScrollTo) : selectionModel.getMinSelectionIndex();
            if (index != -1) {
                LOG.debug("Scrolling grid to visible: index {}", index);
                gridView.ensureIndexIsVisible(index);
            }
            lastCollectionMode = pendingViewMode = ViewMode.GRID;
            updateThumbnails();
        } else if (mode == ViewMode.LIST) {
            // Same order as the grid branch: sorting, filter and selection copy must happen before
            // selectionModel points to the table's model.
            updateListSorting();
            updateListFilter();
            syncListSelection();
            if (selectionModel != null) {
                selectionModel.removeListSelectionListener(selectionListener);
            }
            selectionModel = (DefaultListSelectionModel) listTable.getSelectionModel();
            selectionModel.addListSelectionListener(selectionListener);
            gridSelectionHelper.detach();
            listSelectionHelper.attach();
            int index = toScrollTo != null ? indexOfItem(toScrollTo) : selectionModel.getMinSelectionIndex();
            if (index != -1) {
                LOG.debug("Scrolling table to visible: index {}", index);
                listTable.scrollCellToVisible(index, 0);
            }
            lastCollectionMode = pendingViewMode = ViewMode.LIST;
            // Only the list branch triggers loading of visible item state here, so the rows now in
            // view get indexed.
            refreshDebouncer.trigger();
            updateThumbnails();
        }
        if (mode != ViewMode.DETAIL) {
            detailView.deactivate();
        }
        // Observers are notified after all rewiring is done, with the previous mode, which is null
        // on the first call.
        notifyViewModeChanged(oldValue, mode);
    }

    ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Shows the item named by a DetailPlace. An item missing from the model sends the panel back
     * to the collection view, and an item the iteration cannot reach clears the detail view.
     * Pending tab and section requests are applied once and then reset.
     */
    private void showDetailItem(String itemPath) {
        final BrowseItem item = findItemByPath(itemPath);
        if (viewMode != ViewMode.DETAIL) {
            LOG.warn("New detail ViewItem set but not in detail view mode, ignoring detail view for item {}",
                    item);
            return;
        }
        if (item == null) {
            LOG.warn("Cannot set detail item {}. Not found in model.", itemPath);
            restoreDetailIteration();
            return;
        }
        final BrowseItem currentItem = iteration.current();
        if (item != currentItem) {
            LOG.debug("New detail view item {} doesn't match the current iteration item {}, adjusting iteration.", item, currentItem);
            try {
                iteration.setCurrent(item);
            } catch (NoSuchElementException e) {
                iteration.reset();
                detailView.setSelectedItem(null);
                return;
            }
        }
        LOG.debug("Setting detail view item to {}", item);
        detailView.setSelectedItem(item);

        if (pendingActiveTab >= 0) {
            detailView.setSelectedIndex(pendingActiveTab);
            pendingActiveTab = -1;
        }
        if (pendingDetailTab != null) {
            detailView.setSection(pendingDetailTab);
            pendingDetailTab = null;
        }
    }

    /**
     * Returns null for a null path or for a path not found in the model for the source's volume.
     */
    private BrowseItem findItemByPath(String itemPath) {
        BrowseItem item = null;
        if (itemPath != null) {
            VirtualPath path = VirtualPath.parse(itemPath);
            int index = browseModel.findIndex(browseModel.getSource().getVolume(), path);
            if (index >= 0) {
                item = browseModel.getItem(index);
            }
        }
        return item;
    }

    /**
     * The grid uses square cells of the given size; a thumbnail refresh follows so new sizes get
     * images.
     */
    void setThumbnailSize(int size) {
        gridView.setCellSize(size, size);
        updateThumbnails();
    }

    int getThumbnailWidth() {
        return gridView.getCellSize().width;
    }

    /**
     * Gets the external selection information for the current selection
     * @return The set describing the current selection
     */
    @Override
    public SelectionSet<BrowseItem> selection() {
        return getSelection(false);
    }

    /**
     * Selects the view item at the given file system path.
     *
     * @param path the file system path of the view to select
     */
    public void selectItemByPath(VirtualPath path) {
        // Linear search over all model items by path; an item that is missing raises
        // IllegalArgumentException.
        final BrowseItem found = Iterables.find(browseModel.getItems(), v -> v.getPath().equals(path), null);
        Preconditions.checkArgument(found != null, "view item at path {} not in model of {}", path, this);
        selectItem(found);
    }

    /**
     * Selects the specified view item.
     * @param item item to select
     * @throws IllegalArgumentException if the item is not contained in the model
     */
    public void selectItem(BrowseItem item) {
        LOG.debug("Setting selection to {}", item);
        int index = indexOfItem(item);
        Preconditions.checkArgument(index >= 0, "Item " + item + " not found in model");
        if (selectionModel != null) {
            selectionModel.setSelectionInterval(index, index);
        }
    }

    /**
     * Compares the lowest and highest selected rows, so rows 3 and 7 count as multiple, and no
     * selection (both -1) does not.
     */
    boolean hasMultipleSelection() {
        return selectionModel != null && (selectionModel.getMinSelectionIndex() != selectionModel.getMaxSelectionIndex());
    }

    /**
     * Gets the current selection as item views
     *
     * @param detailView if false and the detail view is shown, only the item shown in detail view is returned;
     *                   otherwise the selection of the collection view is returned
     * @return the current selection
     */
    SelectionSet<BrowseItem> getSelection(boolean detailView) {
        ThreadChecks.assertEventDispatchThread();
        // Fast path for detail view
        if (!detailView && viewMode == ViewMode.DETAIL) {
            BrowseItem item = iteration.current();
            if (item == null) {
                return new SimpleSelection<>();
            } else {
                return new SimpleSelection<>(item);
            }
        }
        ListSelectionModel model = getSelectionModel();
        if (model == null) {
            return new SimpleSelection<>();
        }
        int lead = model.getMinSelectionIndex();
        int last = model.getMaxSelectionIndex();
        if (lead == -1 || last == -1) {
            return new SimpleSelection<>();
        }

        List<BrowseItem> items = new ArrayList<>();
        for (int i = lead; i <= last; ++i) {
            if (model.isSelectedIndex(i)) {
                try {
                    final BrowseItem element = browseModel.getItem(toModelRow(i));
                    items.add(element);
                } catch (Exception e) {
                    LOG.warn("Error while getting item {} from model with size {}", i, browseModel.size());
                }
            }
        }
        return new SimpleSelection<>(items);
    }

    /**
     * Converts view coordinates to view index.
     *
     * @param point position
     * @return index of the view at the point, or -1 if there is none
     */
    int indexAtPoint(Point point) {
        ThreadChecks.assertEventDispatchThread();
        // The point is in the coordinates of the active view; in detail mode the grid's
        // locationToIndex is used.
        return viewMode == ViewMode.LIST ? listTable.rowAtPoint(point) : gridView.locationToIndex(point);
    }

    /**
     * Convert view index to model index.
     *
     * @param viewRow index in the view
     * @return index in the model
     */
    private int toModelRow(int viewRow) {
        return convertRowToModel(viewMode, viewRow);
    }

    /**
     * In detail mode the sorter of the last collection view is used, so rows still map through the
     * order the user last saw.
     */
    private int convertRowToModel(ViewMode mode, int viewRow) {
        ThreadChecks.assertEventDispatchThread();
        return (mode == ViewMode.LIST || (mode == ViewMode.DETAIL && lastCollectionMode == ViewMode.LIST))
                ? listTable.convertRowIndexToModel(viewRow)
                : gridView.convertIndexToModel(viewRow);
    }

    /**
     * Convert model index to view index.
     *
     * @param modelRow index in the model
     * @return index in the view
     */
    private int toViewRow(int modelRow) {
        // Uses the same rule as convertRowToModel. For the table, a row hidden by the filter
        // converts to -1.
        ThreadChecks.assertEventDispatchThread();
        return (viewMode == ViewMode.LIST || (viewMode == ViewMode.DETAIL && lastCollectionMode == ViewMode.LIST))
                ? listTable.convertRowIndexToView(modelRow)
                : gridView.convertIndexToView(modelRow);
    }

    /**
     * Get currently selected rows.
     *
     * @return view rows
     */
    private int[] getSelectedViewRows() {
        return getSelectedRows(viewMode);
    }

    /**
     * In detail mode, reports the selection of the last collection view.
     */
    private int[] getSelectedRows(ViewMode mode) {
        ThreadChecks.assertEventDispatchThread();
        return (mode == ViewMode.LIST || (mode == ViewMode.DETAIL && lastCollectionMode == ViewMode.LIST))
                ? listTable.getSelectedRows()
                : gridView.getSelectedIndices();
    }

    public ListSelectionModel getSelectionModel() {
        ThreadChecks.assertEventDispatchThread();
        return selectionModel;
    }

    /**
     * Applies the given filter
     *
     * @param filter The predicate to filter with, may be null
     */
    void applyFilter(FilterFactory filter) {
        ThreadChecks.assertEventDispatchThread();
        LOG.debug("filtering active view {}", filter);
        this.filter = filter;
        if (viewMode == ViewMode.LIST) {
            updateListFilter();
        } else if (viewMode == ViewMode.GRID) {
            updateGridFilter();
        } else if (viewMode == ViewMode.DETAIL) {
            updateGridFilter();
            updateListFilter();
            ensureDetailIfIdle();
        }
        this.eventBus.publish(BrowseStateEvent.of(this));
    }

    /**
     * Adjusts the model filter of the album view if the filter state needs to be updated.
     */
    private void updateGridFilter() {
        ThreadChecks.assertEventDispatchThread();
        List<Predicate<BrowseItem>> filterItems = filter != null ? filter.getPredicates() : null;
        LOG.trace("Ensure grid view filter is up to date: {} vs. {}", filterItems, gridFilterItems);
        if (Objects.equals(filterItems, gridFilterItems)) {
            LOG.trace("Grid view filter is up to date, not updating");
            return;
        }
        LOG.trace("Grid view filter is updated to {}", filterItems);
        gridFilterItems = filterItems != null ? Lists.newArrayList(filterItems) :
                Collections.<Predicate<BrowseItem>>emptyList();
        try {
            // A null filter removes the row filter.
            gridView.setRowFilter(filter != null ? new ListPredicateRowFilter(filter) : null);
        } catch (IndexOutOfBoundsException e) {
            // Retry once with a cleared selection
            ListSelectionModel selectionModel = gridView.getSelectionModel();
            selectionModel.setValueIsAdjusting(true);
            selectionModel.clearSelection();
            selectionModel.setAnchorSelectionIndex(-1);
            selectionModel.setLeadSelectionIndex(-1);
            selectionModel.setValueIsAdjusting(false);
            // This second attempt is not guarded, so an exception here reaches the caller.
            gridView.setRowFilter(filter != null ? new ListPredicateRowFilter(filter) : null);
        }
        // A new filter can need new metadata fields, so indexing requirements are checked again,
        // followed by a thumbnail and status refresh.
        refreshItemsIfNeeded(IndexAggressiveness.NORMAL);
        updateThumbnails();
        scheduleStatusUpdate();
    }

    /**
     * Same snapshot check as updateGridFilter, but for the table's row filter; it also triggers
     * loading of the state of the rows that became visible.
     */
    private void updateListFilter() {
        ThreadChecks.assertEventDispatchThread();
        List<Predicate<BrowseItem>> filterItems = filter != null ? filter.getPredicates() : null;
        LOG.trace("Ensure list view filter is up to date: {} vs. {}", filterItems, listFilterItems);
        if (Objects.equals(filterItems, listFilterItems)) {
            LOG.trace("List view filter is up to date, not updating {} == {}", filterItems, listFilterItems);
            return;
        }
        LOG.trace("List view filter is updated to {}", filterItems);
        listFilterItems = filterItems != null ? Lists.newArrayList(filterItems) :
                Collections.<Predicate<BrowseItem>>emptyList();
        listTable.setRowFilter(filter != null ? new TablePredicateRowFilter(filter) : null);
        refreshItemsIfNeeded(IndexAggressiveness.NORMAL);
        updateThumbnails();
        scheduleStatusUpdate();
        refreshDebouncer.trigger();
    }

    /**
     * Applies the stored sort state to the visible view, or to both views in detail mode, where
     * ensureDetailIfIdle may then return to the collection view.
     */
    private void reapplySorting() {
        if (viewMode == ViewMode.LIST) {
            updateListSorting();
        } else if (viewMode == ViewMode.GRID) {
            updateGridSorting();
        } else if (viewMode == ViewMode.DETAIL) {
            updateGridSorting();
            updateListSorting();
            ensureDetailIfIdle();
        }
    }

    /**
     * Adjusts the sort comparator and order if necessary.  If any values are null, no sorting is performed. If
     * the comparator or sort order is different from the currently applied ones, the sort order is applied.
     */
    private void updateListSorting() {
        ThreadChecks.assertEventDispatchThread();
        if (sortComparator == null || sortOrder == null) {
            return;
        }
        LOG.debug("Ensuring list view sorting is up to date  {}, {}", sortComparator, sortOrder);
        // The applied values break a loop: setSortOrder fires the table's SORT_ORDER_CHANGED
        // event, whose listener calls this method again, which then returns here because nothing
        // changed.
        if (Objects.equals(sortComparator, appliedListComparator) && Objects.equals(sortOrder, appliedListOrder)) {
            LOG.debug("No list view sorting necessary {}, {}", sortComparator, sortOrder);
            return;
        }
        appliedListComparator = sortComparator;
        appliedListOrder = sortOrder;

        TableColumnModel cm = listTable.getColumnModel();
        // The column is chosen by comparing comparators, so a sort field whose comparator no table
        // column uses changes no column order; the applied values are still recorded.
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumnExt col = (TableColumnExt) cm.getColumn(i);
            if (sortComparator.getComparator().equals(col.getComparator())) {
                listTable.setSortOrder(i, sortOrder);
                break;
            }
        }
        syncSortControls();
        refreshItemsIfNeeded(IndexAggressiveness.NORMAL);
        updateThumbnails();
        refreshDebouncer.trigger();
    }

    /**
     * Applies the sort comparator and order to the grid view if they differ from the ones applied last. Null
     * values are not applied.
     */
    private void updateGridSorting() {
        LOG.debug("Ensuring grid view sorting is up to date  {}, {}", sortComparator, sortOrder);
        // Unlike the list version, null values pass this check and are recorded; the comparator
        // and order are each applied only when non-null.
        if (Objects.equals(sortComparator, appliedGridComparator) && Objects.equals(sortOrder, appliedGridOrder)) {
            LOG.debug("No grid view sorting necessary {}, {}", sortComparator, sortOrder);
            return;
        }
        appliedGridComparator = sortComparator;
        appliedGridOrder = sortOrder;
        if (sortComparator != null) {
            // The sorter is told to sort right after the comparator changes, before the order is
            // set.
            gridView.setComparator(sortComparator);
            ((DefaultRowSorter) gridView.getRowSorter()).sort();
        }
        if (sortOrder != null) {
            gridView.setSortOrder(sortOrder);
        }
        syncSortControls();
        updateThumbnails();
        refreshItemsIfNeeded(IndexAggressiveness.NORMAL);
    }

    /**
     * Sets the combo box or sort button according to the current sort state, if there is work to do.
     */
    private void syncSortControls() {
        ThreadChecks.assertEventDispatchThread();
        if (sortComparator == null) {
            return;
        }
        if (!sortComparator.equals(sortCombo.getSelectedItem())) {
            sortCombo.setSelectedItem(sortComparator);
        }
        if (!sortOrder.equals(sortButton.getDirection().getState())) {
            sortButton.setDirection(SortDirection.of(sortOrder));
        }
    }

    /** Copies the current selection into the grid view's selection model */
    private void syncGridSelection() {
        ThreadChecks.assertEventDispatchThread();
        if (selectionModel == null) {
            return;
        }
        ListSelectionModel trg = gridView.getSelectionModel();
        if (selectionModel != trg) {
            copySelection(selectionModel, trg);
        }
    }

    /** Copies the current selection into the list view's selection model */
    private void syncListSelection() {
        ThreadChecks.assertEventDispatchThread();
        if (selectionModel == null) {
            return;
        }
        ListSelectionModel trg = listTable.getSelectionModel();
        if (selectionModel != trg) {
            copySelection(selectionModel, trg);
        }
    }

    /**
     * Copies selected rows index by index within the source's min–max range inside one adjusting
     * batch, so listeners of the target see one settled change. Indexes are copied unchanged, so
     * they are view rows of the source view.
     */
    private static void copySelection(ListSelectionModel src, ListSelectionModel trg) {
        trg.setValueIsAdjusting(true);
        trg.clearSelection();
        int lead = src.getMinSelectionIndex();
        int last = src.getMaxSelectionIndex();
        for (int i = lead; i <= last; ++i) {
            if (src.isSelectedIndex(i)) {
                trg.addSelectionInterval(i, i);
            }
        }
        // Lead and anchor are taken over from the source's lead index
        int lastIndex = src.getLeadSelectionIndex();
        SwingXUtilities.setLeadAnchorWithoutSelection(trg, lastIndex, lastIndex);
        trg.setValueIsAdjusting(false);
    }

    /**
     * Gets the current filter predicate, if there is any
     *
     * @return The current filter predicate, or null if there is none.
     */
    public Predicate<BrowseItem> getFilter() {
        return filter;
    }

    /**
     * Forwards listeners to all three views instead of the panel, because the views cover the
     * panel and receive the mouse events.
     */
    @Override
    public synchronized void addMouseListener(MouseListener l) {
        listTable.addMouseListener(l);
        gridView.addMouseListener(l);
        detailView.getComponent().addMouseListener(l);
    }

    public void addViewModeListener(ViewModeObserver l) {
        viewModeListeners.add(l);
    }

    public BrowseItem getItemAt(int i) {
        ThreadChecks.assertEventDispatchThread();
        return browseModel.getItem(toModelRow(i));
    }

    /**
     * The row count comes from the view in use, or from the last collection view in detail mode;
     * for the grid it is the sorter's view row count, which counts only rows that pass the filter.
     */
    public int getRowCount() {
        ThreadChecks.assertEventDispatchThread();
        return viewMode == ViewMode.LIST || (viewMode == ViewMode.DETAIL && lastCollectionMode == ViewMode.LIST)
                ? listTable.getRowCount() : gridView.getRowSorter().getViewRowCount();
    }

    /**
     * Returns -1 when the item is not in the model; otherwise it returns the view row under the
     * current sorter.
     */
    public int indexOfItem(final BrowseItem item) {
        int modelIndex = browseModel.findIndex(item.getVolume(), item.getPath());
        return modelIndex == -1 ? -1 : toViewRow(modelIndex);
    }

    public List<BrowseItem> getItems() {
        return new ItemList(this);
    }

    /**
     * Invalidates the items in the visible range and starts a refresh task for them with the index
     * node of the current folder.
     */
    public void refreshItems() {
        LOG.debug("Refresh called on panel for {}", browseModel.getSource().getDescription());
        ThreadChecks.assertEventDispatchThread();

        final List<BrowseItem> items = StreamSupport.stream(getVisibleRange().spliterator(), false)
                .map(index -> browseModel.getItem(toModelRow(index)))
                .toList();
        items.forEach(BrowseItem::invalidate);
        IndexNode index = getBrowseContainer().getIndex().getTree().getNode(getCurrentPath());
        ItemsRefreshTask task = new ItemsRefreshTask(this, items, index);
        task.execute();
    }

    /**
     * Starts a folder indexing pass with priority 300 using the metadata fields of the current
     * requirements; without requirements (no filter yet) it only logs.
     */
    public void refreshFolderIndex(@Nonnull MediaProvider source, @Nonnull VirtualPath path, @Nonnull IndexAggressiveness aggressiveness, @Nonnull Object result, boolean recursive, boolean force) {
        IndexRequirements requiredIndex = buildIndexRequirements();
        if (requiredIndex == null) {
            LOG.warn("Refresh folder index called without existing indexing requirements. path={}", Formatting.format((Object) path));
            return;
        }
        startIndexingForPath(source, path, aggressiveness, recursive, 300, result, force, requiredIndex.fields);
    }

    /**
     * Mode changes to the same mode are not reported, so observers only see real transitions.
     */
    private void notifyViewModeChanged(ViewMode from, ViewMode to) {
        ThreadChecks.assertEventDispatchThread();
        if (from == to) { //ignore mode change to same view
            return;
        }
        for (ViewModeObserver o : viewModeListeners) {
            o.viewModeChanged(from, to);
        }
    }

    /**
     * Inclusive range of visible view rows, or (-1, -1) in detail mode.
     */
    final VisibleRange getVisibleRange() {
        ThreadChecks.assertEventDispatchThread();
        if (viewMode == ViewMode.GRID) {
            return new VisibleRange(gridView.getFirstVisibleIndex(), gridView.getLastVisibleIndex());
        } else if (viewMode == ViewMode.LIST) {
            Rectangle r = listTable.getVisibleRect();
            // The top-left and bottom-left pixels of the visible rectangle decide the first and
            // last visible rows.
            int min = listTable.rowAtPoint(new Point(r.x, r.y));
            int max = listTable.rowAtPoint(new Point(r.x, r.y + r.height - 1));
            // The bottom of the visible area may lie below the last row; the last row is visible then.
            if (min != -1 && max == -1) {
                // For example, 10 rows of 20 px in a 500 px tall viewport: the bottom pixel hits
                // no row, so max becomes row 9.
                max = listTable.getRowCount() - 1;
            }
            return new VisibleRange(min, max);
        } else {
            return new VisibleRange(-1, -1);
        }
    }

    void updateThumbnails() {
        if (viewMode == ViewMode.GRID ) {
            thumbnailDebouncer.trigger();
        } else if (viewMode == ViewMode.LIST && listTable.getColumnExt("Thumbnail").isVisible()) {
            // Do not refresh without visible thumbnail column.
            thumbnailDebouncer.trigger();
        }
    }

    private Action createBrowseAction() {
        return new BrowseAction(this);
    }

    /**
     * Builds the table view: its selection model, transfer handler and key bindings, the column
     * setup from BrowseColumn, and a row sorter listener that feeds header clicks back into the
     * shared sort state.
     */
    private void createTable() {
        JPanel listPanel = new JPanel(new GridLayout());
        listPanel.setInheritsPopupMenu(true);

        TableModel tableModel = this.browseModel.getTableModel();
        listTable = new ItemTable(this, tableModel);
        listTable.setInheritsPopupMenu(true);
        // Stops typing in the table from starting a cell edit.
        listTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
        listTable.getTableHeader().setReorderingAllowed(true);
        listTable.setSelectionModel(createSelectionModel());
        listTable.setAutoCreateRowSorter(true);
        listTable.setDragEnabled(true);
        ItemTransferHandler transferHandler = injector.createChild()
                .with(n -> n.bind(BrowsePanel.class, () -> this))
                .get(ItemTransferHandler.class);
        listTable.setTransferHandler(transferHandler);
        listTable.setColumnControlVisible(true);
        installKeyBindings(listTable);
        TableUtils.addToPreferredWidth(listTable, (int) DpiScaler.deviceScale());
        listTable.setRowHeight(DpiScaler.scale(20));
        listTable.setDragEnabled(true);
        listTable.getSelectionModel().addListSelectionListener(new SelectionListener(this));
        listTable.setForeground(Colors.WHITE_216);
        listTable.setSelectionForeground(Colors.WHITE);

        BrowseColumnContext context = new BrowseColumnContext(this, listTable, preferenceStore);
        // Column setup is matched by position: the i-th BrowseColumn entry configures the i-th
        // column, hidden ones included.
        for (int i = 0; i < BrowseColumn.columns.size(); i++) {
            TableColumnExt column = (TableColumnExt) listTable.getColumns(true).get(i);
            BrowseColumn.columns.get(i).apply(column, context);
        }

        listTable.getColumnModel().addColumnModelListener(new ColumnModelListener(this));

        this.listSelectionHelper = SelectionHelper.create(listTable, browseModel.getTableModel(), this::selection,
                (c) -> c, SelectionHelper.DEFAULT_OPTIONS, null, 1);

        // Header clicks change the sort keys; the first key's column is mapped back to its
        // SortField through the column comparator and stored, so the grid and the combo box can
        // follow it.
        listTable.getRowSorter().addRowSorterListener((e) -> {
            if (e.getType() != RowSorterEvent.Type.SORT_ORDER_CHANGED) {
                return;
            }
            final List<? extends RowSorter.SortKey> keys = e.getSource().getSortKeys();
            if (keys.isEmpty()) {
                return;
            }
            final RowSorter.SortKey key = keys.getFirst();
            this.sortComparator = (SortField) ((TableColumnExt) listTable.getColumns(true).stream().filter(column -> column.getModelIndex() == key.getColumn()).findFirst().get()).getComparator();
            this.sortOrder = key.getSortOrder();
            updateListSorting();
        });

        this.listScroll = new JScrollPane(listTable);
        listScroll.setInheritsPopupMenu(true);
        listScroll.setBorder(BorderFactory.createEmptyBorder());
        listScroll.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                // Only settled scroll positions refresh thumbnails and visible item state, not
                // each step of a drag.
                if (!e.getValueIsAdjusting()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Scroll by {}: {}", e.getValue(), e);
                    }
                    updateThumbnails();
                    refreshDebouncer.trigger();
                }
            }
        });
        if (!(Platform.isWindows())) {
            listScroll.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(5));
        }
        listScroll.getVerticalScrollBar().putClientProperty("JScrollBar.fastWheelScrolling", true);

        listPanel.add(listScroll);

        cardPanel.add(listPanel, ViewMode.LIST.name());
    }

    /**
     * Binds the detail, cut and paste actions while the view has focus, and maps the rename key
     * stroke and the typed digits 0–5, with and without shift, to a no-op action.
     */
    private void installKeyBindings(JComponent component) {
        ContextMenuActionHandler contextMenuActionHandler = new ContextMenuActionHandler(this, injector.get(NavigatorModel.class).getSelectedPaths(), injector);
        ActionBinder.forComponent(component, WHEN_FOCUSED)
                .put("ShowDetail", new ShowDetailAction(this))
                .put("cut", ActionConstants.NO_OP)
                .put("paste", contextMenuActionHandler)
                .register();
        ActionMap am = component.getActionMap();
        InputMap im = component.getInputMap(WHEN_FOCUSED);
        InputMap imAncestor = component.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        KeyStroke ks = KeyStrokes.of(CommonKeyStrokes.getRenameKeyStroke());
        // The rename stroke is disabled in both the focused and the ancestor input map.
        im.put(ks, "disabled");
        imAncestor.put(ks, "disabled");
        am.put("disabled", ActionConstants.NO_OP);

        // Disable the typed digit keys
        ArrayList<KeyStroke> typeStrokes = Lists.newArrayList(KeyStrokes.of("typed 0"), KeyStrokes.of("typed 1"), KeyStrokes.of("typed 2"),
                KeyStrokes.of("typed 3"), KeyStrokes.of("typed 4"), KeyStrokes.of("typed 5"),
                KeyStrokes.of("shift typed 0"), KeyStrokes.of("shift typed 1"),
                KeyStrokes.of("shift typed 2"), KeyStrokes.of("shift typed 3"),
                KeyStrokes.of("shift typed 4"), KeyStrokes.of("shift typed 5"));
        typeStrokes.forEach(stroke -> imAncestor.put(stroke, "disabled"));
    }

    /**
     * Run by refreshDebouncer: cancels earlier visible-item indexing keyed by listTable, then
     * indexes the visible items that are not loaded yet with file, descriptive and technical
     * metadata at priority 200, keyed by listTable again.
     */
    private void loadVisibleThumbnails() {
        MediaProvider provider = browseModel.getSource();
        provider.cancelIndexing(listTable);
        final VisibleRange visibleRange = getVisibleRange();
        LOG.debug("Updating visible items state for range: {}", visibleRange);
        List<VirtualPath> invalidList = Lists.newArrayList();
        for (Integer i : visibleRange) {
            final int modelRow = toModelRow(i);
            final BrowseItem item = browseModel.getItem(modelRow);
            LOG.trace("View [{}], Model [{}]:{}", i, modelRow, item);
            if (!item.isLoaded()) {
                invalidList.add(item.getPath());
            }
        }
        if (!invalidList.isEmpty()) {
            MetadataField[] fields = new MetadataField[] { MetadataField.FILE_DATA, MetadataField.DESCRIPTIVE_METADATA, MetadataField.TECHNICAL_METADATA };
            startIndexingForItems(provider, invalidList, 200, listTable, fields);
        }
    }

    private GridList<BrowseItem> createGridModel() {
        return new GridList<>(browseModel.getListModel()) ;
    }

    @SuppressWarnings("unchecked")
    private void createGrid() {
        JPanel gridPanel = new JPanel(new GridLayout());
        gridPanel.setInheritsPopupMenu(true);

        gridView = createGridModel();
        gridView.setInheritsPopupMenu(true);
        gridView.setCellSize(THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        gridView.setSelectionModel(createSelectionModel());
        gridView.setDragEnabled(true);

        ItemTransferHandler transferHandler = injector.createChild()
                .with(n -> n.bind(BrowsePanel.class, () -> this))
                .get(ItemTransferHandler.class);
        gridView.setTransferHandler(transferHandler);

        gridView.setAutoCreateRowSorter(true);
        GridDragSupport.install(gridView);

        installKeyBindings(gridView);
        gridView.getSelectionModel().addListSelectionListener(new SelectionListener(this));
        GridCellRenderer renderer = new GridCellRenderer(gridView);
        // A click count of Integer.MAX_VALUE means no number of clicks starts editing a cell.
        renderer.setClickCountToStart(Integer.MAX_VALUE);
        this.gridSelectionHelper = SelectionHelper.create(gridView, browseModel.getListModel(), this::selection,
                (c) -> ((ListItemRenderer)c).getLabel(), SelectionHelper.DEFAULT_OPTIONS, renderer);

        this.gridScroll = new JScrollPane(gridView);
        gridScroll.setInheritsPopupMenu(true);
        gridScroll.getVerticalScrollBar().putClientProperty("JScrollBar.fastWheelScrolling", true);
        gridScroll.setBorder(BorderFactory.createEmptyBorder());
        gridPanel.add(gridScroll, BorderLayout.CENTER);

        gridScroll.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (!e.getValueIsAdjusting()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Scroll by {}: {}", e.getValue(), e);
                    }
                    updateThumbnails();
                    refreshDebouncer.trigger();
                }
            }
        });

        // Listens to item changes of the shared model, the same model whose list model backs this
        // grid.
        browseModel.addListener(new ItemsChangeListener(this));
        cardPanel.add(gridPanel, ViewMode.GRID.name());
    }

    /**
     * Each view gets its own model; settled changes refresh the menu state while keeping the
     * menu's item selection.
     */
    private ListSelectionModel createSelectionModel() {
        ListSelectionModel result = new DefaultListSelectionModel();
        result.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                scheduleMenuUpdate(true);
            }
        });
        return result;
    }

    private void createDetailView() {
        detailView = injector.getInstance(ItemBrowserView.class, this);
        cardPanel.add(detailView.getComponent(), ViewMode.DETAIL.name());
    }

    /**
     * The detail toolbar is added under the DETAIL name and the sort and filter toolbar under the
     * GRID name; applyViewMode depends on this order and on these names.
     */
    private JPanel createViewCards() {
        JPanel viewCardsHost = new JPanel(new CardLayout());
        viewCardsHost.add(createGridToolbar(), ViewMode.DETAIL.name());
        viewCardsHost.add(createListToolbar(), ViewMode.GRID.name());
        return viewCardsHost;
    }

    /**
     * Toolbar for detail view with history buttons, drill-down toggle, view mode buttons and item
     * stepping controls.
     */
    private JPanel createGridToolbar() {
        final MigLayout mig = new MigLayout("insets 0 0 0 0, gap 0 0",
                Spacing.EDGE + "[]" + Spacing.GAP / 2 +
                        "[]" + Spacing.GAP +
                        "[]" + Spacing.GAP +
                        "[]push[]" + Spacing.WIDE_GAP + "[]" +
                        Spacing.EDGE, "[" + DpiScaler.scale(52) + "]");
        JPanel toolbar = new JPanel(mig);
        toolbar.setBackground(Colors.PANEL_BACKGROUND);
        toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.DARK_BROWN));

        toolbar.add(createBackButton());
        toolbar.add(createForwardButton());
        toolbar.add(createFolderToggle());
        toolbar.add(new SegmentedPanel(1, createViewModeButtons().getElements()));
        final JLabel iterationIndicator = new JLabel("");
        StyleClassUtils.addStyleClasses(iterationIndicator, StyleClass.LABEL);
        // Shows a 1-based position, e.g. index 0 of 12 is shown as 1 and 12.
        iterationIndicator.setText(Resources.formatText("BrowsePanel.Toolbar.Iteration.Position",
                iteration.position().getIndex() + 1, iteration.position().getCount()));

        JButton prev = new JButton(SwingResources.createIcon("angle-left", IconSize.REGULAR, Colors.SURFACE_COLOR));
        StyleClassUtils.addStyleClasses(prev, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);
        prev.addActionListener(e -> previousItemIfDetail());
        JButton next = new JButton(SwingResources.createIcon("angle-right", IconSize.REGULAR, Colors.SURFACE_COLOR));
        StyleClassUtils.addStyleClasses(next, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        next.addActionListener(e -> nextItemIfDetail());

        toolbar.add(iterationIndicator);
        toolbar.add(new SegmentedPanel(1, prev, next));
        // Keeps the position label, the enabled state of the prev and next buttons and the
        // broadcast selection in step with the iteration; a negative index empties the label.
        iteration.addListener((o, state) -> {
            if (state.getIndex() >= 0) {
                iterationIndicator.setText(Resources.formatText("BrowsePanel.Toolbar.Iteration.Position",
                        state.getIndex() + 1, state.getCount()));
            } else {
                iterationIndicator.setText("");
            }
            prev.setEnabled(state.hasPrevious());
            next.setEnabled(state.hasNext());
            selectionBroadcaster.update(selection());
        });
        return toolbar;
    }

    /**
     * Toolbar for the grid and list views: history, drill-down toggle, view mode buttons, type
     * toggles, time filter combo, sort controls, search field and the filters menu. The mig spec
     * reserves one column per component in this add order.
     */
    private JPanel createListToolbar() {
        final MigLayout mig = new MigLayout("hidemode 3, insets 0 0 0 0, gap 0 0",
                Spacing.EDGE + "[]" + Spacing.GAP / 2 +
                        "[]" + Spacing.GAP +
                        "[]" + Spacing.GAP +
                        "[]" + Spacing.GAP +
                        "[]" + (Spacing.GAP + DpiScaler.scale(3)) +
                        "[]" + "1" +
                        "[]" + (Spacing.GAP + DpiScaler.scale(3)) +
                        "[]" + "1" +
                        "[]" + "0" +
                        "[]push" +
                        "[fill, " + DpiScaler.scale(200) + "]" + Spacing.GAP +
                        "[]" +
                        Spacing.EDGE, "[" + DpiScaler.scale(52) + "][0:p]");
        JXPanel toolbar = new JXPanel(mig);
        toolbar.setBackground(Colors.PANEL_BACKGROUND);
        toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.DARK_BROWN));

        toolbar.add(createBackButton());
        toolbar.add(createForwardButton());
        toolbar.add(createFolderToggle());
        toolbar.add(new SegmentedPanel(1, createViewModeButtons().getElements()));

        createSortControls();
        typeVideoButton = new JToggleButton(Resources.getText("BrowsePanel.Toolbar.TypeFilters.Video"));
        typeVideoButton.setToolTipText(toolTipFor("Video", true, true, false));
        typeVideoButton.setSelected(false);
        StyleClassUtils.addStyleClasses(typeVideoButton, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);
        typeAudioButton = new JToggleButton(Resources.getText("BrowsePanel.Toolbar.TypeFilters.Audio"));
        typeAudioButton.setToolTipText(toolTipFor("Audio", true, true, false));
        typeAudioButton.setSelected(false);
        StyleClassUtils.addStyleClasses(typeAudioButton, StyleClass.BUTTON_SEGMENT);
        // The Other toggle is only shown and listened to when non-media types are both displayed
        // and indexed; otherwise Image ends the segment and carries the LAST style.
        boolean displayOther = preferences.isEnabled(ServiceFlag.DISPLAY_NON_MEDIA_FILE_TYPES);
        boolean indexOther = preferenceStore.getConfig().getBoolean("indexNonMediaFileTypes");
        typeImageButton = new JToggleButton(Resources.getText("BrowsePanel.Toolbar.TypeFilters.Image"));
        typeImageButton.setToolTipText(toolTipFor("Image", true, true, false));
        typeImageButton.setSelected(false);
        if (displayOther && indexOther) {
            StyleClassUtils.addStyleClasses(typeImageButton, StyleClass.BUTTON_SEGMENT);
        } else {
            StyleClassUtils.addStyleClasses(typeImageButton, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        }
        typeOtherButton = new JToggleButton(Resources.getText("BrowsePanel.Toolbar.TypeFilters.Other"));
        typeOtherButton.setToolTipText(toolTipFor("Other", true, true, false));
        typeOtherButton.setSelected(false);
        StyleClassUtils.addStyleClasses(typeOtherButton, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        final TypeFilterListener quickFilterHandler = new TypeFilterListener(this);
        typeVideoButton.addItemListener(quickFilterHandler);
        typeAudioButton.addItemListener(quickFilterHandler);
        typeImageButton.addItemListener(quickFilterHandler);
        if (displayOther && indexOther) {
            typeOtherButton.addItemListener(quickFilterHandler);
        }
        JComponent[] filterComponents = displayOther && indexOther
                ? new JComponent[] { typeVideoButton, typeAudioButton, typeImageButton, typeOtherButton }
                : new JComponent[] { typeVideoButton, typeAudioButton, typeImageButton };
        toolbar.add(new SegmentedPanel(1, filterComponents));

        this.timeFilterCombo = new JComboBox<>(new ListComboModel(timeFilters));
        timeFilterCombo.setMaximumRowCount(20);
        // Replaces the time filter with the selected entry and applies the filter. An item
        // listener runs for both the deselect and select events of one change; both runs read the
        // current selection.
        timeFilterCombo.addItemListener((e) -> {
            filter.remove(ModifiedSinceFilter.class);
            filter.add((ModifiedSinceFilter)timeFilterCombo.getSelectedItem());
            filter.apply();
        });

        toolbar.add(new JLabel(Resources.getText("BrowsePanel.Labels.TimeFilters")));
        toolbar.add(timeFilterCombo);
        toolbar.add(sortLabel);
        toolbar.add(sortCombo);
        toolbar.add(sortButton);

        searchField = createSearchField();
        toolbar.add(searchField);

        // The menu is rebuilt each time it is built: file, descriptive and media groups. Some
        // media entries depend on the platform, the diagnostics flag and a development system
        // property.
        toolbar.add(new MenuButtonBuilder(Resources.getText("BrowsePanel.Filters.Title"), (m) -> {
            m.removeAll();
            List<Action> cat = new ArrayList<>();
            cat.add(new SizeFilterAction(this, Resources.getText("BrowsePanel.Filters.Size.Name"), toolbar));
            cat.add(new DateFilterAction(this, Resources.getText("BrowsePanel.Filters.Date.Name"), toolbar));
            cat.add(new FolderNameFilterAction(this, Resources.getText("BrowsePanel.Filters.FolderName.Name"), toolbar));
            MenuBuilder.addItemGroup(m, Resources.getText("BrowsePanel.Filters.Categories.File"), cat.toArray(new Action[]{}));
            cat = new ArrayList<>();
            cat.add(new RatingFilterAction(this, Resources.getText("BrowsePanel.Filters.Rating.Name"), toolbar));
            cat.add(new TimedSelectionFilterAction(this, Resources.getText("BrowsePanel.Filters.TimedSelection.Name"), toolbar));
            cat.add(new TagFilterAction(this, Resources.getText("BrowsePanel.Filters.Tag.Name"), toolbar));
            cat.add(new OtherFieldsFilterAction(this, Resources.getText("BrowsePanel.Filters.OtherFields.Name"), toolbar));
            MenuBuilder.addItemGroup(m, Resources.getText("BrowsePanel.Filters.Categories.Descriptive"), cat.toArray(new Action[]{}));
            cat = new ArrayList<>();
            cat.add(new DurationFilterAction(this, Resources.getText("BrowsePanel.Filters.Duration.Name"), toolbar));
            cat.add(new AudioCodecFilterAction(this, Resources.getText("BrowsePanel.Filters.AudioCodec.Name"), toolbar));
            cat.add(new VideoCodecFilterAction(this, Resources.getText("BrowsePanel.Filters.VideoCodec.Name"), toolbar));
            cat.add(new ResolutionFilterAction(this, Resources.getText("BrowsePanel.Filters.Resolution.Name"), toolbar));
            cat.add(new FramerateFilterAction(this, Resources.getText("BrowsePanel.Filters.Framerate.Name"), toolbar));
            cat.add(new SpanningFilterAction(this, Resources.getText("BrowsePanel.Filters.Spanning.Name"), toolbar));
            if (Platform.isMac()) {
                cat.add(new FcpxFilterAction(this, Resources.getText("BrowsePanel.Filters.FCPX.Name"), toolbar));
            }
            if (preferences.isEnabled(ServiceFlag.DIAGNOSTICS)) {
                cat.add(new StartTimeFilterAction(this, Resources.getText("BrowsePanel.Filters.StartTime.Name"), toolbar));
            }
            if (Boolean.getBoolean("de.lanteno.developmentMode")) {
                cat.add(new PixelFormatFilterAction(this, Resources.getText("BrowsePanel.Filters.PixelFormat.Name"), toolbar));
            }
            MenuBuilder.addItemGroup(m, true, Resources.getText("BrowsePanel.Filters.Categories.Media"), cat.toArray(new Action[]{}));
        }).build(), "wrap");

        return toolbar;
    }

    /**
     * The toggle runs the drill-down action; the normal and selected icons differ only in whether
     * the surface color is used as override or label color.
     */
    private JToggleButton createFolderToggle() {
        Action action = new ToggleDrilldownAction(injector,
                injector.get(NavigatorModel.class),
                eventBus);
        JToggleButton toggle = new JToggleButton(action);
        toggle.setIcon(StatusIconBuilder.create(IconType.FOLDER)
                .setFlags(IconFlag.DRILLDOWN, IconFlag.READABLE, IconFlag.WRITEABLE)
                .setColorOverride(Colors.SURFACE_COLOR)
                .build());
        toggle.setSelectedIcon(StatusIconBuilder.create(IconType.FOLDER)
                .setFlags(IconFlag.DRILLDOWN, IconFlag.READABLE, IconFlag.WRITEABLE)
                .setLabelColor(Colors.SURFACE_COLOR)
                .build());
        return toggle;
    }

    /**
     * The enabled state follows the history through its listener, and the initial state is read
     * once here.
     */
    private JButton createForwardButton() {
        JButton forward = new JButton(SwingResources.createIcon( IconName.ARROW_RIGHT.getFileName(), IconSize.SMALL, Colors.SURFACE_COLOR));
        StyleClassUtils.addStyleClasses(forward, StyleClass.NAKED, StyleClass.EMPHASIZED);
        forward.setToolTipText(Resources.getText("History.Actions.Forward.Description"));
        forward.addActionListener(e -> history.forward());
        history.addForwardListener((o, b) -> forward.setEnabled(b));
        forward.setEnabled(history.canForward());
        return forward;
    }

    private JButton createBackButton() {
        JButton back = new JButton(SwingResources.createIcon( IconName.ARROW_LEFT.getFileName(), IconSize.SMALL, Colors.SURFACE_COLOR));
        StyleClassUtils.addStyleClasses(back, StyleClass.NAKED, StyleClass.EMPHASIZED);
        back.setToolTipText(Resources.getText("History.Actions.Back.Description"));
        back.addActionListener(e -> history.back());
        history.addBackListener((o, b) -> back.setEnabled(b));
        back.setEnabled(history.canBack());
        return back;
    }

    /**
     * Builds a resource key from the format: ("Video", true, true, false) gives
     * "BrowsePanel.ToolTip.QuickFilter.Video.ShowOnly", while show false with all true gives
     * "BrowsePanel.ToolTip.QuickFilter.All.Show".
     */
    private String toolTipFor(String type, boolean show, boolean only, boolean all) {
        return !show && all ? Resources.getText(toolTipFormat.format(new Object[] { "All", "Show", "" }))
                : Resources.getText(toolTipFormat.format(new Object[] { type, show ? "Show" : "Hide", only ? "Only" : "" }));
    }

    /**
     * Builds three exclusive toggles in a new ButtonGroup for each toolbar; a
     * ViewModeButtonsUpdater added to the library model is given the three buttons.
     */
    private ButtonGroup createViewModeButtons() {
        JToggleButton grid = new JToggleButton(createViewAction(ViewMode.GRID, SwingResources.createIcon(IconName.VIEW_TILES.getFileName(), IconSize.REGULAR, Colors.SURFACE_COLOR),
                Resources.getText("BrowsePanel.ToolTip.ViewAsGrid")));
        StyleClassUtils.addStyleClasses(grid, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);
        JToggleButton list = new JToggleButton(createViewAction(ViewMode.LIST, SwingResources.createIcon(IconName.VIEW_LIST.getFileName(), IconSize.REGULAR, Colors.SURFACE_COLOR),
                Resources.getText("BrowsePanel.ToolTip.ViewAsList")));
        StyleClassUtils.addStyleClasses(list, StyleClass.BUTTON_SEGMENT);
        JToggleButton detail = new JToggleButton(createViewAction(ViewMode.DETAIL, SwingResources.createIcon(IconName.VIEW_DETAIL.getFileName(), IconSize.REGULAR, Colors.SURFACE_COLOR),
                Resources.getText("BrowsePanel.ToolTip.ViewAsDetail")));
        StyleClassUtils.addStyleClasses(detail, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);

        injector.get(LibraryModel.class).addListener(new ViewModeButtonsUpdater(this, grid, list, detail));
        ViewMode viewMode = getViewMode();
        grid.setSelected(viewMode == ViewMode.GRID);
        list.setSelected(viewMode == ViewMode.LIST);
        detail.setSelected(viewMode == ViewMode.DETAIL);
        ButtonGroup result = new ButtonGroup();
        result.add(grid);
        result.add(list);
        result.add(detail);
        return result;
    }

    private Action createViewAction(ViewMode mode, Icon icon, String toolTip) {
        AbstractAction action = new ViewModeAction(this, mode);
        action.putValue(Action.SHORT_DESCRIPTION, toolTip);
        action.putValue(Action.LARGE_ICON_KEY, icon);
        return action;
    }

    /**
     * Sort combo listing BrowseItem.COMPARATORS and a direction toggle, both sharing one listener
     * that stores the sort state.
     */
    private void createSortControls() {
        sortLabel = new JLabel(Resources.getText("BrowsePanel.Labels.SetUpSortControls"));

        ListComboModel<SortField> sortModel = new ListComboModel<>(BrowseItem.COMPARATORS);
        sortButton = new SortToggle(SortDirection.DOWN);
        StyleClassUtils.addStyleClasses(sortButton, StyleClass.NAKED);

        sortCombo = new JComboBox<>(sortModel);
        sortCombo.setMaximumRowCount(20);
        ComboRenderers.install(sortCombo, (c) -> {
            return c == null ? "" : Resources.getText("BrowsePanel.TableColumns." + c.getKey());
        });
        ActionListener sortChanged = (e) -> {
            // A click on the direction button flips it before the new state is read.
            if (e.getSource() == sortButton) {
                sortButton.toggle();
            }
            SortField cmp = (SortField) sortModel.getSelectedItem();
            final SortField comparator;
            // The default sort gets NAME as its tie-breaker; any other field gets DEFAULT as its
            // tie-breaker.
            if (cmp == BrowseItem.DEFAULT) {
                comparator = BrowseItem.combine(cmp, BrowseItem.NAME);
            } else {
                comparator = BrowseItem.combine(cmp, BrowseItem.DEFAULT);
            }
            sortComparator = comparator;
            sortOrder = sortButton.getDirection().getState();
            if (!initializing) {
                reapplySorting();
            }
        };

        sortCombo.addActionListener(sortChanged);
        sortButton.addActionListener(sortChanged);
     }

    /**
     * Instant mode fires an action on each edit; each one rebuilds the search part of a filter
     * from this panel and applies it, so a blank or empty text just removes the text filter.
     */
    private JXSearchField createSearchField() {
        JXSearchField field = new JXSearchField();
        field.setSearchMode(JXSearchField.SearchMode.INSTANT);
        field.setLayoutStyle(JXSearchField.LayoutStyle.MAC);
        field.setPrompt(Resources.getText("BrowsePanel.TextFields.DefaultText"));
        field.setBackground(Colors.PANEL_BACKGROUND);
        field.addActionListener(e -> {
            final String text = field.getText().trim();
            FilterFactory filter = FilterFactory.create(this);
            filter.remove(SearchFilter.class);
            if (!Strings.isNullOrEmpty(text)) {
                filter.add(FilterFactory.createTextFilter(text));
            }
            filter.apply();
        });
        return field;
    }

    /**
     * Folder of the current folder filter, or VirtualPath.EMPTY when there is none; the filter
     * field must already be set.
     */
    final VirtualPath getCurrentPath() {
        FolderFilter filter = this.filter.get(FolderFilter.class);
        return filter != null ? filter.getFolder() : VirtualPath.EMPTY;
    }

    /**
     * Collects what indexing must provide for the current view: the folder, the drill-down flag
     * from the navigator, and the union of fields needed by the filter parts and the sort field.
     * Returns null until a filter is applied.
     */
    final IndexRequirements buildIndexRequirements() {
        if (filter == null) {
            return null;
        }
        final VirtualPath path = getCurrentPath();
        Set<MetadataField> fields = new HashSet<>();
        final boolean drillDown = injector.get(NavigatorModel.class).isDrillDown(browseModel.getSource(), path);
        for (final FieldSource f : filter.getAll(FieldSource.class)) {
            fields.addAll(f.getFields());
        }
        if (sortComparator != null) {
            fields.addAll(sortComparator.getFields());
        }
        // Descriptive metadata is always required.
        fields.add(MetadataField.DESCRIPTIVE_METADATA);
        return new IndexRequirements(path, drillDown, fields.toArray(new MetadataField[]{}));
    }

    /**
     * Starts indexing of the current folder if the index requirements changed or a refresh is requested.
     */
    private void refreshItemsIfNeeded(IndexAggressiveness aggressiveness) {
        LOG.debug("Updating index if necessary, aggressiveness = {}", aggressiveness);
        IndexRequirements requiredIndex = buildIndexRequirements();
        if (requiredIndex == null) {
            LOG.debug("No index update necessary, skipping");
            return;
        }
        if (requiredIndex.equals(lastIndexRequest) && IndexAggressiveness.REFRESH != aggressiveness) {
            LOG.debug("Indexing requirements have not changed, not indexing, current indexing requirements {}, last indexed for {}", requiredIndex, lastIndexRequest);
            return;
        }
        MediaProvider source = browseModel.getSource();
        indexIncomplete = false;
        VirtualPath path = requiredIndex.path;
        boolean drillDown = requiredIndex.recursive;

        LOG.debug("Browsepanel requires updating index for {}:{}, recursive = {}", source.getDescription(), path, drillDown);
        source.cancelIndexing(this);
        lastIndexRequest = requiredIndex;
        indexResult = null;
        startIndexingForPath(source, path, aggressiveness, drillDown, 200, this, false, requiredIndex.fields);
    }

    private void addFilterRow(JXPanel toolbar, PreviewPanel panel) {
        final JPanel container = new JPanel();
        container.setName(FILTER_PANEL_NAME);
        container.setOpaque(false);
        container.setLayout(new MigLayout(DpiScaler.insets(6, 0, 6, 0) + ", fill",
                "[fill]" +
                        "push" +
                        "[]" +
                        ""));
        container.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.DARK_BROWN));

        panel.setBackground(Colors.PANEL_BACKGROUND);

        container.add(panel, "ay center");
        final Icon closeIcon = SwingResources.createIcon(IconName.MINUS_CIRCLE.getFileName(), IconSize.REGULAR, Colors.SURFACE_COLOR);
        JButton button = new JButton(closeIcon);
        StyleClassUtils.addStyleClasses(button, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        container.add(button);

        button.addActionListener((e) -> panel.dispose());
        panel.setDisposeCallback((Consumer<PreviewPanel>) (p) -> {
            toolbar.remove(container);
            toolbar.revalidate();
        });

        toolbar.add(container, "newline, span, grow");
        toolbar.revalidate();
    }

    /**
     * Created lazily on first use and then reused.
     */
    public ContextMenu getContextMenu() {
        if (contextMenu == null) {
            contextMenu = new ContextMenu(this);
        }
        return contextMenu;
    }

    /**
     * Refreshes the menu state without keeping the menu's item selection.
     */
    final void scheduleStatusUpdate() {
        scheduleMenuUpdate(false);
    }

    /**
     * Queues an update of the menu state on the event dispatch thread.
     *
     * @param keepSelection Optionally keep selection of item menus.
     */
    private void scheduleMenuUpdate(final boolean keepSelection) {
        // Deferred with invokeLater, so the update reads the view mode and selection after the
        // current event has finished.
        SwingUtilities.invokeLater(() -> {
            if (active && viewMode == ViewMode.DETAIL) {
                // No menu state is published for the detail view.
                eventBus.publish(BrowseStateEvent.of((MenuState) null));
                return;
            }
            final ContextMenu menu = getContextMenu();
            // Only selection-driven updates keep the menu's item selection; status updates reset
            // it.
            if (!keepSelection) {
                menu.resetSelection();
            }
            menu.refresh();
            if (active) {
                eventBus.publish(BrowseStateEvent.of(menu));
            }
        });
    }

    /**
     * One node per volume under the browse panel node, so each volume keeps its own view state.
     */
    private PreferenceStore getBrowseStateNode(PreferenceStore root) {
        return root.node(BROWSE_PANEL_KEY).node(browseModel.getSource().getVolume());
    }

    /**
     * Captures the current view state.
     * @return The new state that can be applied to the view.
     */
    BrowseState captureState() {
        final BrowseState state = new BrowseState();
        state.setViewMode(viewMode);

        final SortField selectedSort = (SortField) sortCombo.getSelectedItem();
        state.setSortColumn(selectedSort != null ? selectedSort.getKey() : null);
        state.setSortOrder(sortButton.getDirection().getState());
        state.setSelectedIndex(gridView.getCellSize().width);
        state.setAdjustmentsVisible(typeVideoButton.isSelected());
        state.setFiltersVisible(typeAudioButton.isSelected());
        state.setQuickFiltersVisible(typeImageButton.isSelected());
        final Object selectedTime = timeFilterCombo.getSelectedItem();
        if (selectedTime instanceof ModifiedSinceFilter msf) {
            state.setFilterText(msf.key);
        }
        String txt = searchField.getText().trim();
        if (!Strings.isNullOrEmpty(txt)) {
            state.setQuickFilterText(txt);
        }
        return state;
    }

    /**
     * Applies the listed sections of a state, or all of them when none are given. A detail view
     * mode is not restored, a thumbnail size of 0 is ignored, and the sort direction is changed
     * through doClick so the sort listener runs.
     */
    void restoreState(BrowseState state, PanelSection... sections) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("setting state for {} ({})", this, Arrays.asList(sections));
        }
        boolean all = sections.length == 0;
        if (all || ArrayUtils.anyMatch(sections, Predicates.equalTo(PanelSection.VIEW_MODE))) {
            ViewMode viewMode = state.getViewMode();
            if (viewMode != null && viewMode != ViewMode.DETAIL) {
                LOG.debug("Restoring {} to view mode {}",
                        browseModel.getSource().getDescription(), viewMode);
                pendingViewMode = viewMode;
            }
        }

        if (all || ArrayUtils.anyMatch(sections, Predicates.equalTo(PanelSection.ADJUSTMENTS))) {
            int thumbnailSize = state.getSelectedIndex();
            if (thumbnailSize != 0) { //thumbnail size is set here
                gridView.setCellSize(thumbnailSize, thumbnailSize);
            }
        }

        if ((all || ArrayUtils.anyMatch(sections, Predicates.equalTo(PanelSection.SORTING))) && state.getSortColumn() != null) {
            SortField field = comparatorFromName(state.getSortColumn());
            sortCombo.setSelectedItem(field);
            SortOrder order = state.getSortOrder();
            if (order != null && sortButton.getDirection().getState() != order) {
                sortButton.doClick();
            }
        }

        if (all || ArrayUtils.anyMatch(sections, Predicates.equalTo(PanelSection.QUICKFILTERS))) {
            typeVideoButton.setSelected(state.isAdjustmentsVisible());
            typeAudioButton.setSelected(state.isFiltersVisible());
            typeImageButton.setSelected(state.isQuickFiltersVisible());
            String timeFilter = state.getFilterText();
            if (timeFilter != null) {
                ModifiedSinceFilter msf = findTimeFilter(timeFilter);
                timeFilterCombo.setSelectedItem(msf);
            }
            String txt = state.getQuickFilterText();
            // Sets the text even when it is null, which clears the search field.
            searchField.setText(txt);
        }
    }

    /**
     * Writes the current mode, sort, thumbnail size, type toggles, time filter and search text to
     * the volume's node. The active tab is stored only in detail view with a current item, and it
     * is removed otherwise.
     */
    void saveState(PreferenceStore state) {
        LOG.debug("saving state for {}", this);
        PreferenceStore browsePanelNode = getBrowseStateNode(state);
        browsePanelNode.put(VIEW_MODE_KEY, viewMode.name());
        Boolean hasIndex = ViewMode.DETAIL.equals(viewMode) && iteration.current() != null && detailView.getSelectionCount() >= 0;
        if (hasIndex) {
            browsePanelNode.put(ACTIVE_TAB_KEY, detailView.getSelectionCount());
        } else {
            browsePanelNode.remove(ACTIVE_TAB_KEY);
        }
        final SortField sort = (SortField) sortCombo.getSelectedItem();
        browsePanelNode.put(SORT_BY_KEY, sort != null ? sort.getKey() : null);
        browsePanelNode.put(SORT_ORDER_KEY, sortButton.getDirection().getState().name());
        browsePanelNode.put(THUMBNAIL_SIZE_KEY, gridView.getCellSize().width);
        browsePanelNode.put(TYPE_VIDEO_KEY, typeVideoButton.isSelected());
        browsePanelNode.put(TYPE_AUDIO_KEY, typeAudioButton.isSelected());
        browsePanelNode.put(TYPE_IMAGE_KEY, typeImageButton.isSelected());
        final Object selectedTime = timeFilterCombo.getSelectedItem();
        browsePanelNode.put(TIME_QUICK_FILTER_KEY, selectedTime instanceof ModifiedSinceFilter ? ((ModifiedSinceFilter)selectedTime).key : null);
        final SearchFilter searchFilter = filter.get(SearchFilter.class);
        browsePanelNode.put(FILTER_TEXT_KEY, searchFilter != null ? searchFilter.getText() : null);
        // Each column is saved as "viewIndex,width,visible"; for example "2,120,true" is the third
        // view column, 120 px wide and shown. Hidden columns get a view index of -1.
        if (!skipColumnProperties) {
            Map<String, String> columns = Maps.newHashMap();
            for (TableColumn col : listTable.getColumns(true)) {
                int idx = listTable.convertColumnIndexToView(col.getModelIndex());
                int thumbnailSize = col.getPreferredWidth();
                boolean visible = !(col instanceof TableColumnExt) || ((TableColumnExt)col).isVisible();
                columns.put((String)col.getIdentifier(), String.join(",",
                        Integer.toString(idx), Integer.toString(thumbnailSize), Boolean.toString(visible)));
            }
            browsePanelNode.put(COLUMN_PROPERTIES_KEY, columns);
        }
    }

    /**
     * Restores the saved state from the volume's node: sort, thumbnail size, collection mode,
     * pending tab, type toggles, time filter and search text. The column layout follows only if
     * one was saved, since an absent map returns before the column steps.
     */
    void loadState(PreferenceStore state) {
        LOG.debug("restoring state for {}", this);
        PreferenceStore browsePanelNode = getBrowseStateNode(state);
        {
            String sr = browsePanelNode.get(SORT_BY_KEY);
            if (sr != null) {
                SortField field = comparatorFromName(sr);
                sortCombo.setSelectedItem(field);
                // A stored sort field is expected to come with a stored order, since valueOf needs
                // a name.
                SortOrder order = SortOrder.valueOf(browsePanelNode.get(SORT_ORDER_KEY));
                if (sortButton.getDirection().getState() != order) {
                    sortButton.doClick();
                }
            } else { // or restore the default again
                sortCombo.setSelectedItem(BrowseItem.DEFAULT);
                if (sortButton.getDirection().getState() != SortOrder.ASCENDING) {
                    sortButton.doClick();
                }
            }
        }

        int thumbnailSize = browsePanelNode.getInt(THUMBNAIL_SIZE_KEY);
        if (thumbnailSize != 0) {
            gridView.setCellSize(thumbnailSize, thumbnailSize);
        }
        String vm = browsePanelNode.get(VIEW_MODE_KEY);
        if (vm != null) {
            LOG.debug("Restoring {} to view mode {}",
                    browseModel.getSource().getDescription(), vm);
            ViewMode tgt = ViewMode.valueOf(vm);
            // A saved detail mode is not restored; only grid and list become the pending and last
            // collection mode.
            if (tgt != ViewMode.DETAIL) {
                pendingViewMode = tgt;
                lastCollectionMode = tgt;
            }
        }
        // Applied by showDetailItem the next time an item is shown, and only when it is 0 or more.
        pendingActiveTab = browsePanelNode.getInt(ACTIVE_TAB_KEY);

        typeVideoButton.setSelected(browsePanelNode.getBoolean(TYPE_VIDEO_KEY));
        typeAudioButton.setSelected(browsePanelNode.getBoolean(TYPE_AUDIO_KEY));
        typeImageButton.setSelected(browsePanelNode.getBoolean(TYPE_IMAGE_KEY));
        String timeFilter = browsePanelNode.get(TIME_QUICK_FILTER_KEY);
        if (timeFilter != null) {
            ModifiedSinceFilter msf = findTimeFilter(timeFilter);
            timeFilterCombo.setSelectedItem(msf);
        }
        String filterText = browsePanelNode.get(FILTER_TEXT_KEY);
        if (filterText != null) {
            searchField.setText(filterText);
        }

        Map<String, ColumnProperties> columns = Maps.newHashMap();
        Map<String, String> columnObject = browsePanelNode.getMap(COLUMN_PROPERTIES_KEY);
        if (columnObject != null) {
            for (String key : columnObject.keySet()) {
                // Parses the "viewIndex,width,visible" strings written by saveState.
                String[] properties = columnObject.get(key).split(",");
                int idx = Integer.parseInt(properties[0]);
                int width = Integer.parseInt(properties[1]);
                boolean visible = Boolean.parseBoolean(properties[2]);
                columns.put(key, new ColumnProperties(visible, width, idx));
            }
        } else {
            return;
        }
        // First, apply visibility and column widths
        for (TableColumn col : listTable.getColumns(true)) {
            TableColumnExt colext = col instanceof TableColumnExt ? (TableColumnExt) col : null;
            if (colext != null) {
                ColumnProperties properties = columns.get(col.getIdentifier());
                if (properties != null) {
                    colext.setVisible(properties.isVisible());
                    colext.setPreferredWidth(properties.getWidth());
                }
            }
        }
        // Second, move the visible columns to their saved positions.
        int visibleColumns = listTable.getColumnCount(false);
        // For each visible position, the column saved at that index is moved there; columns saved
        // as hidden have index -1 and match no position.
        for (int i = 0; i < visibleColumns; i++) {
            final int targetIndex = i;
            final String id = columns.entrySet().stream()
                    .filter(e -> e.getValue().getIndex() == targetIndex)
                    .map(Map.Entry::getKey)
                    .findFirst().orElse(null);
            if (id != null) {
                TableColumnExt found = listTable.getColumnExt(id);
                if (found != null) {
                    if (found != listTable.getColumnExt(i)) {
                        int index = listTable.convertColumnIndexToView(found.getModelIndex());
                        listTable.moveColumn(index, i);
                    }
                }
            }
        }
        // Third, place columns without saved properties right after the nearest visible column that precedes
        // them in the model.
        listTable.getColumns(true).stream()
                .filter(col->!columns.containsKey(col.getIdentifier()))
                .forEach(col-> {
                    int index = listTable.convertColumnIndexToView(col.getModelIndex());
                    if (index != -1) {
                        int nonvisible = col.getModelIndex()-1;
                        int left = -1;
                        while (nonvisible >= 0 && left < 0) {
                            int dest = listTable.convertColumnIndexToView(nonvisible);
                            if (dest >= 0) {
                                left = dest;
                            }
                            nonvisible--;
                        }
                        listTable.moveColumn(index, Math.max(index > left ? left + 1 : left, 0));
                    }
        });
    }

    void clearState(PreferenceStore state) {
        LOG.debug("clearing state for {}", this);
        PreferenceStore browsePanelNode = getBrowseStateNode(state);
        browsePanelNode.clear();
    }

    /**
     * Looks up a saved key among COMPARATORS; a combined key such as "A:B" is split and each part
     * resolved on its own before combining. An unknown key, or a part that is not a key itself,
     * throws IllegalArgumentException.
     */
    private SortField comparatorFromName(String sort) {
        for (SortField f : BrowseItem.COMPARATORS) {
            String key = f.getKey();
            if (!key.equals(sort)) {
                continue;
            }
            String[] keys = key.split(":");
            if (keys.length == 1) {
                return f;
            }
            SortField[] fields = new SortField[keys.length];
            for (int i = 0; i < keys.length; i++) {
                fields[i] = comparatorFromName(keys[i]);
            }
            return BrowseItem.combine(fields);
        }
        throw new IllegalArgumentException("Unknown comparator: " + sort);
    }

    /**
     * Detaches the selection helpers, drops all event bus listeners and view mode observers,
     * disposes the model and cancels pending visible-state loads.
     */
    @Override
    public void dispose() {
        listSelectionHelper.detach();
        gridSelectionHelper.detach();
        subscriptions.clear();
        eventBus.unsubscribe(indexListener);
        eventBus.unsubscribe(folderIndexListener);
        eventBus.unsubscribe(thumbnailListener);
        eventBus.unsubscribe(mediaTypeListener);
        browseModel.dispose();
        viewModeListeners.clear();
        refreshDebouncer.cancel();
    }

    @Override
    public String toString() {
        return "BrowsePanel (" + browseModel.getSource().getDescription() + ")";
    }
}
