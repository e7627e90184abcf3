/*
 * Shows one library's items in three views that share one card area: a thumbnail grid, a sortable
 * table and a single-item detail view. The panel holds one filter, one sort comparator and order,
 * and one active selection model, and applies them to the grid or the table only when that view is
 * shown; it remembers what each view last received, so repeated calls do no extra work. Detail
 * mode is driven by navigation places: moving between items or leaving detail goes through the
 * PlaceService, and onPlaceChanged then switches the card and restores the item. If the model is
 * still loading, it waits for the model first. Filter and sort changes start background indexing
 * workers and debounced thumbnail loads, and toolbar, sort, filter and column state is saved and
 * restored per library in a DataStore namespace.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.BrowseStatusInfo;
import de.lanteno.mediatool.browse.FilterToggleListener;
import de.lanteno.mediatool.browse.BrowseModelListener3;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import de.lanteno.mediatool.browse.ThumbnailLoader;
import de.lanteno.base.Disposable;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.core.feature.AppStore;
import de.lanteno.datastore.DataStore;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;
import de.lanteno.events.EventRegistry;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.swing2.EdtEventHandler2;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.action.ContextMenuBuilder;
import de.lanteno.ui.action.Actions;
import de.lanteno.ui.keys.KeyStrokes;
import de.lanteno.ui.place.Place;
import de.lanteno.ui.place.PlaceService;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexRequest;
import de.lanteno.media.components.index.IndexRunEvent;
import de.lanteno.media.components.index.IndexRunEventType;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.player.AbstractMediaPlayer;
import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.DumpSelectionAction;
import de.lanteno.mediatool.browse.ExpandFirstPanelAction;
import de.lanteno.mediatool.browse.ExpandPanelAction;
import de.lanteno.mediatool.browse.ExpandSecondPanelAction;
import de.lanteno.mediatool.browse.ExpandThirdPanelAction;
import de.lanteno.mediatool.events.EventFactory;
import de.lanteno.mediatool.events.PlayerStateEvent;
import de.lanteno.mediatool.events.StatusMessage;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.mediatool.place.DetailPlace;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.mediatool.tagedit.SampleInfoAction;
import de.lanteno.mediatool.util.KeystrokeBlocker;
import de.lanteno.process.Platform;
import de.lanteno.swing.BackgroundRunner;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.DebouncedRunner;
import de.lanteno.swing.EditorBinding;
import de.lanteno.swing.FocusRaisePanel;
import de.lanteno.swing.IconButton;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.MenuFactory;
import de.lanteno.swing.PopupButton;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.icon.PowerButtonIcon;
import de.lanteno.swing.plaf.dark.CommonKeyStrokes;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.collect.ArrayUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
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
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXSearchField;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.SwingXUtilities;
import org.jdesktop.swingx.table.TableColumnExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the SelectionModel of ViewItem for the rest of the tool: selection() reads whichever
 * browse view is shown, or the detail item while in DETAIL. It also owns the event-bus listeners
 * it registers, which dispose() removes.
 */
public class BrowsePanel extends JPanel implements SelectionModel<ViewItem>, Disposable, PlaybackActionGroup {

    /**
     * Used as the outer DataStore namespace in stateStore, with the library id nested below it, so
     * each library keeps its own saved state.
     */
    public static final String PANEL_ID = "browsePanel";

    public static final String REQUIRE_DRILL_DOWN_CONFIRMATION_KEY = "requireDrillDownConfirmation";

    public static final String GRID_ITEM_SIZE_KEY = "de.lanteno.mediatool.browsePanel.grid.itemSize";

    public static final int GRID_THUMBNAIL_SIZE = DpiScaler.scale(128);
    public static final int LARGE_THUMBNAIL_SIZE = DpiScaler.scale(512);
    /**
     * MEDIUM_THUMBNAIL_SIZE is the grid's starting cell size in createGridView; saved or applied
     * settings replace it later only when they carry a non-zero size.
     */
    public static final int MEDIUM_THUMBNAIL_SIZE = DpiScaler.scale(160);

    public static final int ICON_SIZE = DpiScaler.scale(32);

    public static final int DEFAULT_THUMBNAIL_SIZE = DpiScaler.scale(128);

    private final PlaceService navigator;

    private final EventRegistry listenerRegistry = new EventRegistry();
    /**
     * Walks the visible items in detail mode; its current item is the detail item, and its
     * listener in createDetailHeader keeps the position label and previous/next buttons up to
     * date.
     */
    final SelectionNavigator itemIterator;
    public BrowseModel browseModel;
    public ThumbnailList gridView;
    private JLabel sortLabel;
    private ArrowButton sortDirectionButton;
    private JComboBox<ItemComparator> sortComboBox;
    ViewMode viewMode;
    /**
     * The last non-detail mode that was applied. Returning from detail goes back to it, and while
     * in DETAIL the index conversions use the table's sorter only when this is LIST.
     */
    private ViewMode defaultViewMode;
    /**
     * The mode that onPlaceChanged applies for any non-detail place; changeView and the settings
     * restore methods set it before navigating, and applyViewMode resets it to the mode it enters.
     */
    private ViewMode pendingViewMode = ViewMode.GRID;
    public JXTable table;
    DetailPanel detailView;
    private JScrollPane gridScrollPane;
    private JScrollPane tableScrollPane;

    /**
     * Selection model of the browse view shown most recently. It is not replaced on entering
     * DETAIL, so in detail mode it still belongs to the grid or table left behind; it stays null
     * until the first GRID or LIST switch.
     */
    DefaultListSelectionModel activeSelectionModel;
    public MediaFilter filter;
    /**
     * The predicate lists last handed to each view's row filter. refreshGridFilter and
     * refreshListFilter compare them with Objects.equals and skip the update when nothing changed.
     */
    private List<Predicate<ViewItem>> gridFilterPredicates;
    private List<Predicate<ViewItem>> listFilterPredicates;

    /**
     * sortComparator and sortOrder are the wanted sort; the grid and list "applied" pairs record
     * what each view last received, so a view that is hidden is brought up to date only when it is
     * shown again.
     */
    private ItemComparator sortComparator;
    private ItemComparator gridAppliedComparator;
    private ItemComparator listAppliedComparator;
    private SortOrder sortOrder;
    private SortOrder gridAppliedSortOrder;
    private SortOrder listAppliedSortOrder;

    ThumbnailLoader itemLoader;

    private final SwingApplication componentFactory;
    private List<ViewModeListener> viewModeListeners = new CopyOnWriteArrayList<>();
    public static Logger LOG = LoggerFactory.getLogger(BrowsePanel.class);
    private JPanel cardPanel;
    private JPanel headerCards;
    private BrowseStatusInfo statusBar;
    private final AppStore featureFlags;
    private final EventBus eventBus;
    final DescriptiveMetadataStore mediaTransferContext;
    final de.lanteno.mediatool.filter.selection.SelectionModel selectionHandler;
    private final CustomConfigLoader settings;
    private final PlaybackSettingsStore panelState;
    /**
     * While false, onPlaceChanged ignores place changes and fireStatus does not post the status
     * bar; setActive(false) also cancels this panel's pending library work.
     */
    private boolean active = false;
    /**
     * Debounced trigger for refreshVisibleItems, the indexing of visible table rows that lack a
     * preview. Scrolling, list filtering and list sorting all funnel into it, so bursts of events
     * start fewer index runs.
     */
    DebouncedRunner refreshThrottle = new DebouncedRunner(this::refreshVisibleItems, 100);
    /**
     * Debounced thumbnail load for the visible items; scheduleThumbnailRefresh fires it only for
     * the grid, or for the list when its Thumbnail column is visible.
     */
    private DebouncedRunner selectionRefresher = new DebouncedRunner(() -> itemLoader.loadVisibleItems(this, false), 100, 500);
    private IndexControl thumbnailService;
    /**
     * Requirements of the last index run started by updateIndex; an equal new request is skipped
     * unless it is a REFRESH. setActive(false) nulls it when the run had not finished, so the next
     * update indexes again.
     */
    private IndexingRequirements currentIndexRequest;
    /**
     * State of the running or finished index request, compared with the current requirements in
     * setActive. updateIndex nulls it when it starts a run; the volatile modifier makes writes
     * from other threads visible here.
     */
    volatile IndexRequest indexingState;
    /**
     * Set when an index run reports MAX_FOLDERS_EXCEEDED or MAX_ITEMS_EXCEEDED; only updateIndex
     * clears it again, when the next run starts.
     */
    boolean limitExceeded;
    private EventHandler<IndexRunEvent> limitListener;
    MediaMetadataCache transferSettings;
    private JXSearchField searchField;
    RegularFile currentLocation;
    private final EdtEventHandler<ResourceEvent> mediaEventListener;
    private final EdtEventHandler<IndexEvent> folderEventListener;
    private EditorBinding<ViewItem> listSelectionBinder;
    private EditorBinding<ViewItem> gridSelectionBinder;
    /**
     * True only while the constructor runs; the sort listener then stores the comparator and order
     * without calling refreshSorting, and the constructor applies sorting once at its end.
     */
    private boolean constructing;
    /**
     * A detail tab index restored by restoreState, or -1 for none; setDetailItem selects it once
     * and resets it to -1.
     */
    private int pendingActiveTab = -1;
    private ListSelectionListener selectionChangeListener;
    /**
     * Set while a cached selection is being put back. cacheSelection then ignores one empty
     * selection and clears the flag as soon as a selection appears that is not a subset of the
     * cached one.
     */
    boolean restoringCachedSelection;
    private int cachedLeadIndex;
    private int[] cachedSelection;
    /**
     * A detail tab chosen while the panel was not yet in detail mode; setDetailItem shows it after
     * the item is set, then clears it.
     */
    private DetailTab pendingDetailTab;
    /**
     * Guards restoreFromPlace so that only one background wait for the browse model runs at a
     * time; while it is set, restoreDefaultIfNotLoading and showCurrentItemIfNotLoading do
     * nothing.
     */
    private AtomicBoolean pendingModelLoad = new AtomicBoolean(false);
    /**
     * While true, saveState writes no column layout; the field is package-private so other code
     * can switch column saving on.
     */
    boolean ignoreColumnProperties = true;

    private static final String THUMBNAIL_SIZE_KEY = "thumbnailSize";
    private static final String SORT_ORDER_KEY = "sortOrder";
    private static final String SORT_BY_KEY = "sortBy";
    private static final String VIEW_MODE_KEY = "viewMode";
    private static final String ACTIVE_TAB_KEY = "activeTab";

    private static final String TYPE_QUICK_FILTER_KEY = "typeQuickFilter";
    private static final String TIME_QUICK_FILTER_KEY = "timeQuickFilter";

    /**
     * Derived keys nest under the quick filter key, for example TYPE_VIDEO_FILTER_KEY is
     * "typeQuickFilter.video".
     */
    private static final String TYPE_VIDEO_FILTER_KEY = TYPE_QUICK_FILTER_KEY + ".video";
    private static final String TYPE_AUDIO_FILTER_KEY = TYPE_QUICK_FILTER_KEY + ".audio";
    private static final String TYPE_IMAGE_FILTER_KEY = TYPE_QUICK_FILTER_KEY + ".image";

    private static final String FILTER_TEXT_KEY = "filterText";
    private static final String COLUMN_PROPERTIES_KEY = "columnPropertiesMap";


    /**
     * Builds resource keys for the quick filter tooltips from category, verb and suffix: for
     * ("Video", "Show", "Only") it yields "BrowsePanel.ToolTip.QuickFilter.Video.ShowOnly".
     */
    private final MessageFormat tooltipFormat = new MessageFormat("BrowsePanel.ToolTip.QuickFilter.{0}.{1}{2}");

    public JToggleButton videoFilterButton;
    public JToggleButton audioFilterButton;
    public JToggleButton imageFilterButton;
    public JToggleButton otherFilterButton;
    private Vector<ModifiedTimeFilter> timeFilters;
    private JComboBox<ModifiedTimeFilter> timeFilterCombo;

    /**
     * The build order matters: itemIterator must exist before createHeaderCards, because the
     * detail header reads its state, and headerCards must exist before applyViewMode, which
     * switches its cards. Sort controls are set while constructing is true, so their listener does
     * not sort yet, and the root filter is built and refreshed after all views exist.
     * refreshSorting runs last to apply the name order chosen at 356.
     */
    public BrowsePanel(BrowseModel browseModel,
                       ViewMode viewMode,
                       ThumbnailLoader mediaPlayer,
                       SwingApplication componentFactory,
                       CustomConfigLoader settings,
                       AppStore appStore,
                       EventBus eventBus,
                       DescriptiveMetadataStore metadataProvider,
                       de.lanteno.mediatool.filter.selection.SelectionModel selectionHandler,
                       IndexControl thumbnailService,
                       MediaMetadataCache cacheStore,
                       PlaceService navigator,
                       PlaybackSettingsStore playerPefs) {
        super(new BorderLayout());
        panelState = playerPefs;
        setFocusCycleRoot(true);
        // Cleared again at the very end, after refreshSorting has applied the initial sort.
        constructing = true;
        final Stopwatch stopwatch = Stopwatch.createStarted();
        cardPanel = new JPanel(new CardLayout());
        cardPanel.setInheritsPopupMenu(true);
        featureFlags = appStore;
        this.eventBus = eventBus;
        this.browseModel = browseModel;
        this.itemLoader = mediaPlayer;
        this.componentFactory = componentFactory;
        Preconditions.checkNotNull(selectionHandler);
        this.selectionHandler = selectionHandler;
        this.thumbnailService = thumbnailService;
        this.transferSettings = cacheStore;
        this.navigator = navigator;
        this.mediaTransferContext = metadataProvider;
        this.settings = settings;

        // Must run before createHeaderCards, which builds the time filter combo box from
        // timeFilters.
        initTimeFilters();

        // Auto-advance: when auto-advance (permanent or transient) is on and the detail player
        // reports READY at end of stream with a loop count of 0, the panel moves to the next item.
        // Players other than the detail view's are ignored.
        listenerRegistry.register(eventBus, new EdtEventHandler2<>(event -> {
            if (playerPefs.getSettings().isAutoAdvance() || playerPefs.getSettings().isTransientAutoAdvance()) {
                if (detailView.getContentItem() == event.getPlayer() && event.getState() == PlayerState.READY &&
                    event.getPlayer().isEndOfStream() && event.getPlayer().getLoopCount() == 0) {
                    nextItemIfDetail();
                }
            }
        }), PlayerStateEvent.class);

        // Every IndexRunEvent refreshes the status bar; only the two limit types set
        // limitExceeded, and no event type here clears it.
        limitListener = event -> {
            boolean dirty = false;
            if (IndexRunEventType.MAX_FOLDERS_EXCEEDED == event.getType()) {
                dirty = true;
            }
            if (IndexRunEventType.MAX_ITEMS_EXCEEDED == event.getType()) {
                dirty = true;
            }
            if (dirty) {
                limitExceeded = true;
            }
            notifyStatusChanged();
        };
        eventBus.register(limitListener, IndexRunEvent.class);
        folderEventListener = new FolderUpdateListener(this);
        eventBus.register(folderEventListener, IndexEvent.class);
        mediaEventListener = new ResourceEventListener(this);
        eventBus.register(mediaEventListener, ResourceEvent.class);
        // Keeps currentLocation in step with the model filter's value each time the listener
        // reports a change.
        browseModel.getFilter().setListener((oldValue, value) -> currentLocation = value);
        // Attached only to activeSelectionModel and moved between the grid and table models by
        // applyViewMode, so only the shown view's settled selection changes reach cacheSelection.
        selectionChangeListener = event -> {
            if (event.getValueIsAdjusting()) {
                return;
            }
            cacheSelection();
        };

        browseModel.addListener(new BrowseModelListener3(this));
        itemIterator = new SelectionNavigator(this);
        LOG.trace("Before view construction {}", stopwatch);
        createGridView();
        LOG.trace("After album view construction {}", stopwatch);
        createTableView();
        LOG.trace("After table construction {}", stopwatch);
        createDetailView();
        LOG.trace("After detail view construction {}", stopwatch);
        headerCards = createHeaderCards();
        add(headerCards, BorderLayout.NORTH);
        add(cardPanel, BorderLayout.CENTER);
        LOG.trace("Before setting view mode {}", stopwatch);
        // viewMode is still null here, so applyViewMode passes its early return for any non-null
        // mode. Sorting and filtering are skipped on this first call because the sort comparator
        // and the filter are not set yet.
        applyViewMode(viewMode);
        LOG.trace("After setting view mode {}", stopwatch);
        addComponentListener(new ComponentShownHandler(this));
        LOG.trace("Before setting direction {}", stopwatch);
        // These two calls fire directionAndFieldListener, which stores an ascending
        // name-then-date-modified comparator but, because constructing is true, does not sort yet.
        sortDirectionButton.setDirection(SortDirection.fromSortOrder(SortOrder.ASCENDING));
        LOG.trace("Before setting sort by {}", stopwatch);
        sortComboBox.setSelectedItem(ViewItem.nameOrder);

        LOG.trace("Before creating filter {}", stopwatch);
        // This local filter shadows the field of the same name; it starts at the library root and
        // also applies PrimaryItemFilter before its first refresh.
        MediaFilter filter = MediaFilter.forModel(this);
        LOG.trace("After creating filter {}", stopwatch);
        FsPath filterFolderPath = FsPath.of("/");
        // The recursive flag comes from Navigator.canDrop for the library and folder, the same
        // rule indexingRequirements uses for the current folder.
        PathFilter rootFolderFilter = MediaFilter.newSourceFilter(filterFolderPath,
                                                                  componentFactory.getInstance(Navigator.class).canDrop(browseModel.getLibrary(), filterFolderPath));
        PrimaryItemFilter primaryItemFilter = new PrimaryItemFilter(this);
        LOG.trace("Before adding predicate {}", stopwatch);
        filter.addPredicate(rootFolderFilter);
        filter.addPredicate(primaryItemFilter);
        LOG.trace("Before filter update {}", stopwatch);
        filter.refresh();
        LOG.trace("After filter update {}", stopwatch);
        LOG.trace("Before sorter update {}", stopwatch);
        refreshSorting();
        LOG.trace("After sorter update {}", stopwatch);
        constructing = false;
    }

    /**
     * Null only before createDetailView has run; afterwards it is whatever the detail view reports
     * as its content.
     */
    @Nullable
    public AbstractMediaPlayer getPlayer() {
        if (detailView != null) {
            return detailView.getContentItem();
        }
        return null;
    }

    @Nullable
    public ViewItem getDetailItem() {
        if (detailView != null) {
            return detailView.getItem();
        }
        return null;
    }

    public void activateDetail() {
        if (detailView != null) {
            detailView.activate();
        }
    }

    /**
     * When nothing is selected, selects the cached lead index clamped to the last visible index: a
     * cached lead of 12 with 5 visible items selects index 4. With no items visible the index is
     * -1, which DefaultListSelectionModel.setSelectionInterval ignores.
     */
    final void restoreLeadSelection() {
        ThreadChecks.assertEventDispatchThread();

        if (selectedIndices().length == 0) {
            int visibleCount = getVisibleCount();
            int index = Math.min(cachedLeadIndex, visibleCount - 1);
            LOG.debug("Restoring lead selection to {}", index);
            getSelectionModel().setSelectionInterval(index, index);
        }
    }

    /**
     * Records the shown view's selection and lead so restoreLeadSelection can put it back. If the
     * lead is -1 while items are selected, the last selected index becomes lead and anchor:
     * selection [3, 7] with lead -1 caches and sets lead 7.
     */
    private void cacheSelection() {
        int[] selectedIndices = selectedIndices();

        int leadIndex = getSelectionModel().getLeadSelectionIndex();

        // While a cached selection is being restored, an empty selection keeps the previous cache
        // instead of replacing it, and the first non-subset selection ends the restore phase.
        if (restoringCachedSelection) {
            if (selectedIndices.length == 0) {
                restoringCachedSelection = false;
                LOG.debug("Not caching empty selection after remove, last selection remains {}, {}", cachedLeadIndex, cachedSelection);
                return;
            }
            if (cachedSelection == null || !Ints.asList(cachedSelection).containsAll(Ints.asList(selectedIndices))) {
                restoringCachedSelection = false;
            }
        }

        cachedLeadIndex = leadIndex;

        if (cachedLeadIndex < 0 && selectedIndices.length > 0) {
            cachedLeadIndex = selectedIndices[selectedIndices.length - 1];
            getSelectionModel().setLeadSelectionIndex(cachedLeadIndex);
            getSelectionModel().setAnchorSelectionIndex(cachedLeadIndex);
            LOG.debug("Setting lead selection index {}", cachedLeadIndex);
        }
        cachedSelection = selectedIndices;
        LOG.trace("Cached selection lead {} and selection {}", cachedLeadIndex, cachedSelection);
    }

    /**
     * Scrolls both browse views to their top-left corner, including the one that is hidden.
     */
    void resetScrollPositions() {
        gridScrollPane.getVerticalScrollBar().setValue(0);
        tableScrollPane.getVerticalScrollBar().setValue(0);
        gridScrollPane.getHorizontalScrollBar().setValue(0);
        tableScrollPane.getHorizontalScrollBar().setValue(0);
    }

    /**
     * Indexes a whole folder in the background, optionally recursive. affectedComponent is the key
     * that later VolumeProvider.cancel calls use, and queueElementSize is the batch size passed on
     * to the worker.
     */
    private void startFolderIndex(VolumeProvider library,
                                  FsPath folderPath,
                                  IndexingMode depth,
                                  boolean recursive,
                                  int queueElementSize,
                                  Object affectedComponent,
                                  MetadataType[] metadataFields) {
        new FolderIndexWorker(this, library, folderPath, recursive, depth, queueElementSize,
                              affectedComponent, metadataFields).execute();
    }

    /**
     * Indexes an explicit list of paths in the background; refreshVisibleItems uses it with the
     * table as the cancellation key.
     */
    public void startItemsIndex(VolumeProvider library, Iterable<FsPath> items,
                                 int queueElementSize,
                                 Object affectedComponent,
                                 MetadataType[] metadataFields) {
        new ItemsIndexWorker(this, items, library, queueElementSize, affectedComponent, metadataFields).execute();
    }

    /**
     * Each entry pairs a name with a millisecond span computed from its name, e.g. Last2Days is 2
     * * 24 * 60 * 60 * 1000 = 172,800,000 ms and LastYear is 360 days. AnyTime instead takes the
     * current time in milliseconds when the list is built.
     */
    private void initTimeFilters() {
        timeFilters = new Vector<>();
        timeFilters.add(new ModifiedTimeFilter("AnyTime", System.currentTimeMillis()));
        timeFilters.add(new ModifiedTimeFilter("LastHour", 60L * 60 * 1000));
        timeFilters.add(new ModifiedTimeFilter("Last24Hours", 24L * 60 * 60 * 1000));
        timeFilters.add(new ModifiedTimeFilter("Last2Days", 2L * 24 * 60 * 60 * 1000));
        timeFilters.add(new ModifiedTimeFilter("Last7Days", 7L * 24 * 60 * 60 * 1000));
        timeFilters.add(new ModifiedTimeFilter("Last30Days", 30L * 24 * 60 * 60 * 1000));
        timeFilters.add(new ModifiedTimeFilter("Last3Months", 90L * 24 * 60 * 60 * 1000));
        timeFilters.add(new ModifiedTimeFilter("Last6Months", 180L * 24 * 60 * 60 * 1000));
        timeFilters.add(new ModifiedTimeFilter("LastYear", 360L * 24 * 60 * 60 * 1000));
    }

    /**
     * Returns null when no entry has that name; callers pass the result straight to the combo box.
     */
    private ModifiedTimeFilter findTimeFilter(final String name) {
        return Iterables.find(timeFilters, input -> input.name.equals(name), null);
    }

    /**
     * Returns the component that has focus in each mode: the table, the grid list, or the detail
     * component; any other mode value throws IllegalStateException.
     */
    Component activeView() {
        switch (viewMode) {
            case LIST:
                return table;
            case GRID:
                return gridView;
            case DETAIL:
                return detailView.getComponent();
        }
        throw new IllegalStateException("unsupported vied mode " + viewMode);
    }

    /**
     * In detail mode the tab is shown at once; otherwise it is stored and setViewMode enters
     * detail, and setDetailItem shows the stored tab after the item has been set.
     */
    void showDescriptiveMetadata() {
        if (viewMode == ViewMode.DETAIL) {
            detailView.showTab(DetailTab.DESCRIPTIVE_METADATA);
        } else {
            pendingDetailTab = DetailTab.DESCRIPTIVE_METADATA;
            setViewMode(ViewMode.DETAIL);
        }
    }

    void showSubclips() {
        if (viewMode == ViewMode.DETAIL) {
            detailView.showTab(DetailTab.SUBCLIPS);
        } else {
            pendingDetailTab = DetailTab.SUBCLIPS;
            setViewMode(ViewMode.DETAIL);
        }
    }

    /**
     * Unlike the other tab methods, it also clears a pending tab in detail mode, so a tab stored
     * earlier does not replace the player tab later.
     */
    void showPlayerTab() {
        if (viewMode == ViewMode.DETAIL) {
            pendingDetailTab = null;
            detailView.showTab(DetailTab.PLAYER);
        } else {
            pendingDetailTab = DetailTab.PLAYER;
            setViewMode(ViewMode.DETAIL);
        }
    }

    /**
     * In detail mode this leaves detail for the default browse view instead of focusing the detail
     * component.
     */
    void focusView() {
        if (viewMode == ViewMode.DETAIL) {
            returnToDefaultView();
        } else {
            activeView().requestFocusInWindow();
        }
    }

    /**
     * Deactivation clears the detail view and cancels library work keyed by this panel and by the
     * table. currentIndexRequest is kept only when the recorded indexing state matches the current
     * requirements; otherwise it is nulled so updateIndex indexes again on the next call.
     */
    void setActive(boolean active) {
        LOG.debug("Settting active state for panel for {} to {}", browseModel.getLibrary(), active);
        this.active = active;
        if (!active) {
            detailView.clear();

            VolumeProvider library = this.getVolumeProvider();
            library.cancel(this);
            IndexingRequirements currentRequirements = indexingRequirements();
            if (indexingState == null || !currentRequirements.matches(indexingState)) {
                LOG.debug("Leaving with indexing unfinished state");
                currentIndexRequest = null;
            } else {
                LOG.debug("Leaving with indexing finished state");
            }
            library.cancel(table);
        }
    }

    public BrowseModel getBrowseModel() {
        return browseModel;
    }

    public VolumeProvider getVolumeProvider() {
        return browseModel.getLibrary();
    }

    public void nextItemIfDetail() {
        ThreadChecks.assertEventDispatchThread();
        if (viewMode == ViewMode.DETAIL) {
            goToNextItem();
        }
    }

    public void previousItemIfDetail() {
        ThreadChecks.assertEventDispatchThread();
        if (viewMode == ViewMode.DETAIL) {
            goToPreviousItem();
        }
    }

    /**
     * Only changes the navigation place; the detail item itself is set later, when onPlaceChanged
     * calls restoreFromPlace and setDetailItem.
     */
    void goToNextItem() {
        if (itemIterator.hasNext()) {
            ViewItem next = itemIterator.next();
            LOG.debug("Going to next item {}, current is {}", next, itemIterator.current());
            navigateToItem(next);
        }
    }

    void goToPreviousItem() {
        if (itemIterator.hasPrevious()) {
            ViewItem previous = itemIterator.previous();
            LOG.debug("Going to previous item {}, current is {}", previous, itemIterator.current());
            navigateToItem(previous);
        }
    }

    /**
     * Restarts the iteration and opens the detail place of its current item, or goes back to the
     * default browse view when there is no current item.
     */
    private void resetToCurrentItem() {
        itemIterator.reset();
        ViewItem current = itemIterator.current();
        if (current != null) {
            LOG.debug("Resetting to item {}", current);
            navigateToItem(current);
        } else {
            returnToDefaultView();
        }
    }

    /**
     * When itemIterator.refresh() returns true, nothing else happens; otherwise the current item
     * is navigated to again, or the default view is shown when there is none.
     */
    public final void keepCurrentItem() {
        if (itemIterator.refresh()) {
            return;
        }
        ViewItem current = itemIterator.current();
        if (current != null) {
            LOG.debug("Keeping position at item {}", current);
            navigateToItem(current);
        } else {
            returnToDefaultView();
        }
    }

    /**
     * Used after filter or sort changes made in detail mode: the detail view is left only when no
     * model load is pending, the iteration refresh did not settle it, and the place is not a
     * detail place for another item.
     */
    final void restoreDefaultIfNotLoading() {
        if (pendingModelLoad.get()) {
            return;
        }
        ViewItem shown = detailView.getItem();
        if (itemIterator.refresh()) {
            return;
        }
        // A detail place of another item than the one shown (opened in another folder) is still
        // to be restored by onPlaceChanged, like one that waits for the model.
        if (navigator.getCurrentPlace() instanceof DetailPlace place && shown != null
                && !shown.getPath().equals(FsPath.of(place.getSelectedItemPath()))) {
            return;
        }
        returnToDefaultView();
    }

    /**
     * Shows the iteration's current item, or the default view when there is none. While the model
     * loads, restoreFromPlace shows the place's item instead.
     */
    public final void showCurrentItemIfNotLoading() {
        if (!pendingModelLoad.get()) {
            resetToCurrentItem();
        }
    }

    /**
     * defaultViewMode is null until a GRID or LIST mode has been applied or restored.
     */
    private void returnToDefaultView() {
        changeView(defaultViewMode);
    }

    /**
     * From DETAIL the switch goes through navigation: the target is stored in pendingViewMode and
     * onPlaceChanged applies it once the browse place is active. From a browse mode the cards are
     * switched directly.
     */
    private void changeView(ViewMode target) {
        if (viewMode == ViewMode.DETAIL) {
            itemIterator.reset();
            pendingViewMode = target;
            returnToBrowsePlace();
        } else {
            applyViewMode(target);
        }
    }

    /**
     * Keeps the current place's target and adds the item's path string, so the DetailPlace can be
     * resolved back by findItemByPath. Any current place that is not an ActivityRequest throws.
     */
    private void navigateToItem(ViewItem item) {
        Place place = navigator.getCurrentPlace();
        if (!(place instanceof ActivityRequest)) {
            throw new IllegalStateException("BrowsePanel should only be active in NavigatorPlaces");
        }
        String currentTargetPlace = ((ActivityRequest) place).getTarget();
        Place detailPlace = new DetailPlace(currentTargetPlace, item.getPath().toString());
        navigator.goTo(detailPlace);
    }

    /**
     * Replaces the current place with a plain ActivityRequest for the same target, which makes
     * onPlaceChanged apply pendingViewMode.
     */
    private void returnToBrowsePlace() {
        Place place = navigator.getCurrentPlace();
        if (!(place instanceof ActivityRequest)) {
            throw new IllegalStateException("BrowsePanel should only be active in NavigatorPlaces");
        }
        String currentTargetPlace = ((ActivityRequest) place).getTarget();
        navigator.goTo(new ActivityRequest(currentTargetPlace));
    }

    /**
     * Entering DETAIL navigates to the iteration's current item, falling back to the default view
     * when there is none; leaving DETAIL or switching between GRID and LIST goes through
     * changeView.
     */
    void setViewMode(ViewMode target) {
        if (viewMode == target) {
            return;
        }
        if (target == ViewMode.DETAIL) {
            resetToCurrentItem();
        } else {
            changeView(target);
        }
    }

    void resetIfNotDetail() {
        if (viewMode == ViewMode.DETAIL) {
            return;
        }
        resetToCurrentItem();
    }

    void returnToDefaultIfDetail() {
        if (viewMode != ViewMode.DETAIL) {
            return;
        }
        returnToDefaultView();
    }

    /**
     * Any DetailPlace selects DETAIL and any other place selects pendingViewMode. The view is
     * switched first, so that selection() and restoreFromPlace read the new mode.
     */
    void onPlaceChanged(Place place) {
        if (!active) {
            return;
        }
        ViewMode target;
        if (place instanceof DetailPlace) {
            target = ViewMode.DETAIL;
        } else {
            target = pendingViewMode;
        }
        applyViewMode(target);
        selectionHandler.setSelection(selection());

        LOG.debug("View mode {} set, browse model is loaded {}", viewMode, browseModel.isLoaded());
        restoreFromPlace();
    }

    /**
     * For a detail place whose model is not yet loaded, one background task waits for loading,
     * then resets the iteration and runs this method again. getAndSet makes a second call during
     * the wait start no further wait. Any non-detail place clears the detail item.
     */
    private void restoreFromPlace() {
        Place place = navigator.getCurrentPlace();
        if (place instanceof DetailPlace) {
            String path = ((DetailPlace) place).getSelectedItemPath();
            if (!browseModel.isLoaded()) {
                LOG.debug("Browse panel model isn't yet loaded");
                if (!pendingModelLoad.getAndSet(true)) {
                    BackgroundRunner.executeInBackground(browseModel::awaitLoading, () -> {
                        itemIterator.reset();
                        restoreFromPlace();
                        pendingModelLoad.set(false);
                    }, LOG);
                }
            } else {
                setDetailItem(path);
            }
        } else {
            detailView.setItem((ViewItem) null);
        }
    }

    /**
     * Switches the card and the header, and rewires the selection model, editor bindings and
     * scroll position for the target view. A repeated call with the current mode returns at once.
     * LIST reuses the GRID header card, which sits at index 1 of headerCards; its collapsible
     * filter panes collapse only in DETAIL.
     */
    private void applyViewMode(ViewMode target) {
        LOG.debug("Setting viewMode of {} to {}", this, target);
        if (viewMode == target) {
            return;
        }
        CardLayout cardLayout = (CardLayout) cardPanel.getLayout();
        cardLayout.show(cardPanel, target.name());

        LayoutManager headerLayout = headerCards.getLayout();
        if (headerLayout instanceof CardLayout) {
            CardLayout cl = (CardLayout) headerLayout;
            String key = target == ViewMode.LIST ? ViewMode.GRID.name() : target.name();
            cl.show(headerCards, key);
            JPanel innerCard = (JPanel) headerCards.getComponent(1);
            for (Component component : innerCard.getComponents()) {
                if (component instanceof JXCollapsiblePane) {
                    JXCollapsiblePane pane = (JXCollapsiblePane) component;
                    pane.setCollapsed(target == ViewMode.DETAIL);
                }
            }
        }

        ViewMode oldMode = viewMode;
        viewMode = target;

        // Leaving for a browse view always turns off auto-play and auto-advance. Focus moves to
        // the new view only if the permanent focus owner lies inside this panel's focus cycle root
        // ancestor, so focus in another part of the window is not taken away.
        if (viewMode != ViewMode.DETAIL) {
            LOG.trace("{} requesting focus to table or list", this);
            panelState.getSettings().setAutoPlay(false);
            panelState.getSettings().setAutoAdvance(false);

            Container focusCycleRoot = getFocusCycleRootAncestor();
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            boolean browsePanelFocused = focusCycleRoot != null && focusOwner != null &&
                                         SwingUtilities.isDescendingFrom(focusOwner, focusCycleRoot);
            if (browsePanelFocused) {
                activeView().requestFocusInWindow();
            }
        }

        // The item shown in detail is captured before any branch resets the iteration, so the
        // browse view can scroll to that item when detail is left.
        ViewItem oldDetailItem;
        if (oldMode == ViewMode.DETAIL) {
            oldDetailItem = itemIterator.current();
        } else {
            oldDetailItem = null;
        }
        // In DETAIL no browse selection model listens any more and both editor bindings are
        // removed, but activeSelectionModel keeps its last value, which selection(true) and the
        // index conversions still use.
        if (target == ViewMode.DETAIL) {
            if (activeSelectionModel != null) {
                activeSelectionModel.removeListSelectionListener(selectionChangeListener);
            }
            itemIterator.reset();
            gridSelectionBinder.uninstall();
            listSelectionBinder.uninstall();
            notifyStatusChanged();
        } else if (target == ViewMode.GRID) {
            // Sorting and filtering are made equal to the shared settings before the selection is
            // copied, because copySelection copies raw view indices from the previous model.
            applyGridSorting();
            refreshGridFilter();
            syncGridSelection();
            if (activeSelectionModel != null) {
                activeSelectionModel.removeListSelectionListener(selectionChangeListener);
            }
            activeSelectionModel = (DefaultListSelectionModel) gridView.getSelectionModel();
            activeSelectionModel.addListSelectionListener(selectionChangeListener);
            listSelectionBinder.uninstall();
            gridSelectionBinder.install();
            int visibleRowIndex = -1;
            if (oldDetailItem != null) {
                visibleRowIndex = indexOfItem(oldDetailItem);
            } else {
                visibleRowIndex = activeSelectionModel.getMinSelectionIndex();
            }
            if (visibleRowIndex != -1) {
                LOG.debug("Scrolling grid to visible: index {}", visibleRowIndex);
                gridView.ensureIndexIsVisible(visibleRowIndex);
            }
            // Both the default and the pending mode become GRID, so later returns from detail come
            // back to the grid.
            this.defaultViewMode = pendingViewMode = ViewMode.GRID;
            scheduleThumbnailRefresh();
        } else if (target == ViewMode.LIST) {
            // Same sequence as the grid branch, plus a refreshThrottle trigger to index the rows
            // that are now visible in the table.
            applyListSorting();
            refreshListFilter();
            syncListSelection();
            if (activeSelectionModel != null) {
                activeSelectionModel.removeListSelectionListener(selectionChangeListener);
            }
            activeSelectionModel = (DefaultListSelectionModel) table.getSelectionModel();
            activeSelectionModel.addListSelectionListener(selectionChangeListener);
            gridSelectionBinder.uninstall();
            listSelectionBinder.install();
            int visibleRowIndex = -1;
            if (oldDetailItem != null) {
                visibleRowIndex = indexOfItem(oldDetailItem);
            } else {
                visibleRowIndex = activeSelectionModel.getMinSelectionIndex();
            }
            if (visibleRowIndex != -1) {
                LOG.debug("Scrolling table to visible: index {}", visibleRowIndex);
                table.scrollCellToVisible(visibleRowIndex, 0);
            }
            this.defaultViewMode = pendingViewMode = ViewMode.LIST;
            refreshThrottle.trigger();
            scheduleThumbnailRefresh();
        }
        if (target != ViewMode.DETAIL) {
            detailView.clear();
        }
        notifyViewModeChanged(oldMode, target);
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Only works in detail mode. An unknown path leaves detail mode; an item that the iteration
     * cannot reach is reported as NoSuchElementException, which resets the iteration and empties
     * the detail view. Pending tabs are applied only after the item is set.
     */
    private void setDetailItem(String path) {
        ViewItem item = findItemByPath(path);
        if (viewMode != ViewMode.DETAIL) {
            LOG.warn("New detail ViewItem set but not in detail view mode, ignoring detail view for item {}", item);
            return;
        }
        if (item == null) {
            LOG.warn("Cannot set detail item {}. Not found in model.", path);
            returnToDefaultIfDetail();
            return;
        }
        ViewItem current = itemIterator.current();
        if (item != current) {
            LOG.debug("New detail view item {} doesn't match the current iteration item {}, adjusting iteration.", item, current);
            try {
                itemIterator.setCurrent(item);
            } catch (NoSuchElementException ex) {
                itemIterator.reset();
                detailView.setItem((ViewItem) null);
                return;
            }
        }
        LOG.debug("Setting detail view item to {}", item);
        detailView.setItem(item);
        if (pendingActiveTab >= 0) {
            detailView.setTabIndex(pendingActiveTab);
            pendingActiveTab = -1;
        }
        if (pendingDetailTab != null) {
            detailView.showTab(pendingDetailTab);
            pendingDetailTab = null;
        }
    }

    /**
     * Returns null for a null path or a path the model does not contain; the lookup uses the
     * current library's id as the key.
     */
    private ViewItem findItemByPath(String encodedPath) {
        if (encodedPath == null) {
            return null;
        }
        FsPath readPath = FsPath.of(encodedPath);
        int fileIndex = browseModel.findIndex(browseModel.getLibrary().getId(), readPath);
        if (fileIndex < 0) {
            return null;
        }
        return browseModel.getItem(fileIndex);
    }

    void setThumbnailSize(int size) {
        this.gridView.setCellSize(size, size);
        scheduleThumbnailRefresh();
    }

    int getThumbnailWidth() {
        return gridView.getCellSize().width;
    }

    @Override
    public Sequence<ViewItem> selection() {
        return selectionOf(false);
    }

    /**
     * Searches all model items by path in a linear pass; a path that is not in the model throws
     * IllegalArgumentException.
     */
    public void selectPath(FsPath path) {
        ViewItem item = Iterables.find(browseModel.getItems(), candidate -> candidate.getPath().equals(path), null);
        Preconditions.checkArgument(item != null, "view item at path {} not in model of {}", path, this);
        selectItem(item);
    }

    /**
     * Works on view indices, so the item must be visible in the current sort and filter; it is a
     * no-op before any browse view has been applied.
     */
    public void selectItem(ViewItem item) {
        LOG.debug("Setting selection to {}", item);
        int sourceIndex = indexOfItem(item);
        Preconditions.checkArgument(sourceIndex >= 0, "Item " + item + " not found in model");
        if (activeSelectionModel != null) {
            activeSelectionModel.setSelectionInterval(sourceIndex, sourceIndex);
        }
    }

    public void editItem(ViewItem item) {
        if (viewMode == ViewMode.GRID) {
            gridSelectionBinder.edit(item);
        } else if (viewMode == ViewMode.LIST) {
            listSelectionBinder.edit(item);
        }
    }

    /**
     * True only if the lowest and highest selected indices differ: with no selection both are -1,
     * a single item gives equal values, and selection [2, 5] gives true.
     */
    public boolean hasMultipleSelection() {
        return (activeSelectionModel != null && activeSelectionModel.getMinSelectionIndex() != activeSelectionModel.getMaxSelectionIndex());
    }

    /**
     * Passing true reads the browse selection model even in DETAIL; otherwise detail mode yields
     * just the iteration's current item. Selected view indices are converted to model indices one
     * at a time, and an index that fails to convert is logged and skipped.
     */
    public Sequence<ViewItem> selectionOf(boolean viewIndextes) {
        ThreadChecks.assertEventDispatchThread();
        if (viewIndextes || viewMode != ViewMode.DETAIL) {
            ListSelectionModel selection = getSelectionModel();
            if (selection == null) {
                return new DefaultSelection<>();
            }
            int minIndex = selection.getMinSelectionIndex();
            int maxIndex = selection.getMaxSelectionIndex();
            if (minIndex == -1 || maxIndex == -1) {
                return new DefaultSelection<>();
            }
            List<ViewItem> items = new ArrayList<>();
            for (int i = minIndex; i <= maxIndex; i++) {
                if (selection.isSelectedIndex(i)) {
                    try {
                        items.add(browseModel.getItem(toModelIndex(i)));
                    } catch (Exception ex) {
                        LOG.warn("Error while getting item {} from model", i);
                    }
                }
            }
            return new DefaultSelection<>(items);
        } else {
            ViewItem current = itemIterator.current();
            if (current == null) {
                return new DefaultSelection<>();
            }
            return new DefaultSelection<>(current);
        }
    }

    /**
     * Any mode other than LIST, including DETAIL, asks the grid.
     */
    public int viewIndexAt(Point location) {
        ThreadChecks.assertEventDispatchThread();

        if (viewMode == ViewMode.LIST) {
            return table.rowAtPoint(location);
        } else {
            return gridView.locationToIndex(location);
        }
    }

    int modelIndexAt(Point location) {
        ThreadChecks.assertEventDispatchThread();

        int viewIndex = viewIndexAt(location);
        int modelIndex = toModelIndex(viewIndex);

        return modelIndex;
    }

    public int toModelIndex(int viewIndex) {
        return toModelIndex(viewMode, viewIndex);
    }

    /**
     * The && binds tighter than ||, so the table converts in LIST or in DETAIL entered from LIST;
     * every other case, including a null defaultViewMode, converts through the grid.
     */
    private int toModelIndex(ViewMode mode, int viewIndex) {
        ThreadChecks.assertEventDispatchThread();
        if (mode == ViewMode.LIST || mode == ViewMode.DETAIL && defaultViewMode == ViewMode.LIST) {
            return table.convertRowIndexToModel(viewIndex);
        } else {
            return gridView.convertIndexToModel(viewIndex);
        }
    }

    private int toViewIndex(int modelIndex) {
        ThreadChecks.assertEventDispatchThread();

        if (viewMode == ViewMode.LIST || viewMode == ViewMode.DETAIL && defaultViewMode == ViewMode.LIST) {
            return table.convertRowIndexToView(modelIndex);
        } else {
            return gridView.convertIndexToView(modelIndex);
        }
    }

    private int[] selectedIndices() {
        return selectedIndices(viewMode);
    }

    /**
     * Reads from the same view that toModelIndex converts with, so these indices are view indices
     * of that view.
     */
    private int[] selectedIndices(ViewMode mode) {
        ThreadChecks.assertEventDispatchThread();

        if (mode == ViewMode.LIST || mode == ViewMode.DETAIL && defaultViewMode == ViewMode.LIST) {
            return table.getSelectedRows();
        } else {
            return gridView.getSelectedIndices();
        }
    }

    public ListSelectionModel getSelectionModel() {
        ThreadChecks.assertEventDispatchThread();

        return activeSelectionModel;
    }

    /**
     * In DETAIL both hidden views take the new filter, and the panel leaves detail if the current
     * item no longer fits. A filter event is posted in every mode.
     */
    void setFilter(MediaFilter newFilter) {
        ThreadChecks.assertEventDispatchThread();

        LOG.debug("filtering active view {}", newFilter);
        this.filter = newFilter;
        if (viewMode == ViewMode.LIST) {
            refreshListFilter();
        } else if (viewMode == ViewMode.GRID) {
            refreshGridFilter();
        } else if (viewMode == ViewMode.DETAIL) {
            refreshGridFilter();
            refreshListFilter();
            restoreDefaultIfNotLoading();
        }
        eventBus.post(EventFactory.createBrowseViewFilterEvent(this));
    }

    /**
     * Skips the work when the predicate list equals the last one applied. If setting the row
     * filter throws IndexOutOfBoundsException, the grid's selection, lead and anchor are cleared
     * in one adjusting block and the filter is set again. A successful change triggers indexing, a
     * thumbnail refresh and a status update.
     */
    private void refreshGridFilter() {
        ThreadChecks.assertEventDispatchThread();

        List<Predicate<ViewItem>> newFilterPredicates;
        if (filter != null) {
            newFilterPredicates = filter.getPredicates();
        } else {
            newFilterPredicates = null;
        }
        LOG.trace("Ensure grid view filter is up to date: {} vs. {}", newFilterPredicates, gridFilterPredicates);
        if (Objects.equals(newFilterPredicates, gridFilterPredicates)) {
            LOG.trace("Grid view filter is up to date, not updating");
            return;
        }
        LOG.trace("Grid view filter is updated to {}", newFilterPredicates);
        this.gridFilterPredicates = Lists.newArrayList(newFilterPredicates);
        try {
            gridView.setRowFilter(filter != null ? new PredicateRowFilter(filter) : null);
        } catch (IndexOutOfBoundsException ex) {
            // retry with a cleared selection
            ListSelectionModel selectionModel = gridView.getSelectionModel();
            selectionModel.setValueIsAdjusting(true);
            selectionModel.clearSelection();
            selectionModel.setAnchorSelectionIndex(-1);
            selectionModel.setLeadSelectionIndex(-1);
            selectionModel.setValueIsAdjusting(false);
            gridView.setRowFilter(filter != null ? new PredicateRowFilter(filter) : null);
        }
        updateIndex(IndexingMode.NORMAL);
        scheduleThumbnailRefresh();
        notifyStatusChanged();
    }

    /**
     * The table counterpart of refreshGridFilter, which also triggers the visible-row indexing
     * throttle.
     */
    private void refreshListFilter() {
        ThreadChecks.assertEventDispatchThread();

        List<Predicate<ViewItem>> newFilterPredicates;
        if (filter != null) {
            newFilterPredicates = filter.getPredicates();
        } else {
            newFilterPredicates = null;
        }
        LOG.trace("Ensure list view filter is up to date: {} vs. {}", newFilterPredicates, listFilterPredicates);
        if (Objects.equals(newFilterPredicates, listFilterPredicates)) {
            LOG.trace("List view filter is up to date, not updating {} == {}", newFilterPredicates, listFilterPredicates);
            return;
        }
        LOG.trace("List view filter is updated to {}", newFilterPredicates);
        this.listFilterPredicates = Lists.newArrayList(newFilterPredicates);
        table.setRowFilter(filter != null ? new PredicateRowFilter2(filter) : null);
        updateIndex(IndexingMode.NORMAL);
        scheduleThumbnailRefresh();
        notifyStatusChanged();
        refreshThrottle.trigger();
    }

    /**
     * Same dispatch as setFilter: in DETAIL both hidden views are resorted and the panel may leave
     * detail.
     */
    private void refreshSorting() {
        if (viewMode == ViewMode.LIST) {
            applyListSorting();
        } else if (viewMode == ViewMode.GRID) {
            applyGridSorting();
        } else if (viewMode == ViewMode.DETAIL) {
            applyGridSorting();
            applyListSorting();
            restoreDefaultIfNotLoading();
        }
    }

    /**
     * Records the applied values before touching the table, because table.setSortOrder can fire
     * the row sorter listener from createTableView, which calls back into this method. The first
     * column whose comparator equals the comparator's primary part receives the order; if no
     * column matches, only the controls are synced.
     */
    private void applyListSorting() {
        ThreadChecks.assertEventDispatchThread();
        if (sortComparator == null || sortOrder == null) {
            return;
        }

        LOG.debug("Ensuring list view sorting is up to date  {}, {}", sortComparator, sortOrder);
        if (Objects.equals(sortComparator, listAppliedComparator) && Objects.equals(sortOrder, listAppliedSortOrder)) {
            LOG.debug("No list view sorting necessary {}, {}", sortComparator, sortOrder);
            return;
        }
        this.listAppliedComparator = sortComparator;
        listAppliedSortOrder = sortOrder;

        TableColumnModel columnModel = table.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            TableColumnExt column = (TableColumnExt) columnModel.getColumn(i);
            if (sortComparator.getPrimary().equals(column.getComparator())) {
                table.setSortOrder(i, sortOrder);
                break;
            }
        }
        syncSortControls();

        updateIndex(IndexingMode.NORMAL);
        scheduleThumbnailRefresh();
        refreshThrottle.trigger();
    }

    /**
     * With a null comparator or order, only the non-null parts are applied; the row sorter is
     * sorted explicitly after its comparator changes.
     */
    private void applyGridSorting() {
        LOG.debug("Ensuring grid view sorting is up to date  {}, {}", sortComparator, sortOrder);
        if (Objects.equals(sortComparator, gridAppliedComparator) && Objects.equals(sortOrder, gridAppliedSortOrder)) {
            LOG.debug("No grid view sorting necessary {}, {}", sortComparator, sortOrder);
            return;
        }
        gridAppliedComparator = sortComparator;
        gridAppliedSortOrder = sortOrder;

        if (sortComparator != null) {
            this.gridView.setComparator(sortComparator);
            DefaultRowSorter sorter = (DefaultRowSorter) gridView.getRowSorter();
            sorter.sort();
        }
        if (sortOrder != null) {
            this.gridView.setSortOrder(sortOrder);
        }
        syncSortControls();
        scheduleThumbnailRefresh();
        updateIndex(IndexingMode.NORMAL);
    }

    /**
     * Updates the combo box and direction button only when they differ, because setting them fires
     * directionAndFieldListener, which recomputes the comparator.
     */
    private void syncSortControls() {
        ThreadChecks.assertEventDispatchThread();
        if (sortComparator == null) {
            return;
        }

        if (!sortComparator.equals(sortComboBox.getSelectedItem())) {
            sortComboBox.setSelectedItem(sortComparator);
        }
        if (!sortOrder.equals(sortDirectionButton.getDirection().toSortOrder())) {
            sortDirectionButton.setDirection(SortDirection.fromSortOrder(sortOrder));
        }
    }

    /**
     * Copies the outgoing view's selection into the grid; nothing is copied when the grid model is
     * already the active one.
     */
    private void syncGridSelection() {
        ThreadChecks.assertEventDispatchThread();
        if (activeSelectionModel == null) {
            return;
        }
        ListSelectionModel sourceModel = activeSelectionModel;
        ListSelectionModel targetModel = gridView.getSelectionModel();
        if (sourceModel != targetModel) {
            copySelection(sourceModel, targetModel);
        }
    }

    private void syncListSelection() {
        ThreadChecks.assertEventDispatchThread();
        if (activeSelectionModel == null) {
            return;
        }
        ListSelectionModel sourceModel = activeSelectionModel;
        ListSelectionModel targetModel = table.getSelectionModel();
        if (sourceModel != targetModel) {
            copySelection(sourceModel, targetModel);
        }
    }

    /**
     * Copies every selected index between the source minimum and maximum, then puts lead and
     * anchor at the source lead without changing the selection: source {2, 4} with lead 4 gives
     * target {2, 4}, lead and anchor 4. The adjusting bracket sends target listeners one settled
     * event.
     */
    private static void copySelection(ListSelectionModel source, ListSelectionModel target) {
        target.setValueIsAdjusting(true);
        target.clearSelection();
        int from = source.getMinSelectionIndex();
        int to = source.getMaxSelectionIndex();

        for (int newSelection = from; newSelection <= to; newSelection++) {
            if (source.isSelectedIndex(newSelection)) {
                target.addSelectionInterval(newSelection, newSelection);
            }
        }
        int lead = source.getLeadSelectionIndex();
        SwingXUtilities.setLeadAnchorWithoutSelection(target, lead, lead);
        target.setValueIsAdjusting(false);
    }

    public Predicate<ViewItem> getFilter() {
        return filter;
    }

    /**
     * Registers the listener on the table, the grid and the detail component instead of on the
     * panel itself.
     */
    @Override
    public synchronized void addMouseListener(MouseListener l) {
        table.addMouseListener(l);
        gridView.addMouseListener(l);
        detailView.getComponent().addMouseListener(l);
    }

    public void addViewModeListener(ViewModeListener viewModeListener) {
        viewModeListeners.add(viewModeListener);
    }

    public ViewItem getItem(int index) {
        ThreadChecks.assertEventDispatchThread();

        return browseModel.getItem(toModelIndex(index));
    }

    /**
     * Counts rows after filtering, in the same view that the index conversions use.
     */
    public int getVisibleCount() {
        ThreadChecks.assertEventDispatchThread();
        if (viewMode == ViewMode.LIST || viewMode == ViewMode.DETAIL && defaultViewMode == ViewMode.LIST) {
            return table.getRowCount();
        } else {
            return gridView.getRowSorter().getViewRowCount();
        }
    }

    /**
     * Returns -1 when the item's key and path are not in the model; otherwise the view index in
     * the current view, which for the table is also -1 when the row is filtered out.
     */
    public int indexOfItem(ViewItem item) {
        int modelIndex = browseModel.findIndex(item.getKey(), item.getPath());
        if (modelIndex == -1) {
            return -1;
        }
        return toViewIndex(modelIndex);
    }

    /**
     * Returns an ItemList built on this panel rather than a snapshot copy.
     */
    public List<ViewItem> getItems() {
        return new ItemList(this);
    }

    /**
     * Clears the cached images of the items in the visible range, then starts a worker that
     * refreshes those items, resolved against the folder of the current path filter.
     */
    public void refresh() {
        LOG.debug("Refresh called on panel for {}", browseModel.getLibrary().getName());
        ThreadChecks.assertEventDispatchThread();

        List<ViewItem> items = StreamSupport.stream(visibleRange().spliterator(), false).map(viewIndex -> {
            int modelIndex = toModelIndex(viewIndex);
            return browseModel.getItem(modelIndex);
        }).collect(Collectors.toList());

        for (ViewItem item : items) {
            item.clearImage();
        }

        Folder folder = getVolumeProvider().getVolume().getRoot().resolveFolderPath(currentFolderPath());
        new ItemsRefreshWorker(this, items, folder).execute();
    }

    private void notifyViewModeChanged(ViewMode oldMode, ViewMode newMode) {
        ThreadChecks.assertEventDispatchThread();
        if (oldMode == newMode) {
            return;
        }
        for (ViewModeListener listener : viewModeListeners) {
            listener.viewModeChanged(oldMode, newMode);
        }
    }

    /**
     * For the table, first and last are the rows under the top and bottom edges of the visible
     * area. If the bottom edge lies below the last row, last becomes the final row: with 10 rows
     * and rows 6 onward shown above empty space, the range is 6 to 9. DETAIL yields (-1, -1).
     */
    public final VisibleRange visibleRange() {
        ThreadChecks.assertEventDispatchThread();
        if (viewMode == ViewMode.GRID) {
            return new VisibleRange(gridView.getFirstVisibleIndex(), gridView.getLastVisibleIndex());
        } else if (viewMode == ViewMode.LIST) {
            Rectangle visibleRect = table.getVisibleRect();
            int first = table.rowAtPoint(new Point(visibleRect.x, visibleRect.y));
            int last = table.rowAtPoint(new Point(visibleRect.x, (visibleRect.y + visibleRect.height) - 1));
            if (first != -1 && last == -1) {
                last = table.getRowCount() - 1;
            }
            return new VisibleRange(first, last);
        } else {
            return new VisibleRange(-1, -1);
        }
    }

    /**
     * The table loads thumbnails only when its column with identifier "Thumbnail" is visible; in
     * DETAIL nothing is scheduled.
     */
    public void scheduleThumbnailRefresh() {
        if (viewMode == ViewMode.GRID) {
            selectionRefresher.trigger();
        } else if (viewMode == ViewMode.LIST && table.getColumnExt("Thumbnail").isVisible()) {
            selectionRefresher.trigger();
        }
    }

    private Action createDebugAction() {
        return new DumpSelectionAction(this);
    }

    /**
     * Columns are configured by position from ColumnRegistry, counting hidden columns too. A sort
     * started from a column header feeds back into sortComparator and sortOrder through the row
     * sorter listener, and scrolling triggers thumbnail loading and indexing once each scroll
     * gesture has settled.
     */
    private void createTableView() {
        JPanel tableCard = new JPanel(new GridLayout());
        tableCard.setInheritsPopupMenu(true);

        TableModel tableModel = browseModel.getTableModel();
        table = new JXTable(tableModel);
        table.setInheritsPopupMenu(true);
        table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
        table.getTableHeader().setReorderingAllowed(true);
        table.setSelectionModel(createSelectionModel());
        table.setAutoCreateRowSorter(true);
        table.setDragEnabled(true);
        SelectionTransferHandler transferHandler = new SelectionTransferHandler(this,
                                                                                componentFactory,
                                                                                thumbnailService,
                                                                                settings,
                                                                                transferSettings,
                                                                                mediaTransferContext);
        table.setTransferHandler(transferHandler);
        table.setColumnControlVisible(true);
        installActions(table);
        ComponentUtils.setFontSizeIfDifferent(table, DpiScaler.getFontSizes().regular);
        table.setRowHeight(DpiScaler.scale(20));
        table.setDragEnabled(true);
        table.getSelectionModel().addListSelectionListener(new SelectionChangeListener(this));
        ColumnContext ctx = new ColumnContext(this, table, settings);

        for (int i = 0; i < ColumnRegistry.columns.size(); i++) {
            TableColumnExt columnExt = (TableColumnExt) table.getColumns(true).get(i);
            ColumnRegistry.columns.get(i).configureColumn(columnExt, ctx);
        }
        table.getColumnModel().addColumnModelListener(new ColumnChangeListener(this));

        listSelectionBinder = EditorBinding.forTable(table,
                                                     browseModel.getTableModel(),
                                                     this::selection,
                                                     component -> component,
                                                     EditorBinding.resetCaret,
                                                     null,
                                                     1);

        table.getRowSorter().addRowSorterListener(event -> {
            if (event.getType() != RowSorterEvent.Type.SORT_ORDER_CHANGED) {
                return;
            }
            RowSorter<? extends TableModel> viewRowSorter = (RowSorter<? extends TableModel>) event.getSource();
            List<? extends RowSorter.SortKey> sortKeys = viewRowSorter.getSortKeys();
            if (sortKeys.isEmpty()) {
                return;
            }
            RowSorter.SortKey sortKey = sortKeys.get(0);

            // Maps the first sort key's model column back to the column's ItemComparator; a sort
            // key whose column cannot be found makes get() throw NoSuchElementException.
            this.sortComparator = (ItemComparator) ((TableColumnExt) table.getColumns(true).stream().filter(column -> column.getModelIndex() == sortKey.getColumn()).findFirst().get()).getComparator();
            this.sortOrder = sortKey.getSortOrder();
            applyListSorting();
        });

        tableScrollPane = new JScrollPane(table);
        tableScrollPane.setInheritsPopupMenu(true);
        tableScrollPane.setBorder(BorderFactory.createEmptyBorder());
        tableScrollPane.getVerticalScrollBar().addAdjustmentListener(event -> {
            if (event.getValueIsAdjusting()) {
                return;
            }
            scheduleThumbnailRefresh();
            refreshThrottle.trigger();
        });
        if (!Platform.usesNativeScrolling()) {
            tableScrollPane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
        }
        tableCard.add(tableScrollPane);
        cardPanel.add(tableCard, ViewMode.LIST.name());
    }

    /**
     * Adds the context menu entries and blocks keys on the component: the rename stroke in both
     * the focused and ancestor input maps, and the typed digits 0 to 5 only in the ancestor map;
     * all of them map to the disabled action.
     */
    private void installActions(JComponent component) {
        ContextMenuBuilder.forComponent(component, JComponent.WHEN_FOCUSED)
                .add("ShowDetail", new SelectionAction(this))
                .add("ShowSampleInfo", componentFactory.getActionInstance(SampleInfoAction.class, ViewUtils.selectionSupplier(this)))
                .add("BrowserDebug", createDebugAction())
                .add("cut", Actions.DISABLED)
                .add("paste", Actions.DISABLED)
                .install();

        ActionMap m = component.getActionMap();

        InputMap focusedInputMap = component.getInputMap(JComponent.WHEN_FOCUSED);
        InputMap ancestorInputMap = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke tableKey = KeyStrokes.parse(CommonKeyStrokes.getRenameKeyStroke()).keyStroke();
        focusedInputMap.put(tableKey, "disabled");
        ancestorInputMap.put(tableKey, "disabled");
        m.put("disabled", Actions.DISABLED);

        List<KeyStroke> textDisabledKeys = Lists.newArrayList(
                KeyStrokes.parse("typed 0").keyStroke(),
                KeyStrokes.parse("typed 1").keyStroke(),
                KeyStrokes.parse("typed 2").keyStroke(),
                KeyStrokes.parse("typed 3").keyStroke(),
                KeyStrokes.parse("typed 4").keyStroke(),
                KeyStrokes.parse("typed 5").keyStroke());
        textDisabledKeys.forEach(k -> ancestorInputMap.put(k, "disabled"));
    }

    /**
     * Cancels earlier work keyed by the table first, so only the current visible range is queued.
     * Rows without a preview are indexed for file data, descriptive and technical metadata in
     * batches of 200.
     */
    private void refreshVisibleItems() {
        final VolumeProvider volumeProvider = browseModel.getLibrary();
        volumeProvider.cancel(table);
        VisibleRange range = visibleRange();
        LOG.debug("Updating visible items state for range: {}", range);
        List<FsPath> visibleItems = Lists.newArrayList();
        for (int row : range) {
            int modelIndex = toModelIndex(row);
            ViewItem item = browseModel.getItem(modelIndex);
            LOG.trace("View [{}], Model [{}]:{}", row, modelIndex, item);
            if (!item.hasPreview()) {
                FsPath path = item.getPath();
                visibleItems.add(path);
            }
        }
        if (!visibleItems.isEmpty()) {
            final int elementSize = 200;
            MetadataType[] fieldSets = {
                    MetadataType.FILE_DATA,
                    MetadataType.DESCRIPTIVE_METADATA,
                    MetadataType.TECHNICAL_METADATA};
            startItemsIndex(volumeProvider, visibleItems,
                            elementSize, table, fieldSets);
        }
    }

    private ThumbnailList createThumbnailList() {
        return new ThumbnailList(browseModel.getListModel());
    }

    /**
     * The grid gets its own selection model, drag handler and key blocking. The editor's click
     * count is Integer.MAX_VALUE, so mouse clicks never start editing and only the editor binding
     * does.
     */
    private void createGridView() {
        JPanel albumCard = new JPanel(new GridLayout());
        albumCard.setInheritsPopupMenu(true);

        gridView = createThumbnailList();
        gridView.setInheritsPopupMenu(true);
        gridView.setCellSize(MEDIUM_THUMBNAIL_SIZE, MEDIUM_THUMBNAIL_SIZE);
        gridView.setSelectionModel(createSelectionModel());
        gridView.setDragEnabled(true);
        SelectionTransferHandler transferHandler = new SelectionTransferHandler(this,
                                                                                componentFactory,
                                                                                thumbnailService,
                                                                                settings,
                                                                                transferSettings,
                                                                                mediaTransferContext);
        gridView.setTransferHandler(transferHandler);
        gridView.setAutoCreateRowSorter(true);
        KeystrokeBlocker.disableTextKeys(gridView);
        installActions(gridView);
        gridView.getSelectionModel().addListSelectionListener(new SelectionChangeListener(this));

        ThumbnailEditor editor = new ThumbnailEditor(gridView);
        editor.setClickCountToStart(Integer.MAX_VALUE);
        this.gridSelectionBinder = EditorBinding.forList(gridView,
                                                         browseModel.getListModel(),
                                                         this::selection,
                                                         component -> ((ThumbnailCellRenderer) component).getLabel(),
                                                         EditorBinding.resetCaret,
                                                         editor);

        gridScrollPane = new JScrollPane(gridView);
        gridScrollPane.setInheritsPopupMenu(true);
        gridScrollPane.getVerticalScrollBar().setUnitIncrement(Platform.usesNativeScrolling() ? DpiScaler.scale(40) : DpiScaler.scale(5));
        gridScrollPane.setBorder(BorderFactory.createEmptyBorder());
        albumCard.add(gridScrollPane, BorderLayout.CENTER);
        gridScrollPane.getVerticalScrollBar().addAdjustmentListener(new ScrollListener(this));
        this.browseModel.addListener(new ItemsChangeListener(this));
        cardPanel.add(albumCard, ViewMode.GRID.name());
    }

    /**
     * Each view owns one of these; every settled change refreshes the status bar while keeping its
     * current message.
     */
    private ListSelectionModel createSelectionModel() {
        ListSelectionModel selectionModel = new DefaultListSelectionModel();
        selectionModel.addListSelectionListener(event -> {
            if (event.getValueIsAdjusting()) {
                return;
            }
            fireStatus(true);
        });

        return selectionModel;
    }

    private void createDetailView() {
        detailView = componentFactory.getComponentInstance(DetailPanel.class, this);
        cardPanel.add(detailView.getComponent(), ViewMode.DETAIL.name());
    }

    /**
     * The detail header is added first and the list header second, so applyViewMode finds the list
     * header at component index 1.
     */
    private JPanel createHeaderCards() {
        JPanel headerCards = new JPanel(new CardLayout());
        JPanel detailHeader = createDetailHeader();
        headerCards.add(detailHeader, ViewMode.DETAIL.name());

        JPanel listHeader = createListHeader();
        headerCards.add(listHeader, ViewMode.GRID.name());

        return headerCards;
    }

    /**
     * Builds the view mode buttons, a position label and previous/next buttons; the iteration
     * listener keeps them current and passes the new selection to selectionHandler.
     */
    private JPanel createDetailHeader() {
        MigLayout buttonsLayout = new MigLayout(
                "insets 0 0 0 0, gap 0 0",
                LayoutConstants.ICON_GAP + "[]push[]" + LayoutConstants.ROW_GAP + "[]" + LayoutConstants.ICON_GAP,
                "[" + DpiScaler.scale(37) + "]"
        );
        JPanel headerPanel = new JPanel(buttonsLayout);
        headerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, DarkLookAndFeel.darkBackground));

        ButtonGroup viewModeButtons = createViewModeButtons();
        headerPanel.add(new FocusRaisePanel(1, viewModeButtons.getElements()));

        JLabel statusLabel = new JLabel("");
        StyleClasses.addStyleClasses(statusLabel, StyleClass.LABEL);
        // The position is zero-based, so position 0 of 12 items formats with the arguments 1 and
        // 12.
        statusLabel.setText(Resources.formatText("BrowsePanel.Toolbar.Iteration.Position", itemIterator.getState().getPosition() + 1, itemIterator.getState().getCount()));
        JButton previous = new JButton(SwingResources.getIcon("angle-left", Size.REGULAR, ThemeConstants.LIGHT_GRAY));
        StyleClasses.addStyleClasses(previous, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);
        previous.addActionListener(e -> {
            previousItemIfDetail();
        });
        JButton next = new JButton(SwingResources.getIcon("angle-right", Size.REGULAR, ThemeConstants.LIGHT_GRAY));
        StyleClasses.addStyleClasses(next, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        next.addActionListener(e -> {
            nextItemIfDetail();
        });
        headerPanel.add(statusLabel);
        headerPanel.add(new FocusRaisePanel(1, previous, next));


        itemIterator.addListener((oldState, newState) -> {
            if (newState.getPosition() >= 0) {
                statusLabel.setText(Resources.formatText("BrowsePanel.Toolbar.Iteration.Position", newState.getPosition() + 1, newState.getCount()));
            } else {
                statusLabel.setText("");
            }
            previous.setEnabled(newState.hasPrevious());
            next.setEnabled(newState.hasNext());
            selectionHandler.setSelection(selection());
        });

        return headerPanel;
    }

    /**
     * The layout's second row has a zero minimum height and holds the collapsible filter panes
     * that addCollapsiblePane adds with "newline, span". The Other type button is added and wired
     * only when both the feature flag and the indexNonMediaFileTypes setting are on; otherwise the
     * Image button takes the LAST segment style.
     */
    private JPanel createListHeader() {
        MigLayout filterLayout = new MigLayout("insets 0 0 0 0, gap 0 0",
                                               LayoutConstants.ICON_GAP + "[]" + LayoutConstants.SMALL_GAP + "[]" + (LayoutConstants.SMALL_GAP + DpiScaler.scale(3)) + "[]1[]" + (LayoutConstants.SMALL_GAP + DpiScaler.scale(3)) + "[]1[]0[]push[fill, " + DpiScaler.scale(200) + "]" + LayoutConstants.SMALL_GAP + "[]" + LayoutConstants.ICON_GAP,
                                               "[" + DpiScaler.scale(37) + "][0:p]"
        );
        JXPanel headerPanel = new JXPanel(filterLayout);
        headerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, DarkLookAndFeel.darkBackground));

        ButtonGroup viewModeButtons = createViewModeButtons();
        headerPanel.add(new FocusRaisePanel(1, viewModeButtons.getElements()));

        createSortControls();
        videoFilterButton = new JToggleButton(Resources.getText("BrowsePanel.Toolbar.TypeFilters.Video"));
        videoFilterButton.setToolTipText(quickFilterTooltip("Video", true, true, false));
        videoFilterButton.setSelected(false);
        StyleClasses.addStyleClasses(videoFilterButton, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);

        audioFilterButton = new JToggleButton(Resources.getText("BrowsePanel.Toolbar.TypeFilters.Audio"));
        audioFilterButton.setToolTipText(quickFilterTooltip("Audio", true, true, false));
        audioFilterButton.setSelected(false);
        StyleClasses.addStyleClasses(audioFilterButton, StyleClass.BUTTON_SEGMENT);

        boolean showNonMediaFiles = featureFlags.isEnabled(AddonFeature.DISPLAY_NON_MEDIA_FILE_TYPES);
        boolean displayNonMediaFiles = settings.getSettings().getBoolean("indexNonMediaFileTypes");

        imageFilterButton = new JToggleButton(Resources.getText("BrowsePanel.Toolbar.TypeFilters.Image"));
        imageFilterButton.setToolTipText(quickFilterTooltip("Image", true, true, false));
        imageFilterButton.setSelected(false);

        if (showNonMediaFiles && displayNonMediaFiles) {
            StyleClasses.addStyleClasses(imageFilterButton, StyleClass.BUTTON_SEGMENT);
        } else {
            StyleClasses.addStyleClasses(imageFilterButton, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        }
        otherFilterButton = new JToggleButton(Resources.getText("BrowsePanel.Toolbar.TypeFilters.Other"));
        otherFilterButton.setToolTipText(quickFilterTooltip("Other", true, true, false));
        otherFilterButton.setSelected(false);
        StyleClasses.addStyleClasses(otherFilterButton, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);

        FilterToggleListener typeFilterListener = new FilterToggleListener(this);
        videoFilterButton.addItemListener(typeFilterListener);
        audioFilterButton.addItemListener(typeFilterListener);
        imageFilterButton.addItemListener(typeFilterListener);
        if (showNonMediaFiles && displayNonMediaFiles) {
            otherFilterButton.addItemListener(typeFilterListener);
        }

        JComponent[] typeFilterButtonList;
        if (showNonMediaFiles && displayNonMediaFiles) {
            typeFilterButtonList = new JComponent[]{
                    videoFilterButton,
                    audioFilterButton,
                    imageFilterButton,
                    otherFilterButton};
        } else {
            typeFilterButtonList = new JComponent[]{
                    videoFilterButton,
                    audioFilterButton,
                    imageFilterButton};
        }
        headerPanel.add(new FocusRaisePanel(1, typeFilterButtonList));

        timeFilterCombo = new JComboBox<>(new SelectableListModel<>(timeFilters));
        timeFilterCombo.setMaximumRowCount(20);
        // Replaces every ModifiedTimeFilter predicate in the current filter field with the
        // selected entry, then refreshes; it runs for each item event the combo box fires.
        timeFilterCombo.addItemListener(event -> {
            filter.removePredicates(ModifiedTimeFilter.class);
            filter.addPredicate((ModifiedTimeFilter) timeFilterCombo.getSelectedItem());
            filter.refresh();
        });

        headerPanel.add(new JLabel(Resources.getText("BrowsePanel.Labels.TimeFilters")));
        headerPanel.add(timeFilterCombo);

        headerPanel.add(sortLabel);
        headerPanel.add(sortComboBox);
        headerPanel.add(sortDirectionButton);

        searchField = createSearchField();
        headerPanel.add(searchField);

        // The menu is cleared and rebuilt each time this callback runs. The FCPX entry appears
        // only on macOS, Start time only with the diagnostics feature, and Pixel format only when
        // the de.lanteno.developmentMode system property is true.
        PopupButton filterButton = new PopupButton(Resources.getText("BrowsePanel.Filters.Title"), menu -> {
            menu.removeAll();
            List<Action> fileActions = new ArrayList<>();
            fileActions.add(new ExpandPanelAction(this, Resources.getText("BrowsePanel.Filters.Size.Name"), headerPanel));
            fileActions.add(new DateFilterAction(this, Resources.getText("BrowsePanel.Filters.Date.Name"), headerPanel));
            fileActions.add(new FolderNameFilterAction(this, Resources.getText("BrowsePanel.Filters.FolderName.Name"), headerPanel));
            MenuFactory.addActionGroup(menu, Resources.getText("BrowsePanel.Filters.Categories.File"), fileActions.toArray(new Action[fileActions.size()]));

            List<Action> descriptiveActions = new ArrayList<>();
            descriptiveActions.add(new RatingFilterAction(this, Resources.getText("BrowsePanel.Filters.Rating.Name"), headerPanel));
            descriptiveActions.add(new MarkersSubclipsFilterAction(this, Resources.getText("BrowsePanel.Filters.MarkersSubclips.Name"), headerPanel));
            descriptiveActions.add(new InOrOutPointFilterAction(this, Resources.getText("BrowsePanel.Filters.InOrOutPoint.Name"), headerPanel));
            descriptiveActions.add(new TagFilterAction(this, Resources.getText("BrowsePanel.Filters.Tag.Name"), headerPanel));
            descriptiveActions.add(new OtherFieldsFilterAction(this, Resources.getText("BrowsePanel.Filters.OtherFields.Name"), headerPanel));
            MenuFactory.addActionGroup(menu, Resources.getText("BrowsePanel.Filters.Categories.Descriptive"), descriptiveActions.toArray(new Action[descriptiveActions.size()]));

            List<Action> mediaActions = new ArrayList<>();
            mediaActions.add(new DurationFilterAction(this, Resources.getText("BrowsePanel.Filters.Duration.Name"), headerPanel));
            mediaActions.add(new AudioCodecFilterAction(this, Resources.getText("BrowsePanel.Filters.AudioCodec.Name"), headerPanel));
            mediaActions.add(new VideoCodecFilterAction(this, Resources.getText("BrowsePanel.Filters.VideoCodec.Name"), headerPanel));
            mediaActions.add(new ExpandSecondPanelAction(this, Resources.getText("BrowsePanel.Filters.Resolution.Name"), headerPanel));
            mediaActions.add(new ExpandThirdPanelAction(this, Resources.getText("BrowsePanel.Filters.Framerate.Name"), headerPanel));
            mediaActions.add(new SpanningFilterAction(this, Resources.getText("BrowsePanel.Filters.Spanning.Name"), headerPanel));
            if (Platform.isMac()) {
                mediaActions.add(new FcpxFilterAction(this, Resources.getText("BrowsePanel.Filters.FCPX.Name"), headerPanel));
            }
            if (featureFlags.isEnabled(AddonFeature.DIAGNOSTICS)) {
                mediaActions.add(new StartTimeFilterAction(this, Resources.getText("BrowsePanel.Filters.StartTime.Name"), headerPanel));
            }
            if (Boolean.getBoolean("de.lanteno.developmentMode")) {
                mediaActions.add(new ExpandFirstPanelAction(this, Resources.getText("BrowsePanel.Filters.PixelFormat.Name"), headerPanel));
            }
            MenuFactory.addActionGroup(menu, true, Resources.getText("BrowsePanel.Filters.Categories.Media"), mediaActions.toArray(new Action[mediaActions.size()]));
        });
        headerPanel.add(filterButton.getComponent(), "wrap");
        return headerPanel;
    }

    /**
     * Builds the resource key from the category, Show or Hide, and Only or nothing: ("Audio",
     * false, false, false) reads "BrowsePanel.ToolTip.QuickFilter.Audio.Hide". A disabled state
     * with emptyIfDisabled set always reads the All/Show key.
     */
    public String quickFilterTooltip(String categoryKey, boolean enabled, boolean justThis, boolean emptyIfDisabled) {
        if (!enabled && emptyIfDisabled) {
            String messageKey = tooltipFormat.format(new Object[]{"All", "Show", ""});
            return Resources.getText(messageKey);
        }
        String messageKey = tooltipFormat.format(new Object[]{categoryKey, enabled ? "Show" : "Hide", justThis ? "Only" : ""});
        return Resources.getText(messageKey);
    }

    /**
     * Called once per header, so each header gets its own group; during construction getViewMode()
     * is still null, so none of the three buttons starts selected.
     */
    private ButtonGroup createViewModeButtons() {
        JToggleButton gridViewButton = new JToggleButton(viewModeAction(ViewMode.GRID,
                                                                        SwingResources.getIcon(IconName.VIEW_TILES.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY),
                                                                        Resources.getText("BrowsePanel.ToolTip.ViewAsGrid")));
        StyleClasses.addStyleClasses(gridViewButton, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);
        JToggleButton listViewButton = new JToggleButton(viewModeAction(ViewMode.LIST,
                                                                        SwingResources.getIcon(IconName.VIEW_LIST.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY),
                                                                        Resources.getText("BrowsePanel.ToolTip.ViewAsList")));
        StyleClasses.addStyleClasses(listViewButton, StyleClass.BUTTON_SEGMENT);
        JToggleButton detailViewButton = new JToggleButton(viewModeAction(ViewMode.DETAIL,
                                                                          SwingResources.getIcon(IconName.VIEW_DETAIL.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY),
                                                                          Resources.getText("BrowsePanel.ToolTip.ViewAsDetail")));
        StyleClasses.addStyleClasses(detailViewButton, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        BrowserView mainView = componentFactory.getInstance(BrowserView.class);
        mainView.addBrowserListener(new ViewModeButtonsListener(this, gridViewButton, listViewButton, detailViewButton));
        ViewMode viewMode = getViewMode();
        gridViewButton.setSelected(viewMode == ViewMode.GRID);
        listViewButton.setSelected(viewMode == ViewMode.LIST);
        detailViewButton.setSelected(viewMode == ViewMode.DETAIL);

        ButtonGroup viewModeButtons = new ButtonGroup();
        viewModeButtons.add(gridViewButton);
        viewModeButtons.add(listViewButton);
        viewModeButtons.add(detailViewButton);
        return viewModeButtons;
    }

    private Action viewModeAction(ViewMode targetViewMode, Icon icon, String tooltip) {
        ViewModeAction action = new ViewModeAction(this, targetViewMode);
        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        action.putValue(Action.LARGE_ICON_KEY, icon);

        return action;
    }

    /**
     * Each choice combines the picked comparator with a tie-breaker: name order falls back to date
     * modified, and every other key falls back to name. The direction button's click runs
     * syncDirection before the order is read.
     */
    private void createSortControls() {
        sortLabel = new JLabel(Resources.getText("BrowsePanel.Labels.SetUpSortControls"));
        SelectableListModel sortOptions = new SelectableListModel<>(ViewItem.sortOrders);
        sortDirectionButton = new ArrowButton(SortDirection.DOWN);
        StyleClasses.addStyleClasses(sortDirectionButton, StyleClass.NAKED);
        sortComboBox = new JComboBox<>(sortOptions);
        sortComboBox.setMaximumRowCount(20);
        ComboBoxSupport.setLabelFunction(
                sortComboBox,
                item -> item == null ? "" : Resources.getText("BrowsePanel.TableColumns." + item.getName()));
        {
            ActionListener directionAndFieldListener = e -> {
                if (e.getSource() == sortDirectionButton) {
                    sortDirectionButton.syncDirection();
                }
                ItemComparator item = (ItemComparator) sortOptions.getSelectedItem();
                ItemComparator comparatorToInvoke = null;
                if (item == ViewItem.nameOrder) {
                    ItemComparator sort2 = ViewItem.dateModifiedOrder;
                    comparatorToInvoke = ViewItem.combine(new ItemComparator[]{item, sort2});
                } else {
                    ItemComparator sort2 = ViewItem.nameOrder;
                    comparatorToInvoke = ViewItem.combine(new ItemComparator[]{item, sort2});
                }

                sortComparator = comparatorToInvoke;
                sortOrder = sortDirectionButton.getDirection().toSortOrder();
                if (!constructing) {
                    refreshSorting();
                }
            };
            sortComboBox.addActionListener(directionAndFieldListener);
            sortDirectionButton.addActionListener(directionAndFieldListener);
        }
    }

    /**
     * Each action builds a fresh filter for the panel, drops any existing text predicate and adds
     * one only for non-blank trimmed text, so clearing the field removes text filtering.
     */
    private JXSearchField createSearchField() {
        JXSearchField searchField = new JXSearchField();
        searchField.setSearchMode(JXSearchField.SearchMode.INSTANT);
        searchField.setLayoutStyle(JXSearchField.LayoutStyle.MAC);
        searchField.setPrompt(Resources.getText("BrowsePanel.TextFields.DefaultText"));
        searchField.addActionListener(event -> {
            String text = searchField.getText().trim();
            MediaFilter filter = MediaFilter.forModel(this);
            filter.removePredicates(TextFilter.class);
            if (!Strings.isNullOrEmpty(text)) {
                filter.addPredicate(MediaFilter.newTextFilter(text));
            }
            filter.refresh();
        });

        return searchField;
    }

    /**
     * Falls back to FsPath.ROOT when the filter has no path predicate; the filter field itself
     * must already be set.
     */
    private FsPath currentFolderPath() {
        PathFilter pathFilter = filter.findPredicate(PathFilter.class);
        return pathFilter != null ? pathFilter.getFolder() : FsPath.ROOT;
    }

    /**
     * Returns null before any filter is set. Otherwise it collects the metadata types needed by
     * every ListenableFilter and by the sort comparator, and always adds descriptive metadata;
     * recursion comes from Navigator.canDrop for the current folder.
     */
    public final IndexingRequirements indexingRequirements() {
        if (filter == null) {
            return null;
        }
        FsPath currentFolderPath = currentFolderPath();
        Set<MetadataType> metadataTypes = new HashSet<>();

        boolean recursive = componentFactory.getInstance(Navigator.class).canDrop(browseModel.getLibrary(), currentFolderPath);
        for (ListenableFilter filter : filter.findPredicates(ListenableFilter.class)) {
            metadataTypes.addAll(filter.getItems());
        }
        if (sortComparator != null) {
            metadataTypes.addAll(sortComparator.getMetadataTypes());
        }
        metadataTypes.add(MetadataType.DESCRIPTIVE_METADATA);
        return new IndexingRequirements(currentFolderPath, recursive, metadataTypes.toArray(new MetadataType[0]));
    }

    /**
     * Starts a folder index only when the requirements changed or a REFRESH is asked for. The
     * previous run keyed by this panel is cancelled first, and limitExceeded and indexingState are
     * reset before the new run starts.
     */
    void updateIndex(final IndexingMode depth) {
        LOG.debug("Updating index if necessary, aggressiveness = {}", depth);
        final IndexingRequirements requestedIndexing = indexingRequirements();
        if (requestedIndexing == null) {
            LOG.debug("No index update necessary, skipping");
            return;
        }
        if (requestedIndexing.equals(currentIndexRequest) && IndexingMode.REFRESH != depth) {
            LOG.debug("Indexing requirements have not changed, not indexing {}", requestedIndexing);
            return;
        }
        final VolumeProvider volumeProvider = browseModel.getLibrary();
        this.limitExceeded = false;
        FsPath indexingFolderPath = requestedIndexing.path;
        boolean recursive = requestedIndexing.recursive;
        LOG.debug("Browsepanel requires updating index for {}:{}, recursive = {}", volumeProvider.getName(), indexingFolderPath, recursive);
        volumeProvider.cancel(this);
        currentIndexRequest = requestedIndexing;
        indexingState = null;
        int elementSize = 200;
        startFolderIndex(volumeProvider, indexingFolderPath, depth, recursive,
                         elementSize, this, requestedIndexing.fieldSets);
    }

    /**
     * The pane starts collapsed without animation. The close button disposes the panel, and the
     * panel's dispose callback collapses the pane and removes it from the header.
     */
    public JXCollapsiblePane addCollapsiblePane(JXPanel header, final AttachablePanel panel) {
        final JXCollapsiblePane attachment = new JXCollapsiblePane();
        attachment.setAnimated(false);
        attachment.setLayout(new MigLayout(DpiScaler.insets(4, 0, 4, 0) + ", fill"
                , "[fill]push[]"));
        attachment.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0, 0, 0, 153)));
        attachment.setCollapsed(true);
        attachment.add(panel, "ay center");
        IconButton closeButton = new IconButton(new PowerButtonIcon(false));
        PowerButtonIcon buttonPressedIcon = new PowerButtonIcon(true);
        closeButton.setPressedIcon(buttonPressedIcon);
        closeButton.setRolloverIcon(buttonPressedIcon);
        attachment.add(closeButton);
        closeButton.addActionListener(e -> {
            panel.dispose();
        });
        panel.setDisposeCallback(input -> {
            attachment.setCollapsed(true);
            header.remove(attachment);
        });
        header.add(attachment, "newline, span, grow");

        return attachment;
    }

    /**
     * Created lazily on first use and reused afterwards.
     */
    public BrowseStatusInfo getStatusBar() {
        if (statusBar == null) {
            statusBar = new BrowseStatusInfo(this);
        }
        return statusBar;
    }

    public final void notifyStatusChanged() {
        fireStatus(false);
    }

    /**
     * Runs later on the event dispatch thread. An active panel in DETAIL posts an empty status
     * message instead of its own; otherwise the status bar is updated, and it is posted only when
     * the panel is active. Selection changes pass true to keep the current message.
     */
    private void fireStatus(boolean preserveMessage) {
        SwingUtilities.invokeLater(() -> {
            if (active && viewMode == ViewMode.DETAIL) {
                eventBus.post(EventFactory.createStatusMessageChangedEvent((StatusMessage) null));
                return;
            }
            BrowseStatusInfo statusBar = getStatusBar();
            if (!preserveMessage) {
                statusBar.resetMessage();
            }
            statusBar.update();
            if (active) {
                eventBus.post(EventFactory.createStatusMessageChangedEvent(statusBar));
            }
        });
    }

    /**
     * Each library's data lives under the PANEL_ID namespace and then the library id, so
     * clearState removes only this library's data.
     */
    private DataStore stateStore(DataStore holder) {
        return holder.namespace(PANEL_ID).namespace(browseModel.getLibrary().getId());
    }

    ViewSettings captureViewSettings() {
        // Each value here is read back by the matching section of applyViewSettings: the thumbnail
        // width by ADJUSTMENTS, the three type toggles by QUICKFILTERS, so both methods have to
        // change together.
        ViewSettings settings = new ViewSettings();
        settings.setViewMode(viewMode);
        // The sort key stored is the combo box item's name, not the combined comparator; search
        // text is stored only when its trimmed form is non-empty.
        settings.setSortKey(((ItemComparator) sortComboBox.getSelectedItem()).getName());
        settings.setSortOrder(sortDirectionButton.getDirection().toSortOrder());
        settings.setThumbnailSize(gridView.getCellSize().width);

        settings.setShowVideo(videoFilterButton.isSelected());
        settings.setShowAudio(audioFilterButton.isSelected());
        settings.setShowImages(imageFilterButton.isSelected());
        Object timeFilterState = timeFilterCombo.getSelectedItem();
        if (timeFilterState instanceof ModifiedTimeFilter) {
            settings.setTimeFilterName(((ModifiedTimeFilter) timeFilterState).name);
        }
        String searchText = searchField.getText().trim();
        if (!Strings.isNullOrEmpty(searchText)) {
            settings.setSearchText(searchText);
        }
        return settings;
    }

    /**
     * An empty sections list applies every section. The view mode only sets pendingViewMode, and
     * DETAIL is never restored. A different saved sort order clicks the direction button to flip
     * it, and the search field is set even when the saved text is null.
     */
    void applyViewSettings(ViewSettings state, ToolbarSection... sections) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("setting state for {} ({})", this, Arrays.asList(sections));
        }
        boolean allSections = sections.length == 0;
        if (allSections
            || ArrayUtils.anyMatch(sections, Predicates.equalTo(ToolbarSection.VIEW_MODE))) {
            ViewMode viewMode = state.getViewMode();
            if (viewMode != null && viewMode != ViewMode.DETAIL) {
                LOG.debug("Restoring {} to view mode {}", browseModel.getLibrary().getName(), viewMode);
                pendingViewMode = viewMode;
            }
        }
        if (allSections
            || ArrayUtils.anyMatch(sections, Predicates.equalTo(ToolbarSection.ADJUSTMENTS))) {
            int thumbnailSize = state.getThumbnailSize();
            if (thumbnailSize != 0) {
                gridView.setCellSize(thumbnailSize, thumbnailSize);
            }
        }
        if (allSections
            || ArrayUtils.anyMatch(sections, Predicates.equalTo(ToolbarSection.SORTING))) {
            if (state.getSortKey() != null) {
                sortComboBox.setSelectedItem(findComparator(state.getSortKey()));
                SortOrder sortOrder = state.getSortOrder();
                if (sortOrder != null) {
                    if (sortDirectionButton.getDirection().toSortOrder() != sortOrder) {
                        sortDirectionButton.doClick();
                    }
                }
            }
        }
        if (allSections
            || ArrayUtils.anyMatch(sections, Predicates.equalTo(ToolbarSection.QUICKFILTERS))) {
            videoFilterButton.setSelected(state.isShowVideo());
            audioFilterButton.setSelected(state.isShowAudio());
            imageFilterButton.setSelected(state.isShowImages());
            String timeFilter = state.getTimeFilterName();
            if (timeFilter != null) {
                timeFilterCombo.setSelectedItem(findTimeFilter(timeFilter));
            }
            String searchText = state.getSearchText();
            searchField.setText(searchText);
        }
    }

    /**
     * DETAIL keeps the active tab only when an item is shown. Column state is written only when
     * ignoreColumnProperties is false, as "viewIndex,preferredWidth,visible" per column
     * identifier, e.g. "2,120,true".
     */
    void saveState(DataStore prefs) {
        LOG.debug("saving state for {}", this);
        DataStore dataStore = stateStore(prefs);
        dataStore.putString(VIEW_MODE_KEY, viewMode.name());
        if (ViewMode.DETAIL.equals(viewMode) && itemIterator.current() != null && detailView.getTabIndex() >= 0) {
            dataStore.putInt(ACTIVE_TAB_KEY, detailView.getTabIndex());
        } else {
            dataStore.remove(ACTIVE_TAB_KEY);
        }

        dataStore.putString(SORT_BY_KEY, ((ItemComparator) sortComboBox.getSelectedItem()).getName());
        dataStore.putString(SORT_ORDER_KEY, sortDirectionButton.getDirection().toSortOrder().name());

        dataStore.putInt(THUMBNAIL_SIZE_KEY, gridView.getCellSize().width);

        dataStore.putBoolean(TYPE_VIDEO_FILTER_KEY, videoFilterButton.isSelected());
        dataStore.putBoolean(TYPE_AUDIO_FILTER_KEY, audioFilterButton.isSelected());
        dataStore.putBoolean(TYPE_IMAGE_FILTER_KEY, imageFilterButton.isSelected());

        Object timeFilter = timeFilterCombo.getSelectedItem();
        String timeFilterValue = timeFilter instanceof ModifiedTimeFilter ? ((ModifiedTimeFilter) timeFilter).name : null;
        dataStore.putString(TIME_QUICK_FILTER_KEY, timeFilterValue);

        TextFilter predicate = this.filter.findPredicate(TextFilter.class);
        String filterText = null;
        if (predicate != null) {
            filterText = predicate.getText();
        }
        dataStore.putString(FILTER_TEXT_KEY, filterText);
        if (!ignoreColumnProperties) {
            Map<String, String> columnPropertiesMap = Maps.newHashMap();
            List<TableColumn> columns = table.getColumns(true);

            for (TableColumn column : columns) {
                int visibleIndex = table.convertColumnIndexToView(column.getModelIndex());
                int preferredWidth = column.getPreferredWidth();

                boolean isVisible = true;
                if (column instanceof TableColumnExt) {
                    TableColumnExt columnExt = (TableColumnExt) column;
                    isVisible = columnExt.isVisible();
                }
                columnPropertiesMap.put((String) column.getIdentifier(), String.join(",", Integer.toString(visibleIndex), Integer.toString(preferredWidth), Boolean.toString(isVisible)));
            }
            dataStore.putStringMap(COLUMN_PROPERTIES_KEY, columnPropertiesMap);
        }
    }

    /**
     * Sorting falls back to ascending name order. A stored view mode other than DETAIL becomes
     * both the pending and the default mode without switching cards. The column layout is applied
     * in three passes: visibility and width, then the saved visible order, then columns with no
     * saved entry are moved toward their model index.
     */
    void restoreState(DataStore prefs) {
        LOG.debug("restoring state for {}", this);
        DataStore dataStore = stateStore(prefs);
        String sortBy = dataStore.getString(SORT_BY_KEY);

        if (sortBy != null) {
            sortComboBox.setSelectedItem(findComparator(sortBy));
            SortOrder sortOrder = SortOrder.valueOf(dataStore.getString(SORT_ORDER_KEY));
            if (sortDirectionButton.getDirection().toSortOrder() != sortOrder) {
                sortDirectionButton.doClick();
            }
        } else {
            sortComboBox.setSelectedItem(ViewItem.nameOrder);
            if (sortDirectionButton.getDirection().toSortOrder() != SortOrder.ASCENDING) {
                sortDirectionButton.doClick();
            }
        }

        // A stored size of 0 leaves the current grid cell size unchanged.
        int thumbnailSize = dataStore.getInt(THUMBNAIL_SIZE_KEY);
        if (thumbnailSize != 0) {
            gridView.setCellSize(thumbnailSize, thumbnailSize);
        }

        String viewModeStr = dataStore.getString(VIEW_MODE_KEY);
        if (viewModeStr != null) {
            LOG.debug("Restoring {} to view mode {}", browseModel.getLibrary().getName(), viewModeStr);
            ViewMode viewMode = ViewMode.valueOf(viewModeStr);
            if (viewMode != ViewMode.DETAIL) {
                pendingViewMode = viewMode;
                defaultViewMode = viewMode;
            }
        }
        int activeTab = dataStore.getInt(ACTIVE_TAB_KEY);
        this.pendingActiveTab = activeTab;
        videoFilterButton.setSelected(dataStore.getBoolean(TYPE_VIDEO_FILTER_KEY));
        audioFilterButton.setSelected(dataStore.getBoolean(TYPE_AUDIO_FILTER_KEY));
        imageFilterButton.setSelected(dataStore.getBoolean(TYPE_IMAGE_FILTER_KEY));
        String timeFilter = dataStore.getString(TIME_QUICK_FILTER_KEY);
        if (timeFilter != null) {
            timeFilterCombo.setSelectedItem(findTimeFilter(timeFilter));
        }
        String filterText = dataStore.getString(FILTER_TEXT_KEY);
        if (filterText != null) {
            searchField.setText(filterText);
        }
        Map<String, ColumnState> columnPropertiesMap = Maps.newHashMap();
        Map<String, String> columnPropertiesMapSerialized = dataStore.getStringMap(COLUMN_PROPERTIES_KEY);

        if (columnPropertiesMapSerialized == null) {
            return;
        }

        for (String key : columnPropertiesMapSerialized.keySet()) {
            String[] serialized = columnPropertiesMapSerialized.get(key).split(",");
            int columnIndex = Integer.parseInt(serialized[0]);
            int preferredWidth = Integer.parseInt(serialized[1]);
            boolean isVisible = Boolean.parseBoolean(serialized[2]);
            columnPropertiesMap.put(key, new ColumnState(isVisible, preferredWidth, columnIndex));
        }

        List<TableColumn> columns = table.getColumns(true);
        for (TableColumn column : columns) {
            TableColumnExt columnExt = column instanceof TableColumnExt ? (TableColumnExt) column : null;
            if (columnExt == null) {
                continue;
            }
            ColumnState props = columnPropertiesMap.get(column.getIdentifier());
            if (props != null) {
                columnExt.setVisible(props.isVisible());
                columnExt.setPreferredWidth(props.getPreferredWidth());
            }
        }

        // getColumnCount(false) counts only visible columns; each position is filled with the
        // column whose saved view index matches it, moved from wherever it currently sits.
        int colCount = table.getColumnCount(false);
        for (int i = 0; i < colCount; i++) {
            final int index = i;

            String key = columnPropertiesMap.entrySet().stream().filter(entry -> entry.getValue().getColumnIndex() == index)
                                            .map(Map.Entry::getKey).findFirst().orElse(null);
            if (key != null) {
                TableColumnExt matchedColumn = table.getColumnExt(key);
                TableColumnExt displayColumn = table.getColumnExt(i);

                if (matchedColumn != null && matchedColumn != displayColumn) {
                    int currentModelIndex = table.convertColumnIndexToView(matchedColumn.getModelIndex());
                    table.moveColumn(currentModelIndex, i);
                }
            }
        }

        // Columns without a saved entry move to their model index, capped at the last visible
        // position: model index 9 with 6 visible columns moves to position 5. Hidden columns,
        // which have view index -1, are skipped.
        table.getColumns(true).stream()
             .filter(column -> !columnPropertiesMap.containsKey(column.getIdentifier()))
             .forEach(column -> {
                 int currentIndex = table.convertColumnIndexToView(column.getModelIndex());
                 if (currentIndex != -1) table.moveColumn(currentIndex, Math.min(column.getModelIndex(), table.getColumnCount() - 1));
             });

    }

    void clearState(DataStore holder) {
        LOG.debug("clearing state for {}", this);
        DataStore dataStore = stateStore(holder);
        dataStore.clear();
    }

    /**
     * A name with no ':' returns the matching comparator itself; a name such as "a:b" is split and
     * each part looked up again by this method, then combined in order. A key that no comparator
     * in ViewItem.sortOrders carries throws IllegalArgumentException.
     */
    private ItemComparator findComparator(String key) {
        for (ItemComparator comparator : ViewItem.sortOrders) {
            if (!comparator.getName().equals(key)) {
                continue;
            }
            String[] split = comparator.getName().split(":");
            if (split.length == 1) {
                return comparator;
            }
            ItemComparator[] comparators = new ItemComparator[split.length];
            for (int i = 0; i < split.length; i++) {
                comparators[i] = findComparator(split[i]);
            }
            return ViewItem.combine(comparators);
        }
        throw new IllegalArgumentException("Unknown comparator: " + key);
    }

    /**
     * Removes the editor bindings and every listener this panel put on the event bus, disposes the
     * browse model and cancels the refresh throttle.
     */
    @Override
    public void dispose() {
        listSelectionBinder.uninstall();
        gridSelectionBinder.uninstall();
        listenerRegistry.clear();
        eventBus.unregister(limitListener);
        eventBus.unregister(mediaEventListener);
        eventBus.unregister(folderEventListener);
        browseModel.dispose();
        viewModeListeners.clear();
        refreshThrottle.cancel();
    }

    @Override
    public String toString() {
        return "BrowsePanel (" + browseModel.getLibrary().getName() + ")";
    }
}
