/*
 * Shows the items of one media source in three views that share one model: a thumbnail grid, a
 * sortable table and a single-item detail view, swapped through a CardLayout under a toolbar of
 * view, sort, quick-filter, time-filter and search controls. The filter predicates and the sort
 * choice are held once by the panel and pushed lazily into whichever view is shown; each view
 * keeps a snapshot of what it last applied, so switching views reapplies only what changed. Filter
 * and sort changes rebuild an indexing request, and a background worker starts only when the
 * requirements differ. EventBus events about indexing limits and runs feed a status summary, and
 * the panel's settings are saved and loaded per source key. Most methods assert they run on the
 * Swing event thread, and dispose must be called to drop the bus subscriptions.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.Disposable;
import de.lanteno.collect.ArrayUtils;
import de.lanteno.content.RegularFile;
import de.lanteno.files.MediaPath;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexRequest;
import de.lanteno.media.components.index.IndexRunEvent;
import de.lanteno.media.components.index.IndexRunType;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.VolumeProviderResourceEvent;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.mediatool.selection.SelectionHolder;
import de.lanteno.mediatool.events.EventFactory;
import de.lanteno.mediatool.events.StatusMessage;
import de.lanteno.mediatool.navigator.NavigatorView;
import de.lanteno.mediatool.sampledb.SampleInfoAction;
import de.lanteno.storage.AppStorage;
import de.lanteno.storage.DataStore;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.swing.DebouncedRunner;
import de.lanteno.swing.EdtChecks;
import de.lanteno.swing.EditBinding;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.MaskedIconButton;
import de.lanteno.swing.SingleSelectionListModel;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComponentRow;
import de.lanteno.swing.MenuButton;
import de.lanteno.swing.icon.ButtonIcon;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.swing2.AbstractEventHandler;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.ListSelection;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.mediatool.Resources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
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
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXSearchField;
import org.jdesktop.swingx.JXSearchField.SearchMode;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.SwingXUtilities;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Selectable so other components read the panel's selection through selection(), which
 * in detail mode resolves to the single item shown there rather than to the table or grid
 * selection model.
 */
public class BrowsePanel extends JPanel implements Selectable<ViewItem>, Disposable {
  public static final String PANEL_KEY = "browsePanel";
  public static final String DRILL_DOWN_CONFIRMATION_KEY = "requireDrillDownConfirmation";
  public static final String ITEM_SIZE_PROPERTY = "de.lanteno.mediatool.browsePanel.grid.itemSize";
  public static final int THUMBNAIL_SIZE_SMALL = 128;
  public static final int THUMBNAIL_SIZE_LARGE = 512;
  /**
   * Default square edge in pixels for grid cells, applied in buildGridView; saved and loaded sizes
   * override it, and a stored size of 0 is treated as unset.
   */
  public static final int THUMBNAIL_SIZE_DEFAULT = 160;
  public static final int THUMBNAIL_SIZE_MINIMUM = 32;

  /**
   * Keys written into the per-source DataStore namespace by saveState and read back by loadState;
   * SORT_BY_KEY holds an order name, SORT_ORDER_KEY a SortOrder enum name and THUMBNAIL_SIZE_KEY
   * the grid cell width.
   */
  private static final String THUMBNAIL_SIZE_KEY = "thumbnailSize";
  private static final String SORT_ORDER_KEY = "sortOrder";
  private static final String SORT_BY_KEY = "sortBy";
  private static final String VIEW_MODE_KEY = "viewMode";
  private static final String VIEWED_ITEM_KEY = "viewedItem";
  private static final String ACTIVE_TAB_KEY = "activeTab";
  private static final String TYPE_QUICK_FILTER_KEY = "typeQuickFilter";
  private static final String TIME_QUICK_FILTER_KEY = "timeQuickFilter";
  /**
   * Derived keys, e.g. "typeQuickFilter.video", so the three toggle states sit next to each other
   * in the store.
   */
  private static final String TYPE_QUICK_FILTER_VIDEO_KEY = TYPE_QUICK_FILTER_KEY + ".video";
  private static final String TYPE_QUICK_FILTER_AUDIO_KEY = TYPE_QUICK_FILTER_KEY + ".audio";
  private static final String TYPE_QUICK_FILTER_IMAGE_KEY = TYPE_QUICK_FILTER_KEY + ".image";
  private static final String FILTER_TEXT_KEY = "filterText";

  /**
   * Backing model for all three views; "model index" throughout this class means a position in
   * this model, while "view index" means a row after the active view's sorting and filtering.
   */
  BrowseModel source;
  ItemGrid gridView;
  private JLabel sortLabel;
  private ArrowButton sortDirectionButton;
  private JComboBox<SortOrder2> sortCombo;
  /**
   * Null until the constructor's first setViewMode call, which is what lets that first call get
   * past the equality check.
   */
  ViewMode viewMode;
  /**
   * Last of GRID or LIST that was shown; restoreViewMode returns to it, and while in DETAIL it
   * decides which view's sorter converts indices.
   */
  private ViewMode lastTableViewMode = ViewMode.GRID;
  JXTable listTable;
  private BrowseModel2 detailPanel;
  private JScrollPane gridScroll;
  private JScrollPane listScroll;
  /**
   * Points at the selection model of the grid or table, whichever was last shown; entering DETAIL
   * leaves it pointing at the previous view's model, so getSelection(true) still reads that view.
   */
  DefaultListSelectionModel selectionModel;
  PredicateFilter filter;
  /**
   * Copies of the predicate list last applied to each view; Objects.equals against the current
   * list lets updateGridFilter and updateListFilter skip resetting the row filter when nothing
   * changed.
   */
  private List<Predicate<ViewItem>> gridFilterState;
  private List<Predicate<ViewItem>> listFilterState;
  /**
   * sortBy and sortOrder are the requested sort; the grid and list pairs record what each view
   * last applied, so a view only re-sorts when it differs from the request.
   */
  private SortOrder2 sortBy;
  private SortOrder2 gridSortBy;
  private SortOrder2 listSortBy;
  private SortOrder sortOrder;
  private SortOrder gridSortOrder;
  private SortOrder listSortOrder;
  private ThumbnailLoader updater;
  private final SwingApplication componentFactory;
  /**
   * Copy-on-write, so a listener may add or remove listeners while fireViewModeChanged iterates
   * without a ConcurrentModificationException.
   */
  private List<ViewModeListener> viewModeListeners = new CopyOnWriteArrayList<>();
  static Logger LOG = LoggerFactory.getLogger(BrowsePanel.class);
  private JPanel viewCards;
  private JPanel toolbarCards;
  private BrowseStatusInfo summary; // created on demand

  private final FeatureToggles capabilities;
  private final EventBus eventBus;
  final MetadataStore itemLoader;
  final SelectionHolder selectionListener;

  /**
   * Set by setActive; updateSummary publishes status messages to the bus only while this is true.
   */
  private boolean active = false;

  /**
   * Its task is updateVisibleItems, which requests indexing for the table rows on screen; scroll,
   * sort, filter and view changes trigger it.
   */
  DebouncedRunner visibleItemsUpdater = new DebouncedRunner(() -> updateVisibleItems(), 100);
  /**
   * Its task loads thumbnails for the visible grid cells without forcing a reload;
   * scheduleVisibleUpdate triggers it.
   */
  private DebouncedRunner gridUpdater = new DebouncedRunner(() -> {
    updater.loadVisibleThumbnails(BrowsePanel.this, false);
  }, 100, 500);
  private MediaManager dragContext;
  private IndexingRequirements lastIndexRequest;

  /**
   * Volatile so a value written on another thread is visible to the event thread; updateIndex
   * clears it to null whenever a new indexing run starts, and setActive compares it with the
   * current requirements to judge whether indexing finished.
   */
  volatile IndexRequest indexState;
  /**
   * Set by limitListener when a run hits the folder or item limit and cleared by updateIndex at
   * the start of every new run, so it always describes the latest run.
   */
  boolean maxExceeded;

  private EventHandler<IndexRunEvent> limitListener;
  private MediaCache thumbnailCache;
  private JXSearchField searchField;
  /**
   * Updated by the renamer listener with the path an item was renamed to.
   */
  RegularFile focusedPath;

  private final AbstractEventHandler<VolumeProviderResourceEvent> indexingListener;
  private final AbstractEventHandler<IndexEvent> scanListener;
  private EditBinding<ViewItem> listSelectionSync;
  private EditBinding<ViewItem> gridSelectionSync;
  /**
   * True only while the constructor runs; the sort controls' listener skips setSort while it is
   * set, so setting the default combo item and direction does not sort or index before the filter
   * exists.
   */
  private boolean initializing;
  /**
   * Builds resource keys for quick-filter tooltips; see buildQuickFilterTooltip for worked values.
   */
  private final MessageFormat tooltipFormat = new MessageFormat("BrowsePanel.ToolTip.QuickFilter.{0}.{1}{2}");
  JToggleButton videoFilterButton;
  JToggleButton audioFilterButton;
  JToggleButton imageFilterButton;
  /**
   * A Vector because the JComboBox(Vector) constructor in buildGridToolbar uses it as the combo's
   * list of items.
   */
  private Vector<TimeRangeFilter> timeFilters;
  private JComboBox timeFilterCombo;

  /**
   * Construction order matters: bus listeners first, then the three views, then the toolbars (the
   * detail toolbar registers on detailPanel, so buildDetailView must come first), then
   * setViewMode, which needs the toolbar cards and both selection bindings; the root path
   * predicate is installed last.
   */
  public BrowsePanel(BrowseModel model, ViewMode viewMode, ThumbnailLoader updater, SwingApplication componentFactory, AppStorage storage,
      FeatureToggles features, EventBus eventBus, MetadataStore itemLoader, SelectionHolder selectionListener, MediaManager dragContext, MediaCache thumbnailCache) {
    super(new BorderLayout());
    this.initializing = true;
    Stopwatch sw = Stopwatch.createStarted();
    this.viewCards = new JPanel(new CardLayout());
    this.capabilities = features;
    this.itemLoader = itemLoader;
    this.source = model;
    this.updater = updater;
    this.componentFactory = componentFactory;
    this.eventBus = eventBus;
    Preconditions.checkNotNull(selectionListener);
    this.selectionListener = selectionListener;
    this.dragContext = dragContext;
    this.thumbnailCache = thumbnailCache;

    // Must run before buildGridToolbar, which builds the time-filter combo from timeFilters.
    initTimeFilters();

    // Any IndexRunEvent refreshes the summary; only the two limit types also set maxExceeded,
    // which stays set until updateIndex starts the next run.
    limitListener = (event -> {
      boolean maxFolders = IndexRunType.MAX_FOLDERS_EXCEEDED == event.getType();
      boolean maxItems   = IndexRunType.MAX_ITEMS_EXCEEDED   == event.getType();
      if (maxFolders || maxItems) maxExceeded = true;
      refreshSummary();
    });
    // Each listener is kept in a final or private field so dispose can unsubscribe exactly the
    // same instance.
    eventBus.subscribe(limitListener, IndexRunEvent.class);

    scanListener = new RequestFinishedListener(this);
    eventBus.subscribe(scanListener, IndexEvent.class);

    indexingListener = new ResourceChangeListener(this);
    eventBus.subscribe(indexingListener, VolumeProviderResourceEvent.class);
    model.getRenamer().addRenameListener((key, path) -> focusedPath = path);
    model.addListener(new BrowseModelListener3(this));

    LOG.trace("Before view construction {}", sw);
    // Each builder creates its view's own selection model and selection binding; both bindings
    // must exist before setViewMode activates and deactivates them.
    buildGridView();
    LOG.trace("After album view construction {}", sw);
    buildListView();
    LOG.trace("After table construction {}", sw);
    buildDetailView();
    LOG.trace("After detail view construction {}", sw);

    this.toolbarCards = buildCardArea();
    add(this.toolbarCards, BorderLayout.NORTH);
    add(viewCards, BorderLayout.CENTER);
    LOG.trace("Before setting view mode {}", sw);
    // viewMode is still null here, so this call always proceeds; sortBy, sortOrder and filter are
    // also still null, so applyGridSort and updateGridFilter find nothing changed and return, and
    // only the card switch, selection model choice and binding activation take effect.
    setViewMode(viewMode);
    LOG.trace("After setting view mode {}", sw);

    addComponentListener(new ShownRefreshListener(this));
    LOG.trace("Before setting direction {}", sw);
    // Set before the combo selection below so the shared sort listener would read ascending; the
    // listener itself does not call setSort yet because initializing is true.
    this.sortDirectionButton.setDirection(ArrowDirection.fromSortOrder(SortOrder.ASCENDING));

    LOG.trace("Before setting sort by {}", sw);
    sortCombo.setSelectedItem(ViewItem.nameOrder);

    LOG.trace("Before creating filter {}", sw);
    // The local variable shadows the field of the same name for the rest of the constructor.
    final PredicateFilter filter = PredicateFilter.getOrCreate(this);

    LOG.trace("After creating filter {}", sw);
    MediaPath rootPath = MediaPath.of("/");
    // The recursive flag of the root predicate comes from NavigatorView.isSelectable for this
    // source and the root path, the same test buildIndexRequest uses for its recursive flag.
    PathPredicate predicate = PredicateFilter.createResourceFilter(rootPath,
        componentFactory.getInjector().getInstance(NavigatorView.class).isSelectable(model.getSource(), rootPath));

    LOG.trace("Before adding predicate {}", sw);
    filter.addPredicate(predicate);
    LOG.trace("Before filter update {}", sw);
    filter.refresh();
    LOG.trace("After filter update {}", sw);
    // From here on, changes to the sort combo or direction button go through setSort.
    this.initializing = false;
  }

  /**
   * Resets both scroll panes, including the one not shown, so a later view switch also starts at
   * the top-left corner.
   */
  void resetScrollPositions() {
    gridScroll.getVerticalScrollBar().setValue(0);
    listScroll.getVerticalScrollBar().setValue(0);
    gridScroll.getHorizontalScrollBar().setValue(0);
    listScroll.getHorizontalScrollBar().setValue(0);
  }

  /**
   * Starts a FolderIndexWorker for a folder, optionally recursive, passing the item limit and the
   * fields to fill; updateIndex is the only caller shown and passes a limit of 500.
   */
  private void startIndexing(FileSystemProvider provider, MediaPath path, IndexingMode aggressiveness, boolean recursive, int limit, Object component,
      MetadataType[] fieldSets) {
    new FolderIndexWorker(this, provider, path, recursive, aggressiveness, limit, component, fieldSets).execute();
  }

  /**
   * Starts an ItemsIndexWorker for an explicit list of keys; updateVisibleItems uses it with a
   * limit of 60 for the table rows on screen.
   */
  private void startVisibleIndexing(FileSystemProvider provider, Iterable<MediaPath> keys, int limit, Object component,
      MetadataType[] fieldSets) {
    new ItemsIndexWorker(this, keys, provider, limit, component, fieldSets).execute();
  }

  /**
   * Windows are millisecond counts built from a long literal so products cannot overflow int:
   * LastHour is 3,600,000 and LastYear is 1000*60*60*24*360 = 31,104,000,000, beyond
   * Integer.MAX_VALUE. Months count as 30 days and the year as 360; AnyTime is given the current
   * epoch time in milliseconds.
   */
  private void initTimeFilters() {
    timeFilters = new Vector<>();
    timeFilters.add(new TimeRangeFilter("AnyTime", System.currentTimeMillis()));
    timeFilters.add(new TimeRangeFilter("LastHour", 1000l * 60 * 60));
    timeFilters.add(new TimeRangeFilter("Last24Hours", 1000l * 60 * 60 * 24));
    timeFilters.add(new TimeRangeFilter("Last2Days", 1000l * 60 * 60 * 24 * 2));
    timeFilters.add(new TimeRangeFilter("Last7Days", 1000l * 60 * 60 * 24 * 7));
    timeFilters.add(new TimeRangeFilter("Last30Days", 1000l * 60 * 60 * 24 * 30));
    timeFilters.add(new TimeRangeFilter("Last3Months", 1000l * 60 * 60 * 24 * 30 * 3));
    timeFilters.add(new TimeRangeFilter("Last6Months", 1000l * 60 * 60 * 24 * 30 * 6));
    timeFilters.add(new TimeRangeFilter("LastYear", 1000l * 60 * 60 * 24 * 360));
  }

  /**
   * Returns null when no filter has the label, for example a stored label that no longer exists.
   */
  private TimeRangeFilter findTimeFilter(final String label) {
    return Iterables.find(timeFilters, input -> input.label.equals(label), null);
  }

  public void focusActiveView() {
    LOG.trace("{} requesting focus", this);
    activeComponent().requestFocusInWindow();
  }

  /**
   * The throw is reached only for a ViewMode constant outside these three; a null viewMode makes
   * the switch itself throw a NullPointerException.
   */
  Component activeComponent() {
    switch (viewMode) {
    case LIST: return listTable;
    case GRID: return gridView;
    case DETAIL: return detailPanel.getView();
    }
    throw new IllegalStateException("unsupported vied mode " + viewMode);
  }

  /**
   * Activating only sets the flag. Deactivating clears the detail selection, attaches the volume
   * to the panel and then to the table, and forgets lastIndexRequest when indexState is missing or
   * does not match the current requirements, so the next updateIndex starts a run even if the
   * requirements are unchanged.
   */
  void setActive(boolean active) {
    LOG.debug("Settting active state for panel for {} to {}", source.getSource(), active);
    this.active = active;
    if (!active) {
      detailPanel.clearSelection();
      FileSystemProvider volume = getFolder();
      volume.attach(this);
      final IndexingRequirements indexRequest = buildIndexRequest();
      if (indexState == null || !indexRequest.matches(indexState)) {
        LOG.debug("Leaving with indexing unfinished state");
        lastIndexRequest = null;
      } else {
        LOG.debug("Leaving with indexing finished state");
      }
      volume.attach(listTable);
    }
  }

  public BrowseModel getSource() {
    return source;
  }

  public FileSystemProvider getFolder() {
    return source.getSource();
  }

  /**
   * Returns early when the mode is unchanged. LIST reuses the GRID toolbar card, and in that
   * card's panel every JXCollapsiblePane filter row collapses in DETAIL.
   */
  public void setViewMode(ViewMode viewMode) {
    LOG.debug("Setting viewMode of {} to {}", this, viewMode);
    if (this.viewMode == viewMode) return;

    ((CardLayout) viewCards.getLayout()).show(viewCards, viewMode.name());
    
    LayoutManager layout = toolbarCards.getLayout();
    if (layout instanceof CardLayout) {
      ((CardLayout) layout).show(toolbarCards, (viewMode == ViewMode.LIST) ? ViewMode.GRID.name() : viewMode.name());
      // Index 1 is the grid toolbar, because buildCardArea adds the detail toolbar first.
      final JPanel panel = (JPanel) toolbarCards.getComponent(1);
      for (Component child : panel.getComponents()) {
        if (child instanceof JXCollapsiblePane) {
          ((JXCollapsiblePane) child).setCollapsed(viewMode == ViewMode.DETAIL);
        }
      }
    }
    ViewMode previousMode = this.viewMode;
    this.viewMode = viewMode;
    // Read before the detail view is touched so that leaving DETAIL can scroll the grid or table
    // to the item that was being shown.
    ViewItem selected = (previousMode == ViewMode.DETAIL) ? detailPanel.getCurrent() : null;

    if (viewMode == ViewMode.DETAIL) {
      // Both bindings are deactivated so neither the grid nor the table pushes edits while the
      // detail view is on top.
      detailPanel.dispose();
      gridSelectionSync.deactivate();
      listSelectionSync.deactivate();
      refreshSummary();
    } else if (viewMode == ViewMode.GRID) {
      // Sort and filter are applied before the selection copy because copySelection moves view
      // indices unchanged, and they only point at the same items when the grid's order matches the
      // previous view's. The copy must also run before selectionModel is reassigned, since it
      // reads from the old model.
      applyGridSort();
      updateGridFilter();
      syncGridSelection();
      selectionModel = (DefaultListSelectionModel) gridView.getSelectionModel();
      listSelectionSync.deactivate();
      gridSelectionSync.activate();
      // indexOf already uses the new viewMode, so it yields a grid view index; with no detail item
      // and an empty selection getMinSelectionIndex is -1 and nothing is scrolled.
      int index = (selected != null) ? indexOf(selected) : selectionModel.getMinSelectionIndex();
      if (index != -1) {
        LOG.debug("Scrolling grid to visible: index {}", index);
        gridView.ensureIndexIsVisible(index);
      }
      lastTableViewMode = ViewMode.GRID;
      // The grid refreshes thumbnails, while the LIST branch below triggers the indexing of
      // visible rows instead.
      scheduleVisibleUpdate();
    } else if (viewMode == ViewMode.LIST) {
      applyListSort();
      updateListFilter();
      syncListSelection();
      selectionModel = (DefaultListSelectionModel) listTable.getSelectionModel();
      gridSelectionSync.deactivate();
      listSelectionSync.activate();
      int index = (selected != null) ? indexOf(selected) : selectionModel.getMinSelectionIndex();
      if (index != -1) {
        LOG.debug("Scrolling table to visible: index {}", index);
        listTable.scrollCellToVisible(index, 0);
      }
      lastTableViewMode = ViewMode.LIST;
      visibleItemsUpdater.trigger();
    }
    // Leaving DETAIL empties the detail view, so it does not keep showing items after the switch.
    if (viewMode != ViewMode.DETAIL) {
      detailPanel.clearSelection();
    }
    
    // On the constructor's call the old mode is null; no listener can be registered at that point,
    // so none receives it.
    fireViewModeChanged(previousMode, viewMode);
  }

  public ViewMode getViewMode() {
    return viewMode;
  }

  /**
   * Returns from DETAIL to the grid or table last shown, GRID if neither has been.
   */
  public void restoreViewMode() {
    setViewMode(lastTableViewMode);
  }

  /**
   * Cells are square; the debounced thumbnail load runs because a new size changes which cells are
   * visible.
   */
  public void setThumbnailSize(int size) {
    gridView.setCellSize(size, size);
    scheduleVisibleUpdate();
  }

  public int getThumbnailWidth() {
    return gridView.getCellSize().width;
  }

  @Override
  public Selection<ViewItem> selection() {
    return getSelection(false);
  }

  /**
   * Searches the model's items by key; Preconditions.checkArgument throws IllegalArgumentException
   * when no item has the path.
   */
  public void selectPath(MediaPath path) {
    ViewItem item = Iterables.find(source.getItems(), pathPredicate -> pathPredicate.getKey().equals(path), null);
    Preconditions.checkArgument(item != null, "view item at path {} not in model of {}", path, this);
    selectItem(item);
  }

  /**
   * indexOf returns a view index, which is the kind the selection model holds; the call throws
   * when the item is absent or filtered out of the view.
   */
  public void selectItem(ViewItem viewItem) {
    LOG.debug("Setting selection to {}", viewItem);
    int modelIndex = indexOf(viewItem);
    Preconditions.checkArgument(modelIndex >= 0, "Item " + viewItem + " not found in model");
    if (selectionModel != null) {
      selectionModel.setSelectionInterval(modelIndex, modelIndex);
    }
  }

  /**
   * Goes through the view's EditBinding; in DETAIL this does nothing.
   */
  public void revealItem(ViewItem viewItem) {
    if (viewMode == ViewMode.GRID) {
      gridSelectionSync.setValue(viewItem);
    } else if (viewMode == ViewMode.LIST) {
      listSelectionSync.setValue(viewItem);
    }
  }

  /**
   * An empty selection gives -1 for both bounds and a single row gives equal bounds, so both count
   * as no multiple selection; rows 2 and 5 give 2 != 5 and count as multiple.
   */
  public boolean hasMultipleSelection() {
    return selectionModel != null && selectionModel.getMinSelectionIndex() != selectionModel.getMaxSelectionIndex();
  }
  
  /**
   * With noIndirection false, DETAIL mode answers with the shown item, or an empty selection.
   * Otherwise it walks from the minimum to the maximum selected view index and keeps only selected
   * ones: rows 2 and 5 selected means the loop visits 2 through 5 and returns the items at the
   * model indices for 2 and 5.
   */
  Selection<ViewItem> getSelection(boolean noIndirection) {
    EdtChecks.assertEdt();
    
    if (!noIndirection && viewMode == ViewMode.DETAIL) {
      ViewItem current = detailPanel.getCurrent();
      if (current == null) return new ListSelection<>();
      return new ListSelection<>(current);
    }
    
    ListSelectionModel model = getSelectionModel();
    if (model == null) return new ListSelection<>();
    
    int minSelectionIndex = model.getMinSelectionIndex();
    int maxSelectionIndex = model.getMaxSelectionIndex();
    if (minSelectionIndex == -1 || maxSelectionIndex == -1) {
      return new ListSelection<ViewItem>();
    }

    List<ViewItem> selection = new ArrayList<ViewItem>();
    for (int i = minSelectionIndex; i <= maxSelectionIndex; i++) {
      if (model.isSelectedIndex(i)) {
        selection.add(source.getItem(toModelIndex(i)));
      }
    }
    return new ListSelection<ViewItem>(selection);
  }

  /**
   * Any mode other than LIST uses the grid's hit test, including DETAIL; both return -1 when no
   * row or cell is under the point.
   */
  public int indexAtPoint(Point p) {
    EdtChecks.assertEdt();
    
    if (viewMode == ViewMode.LIST) {
      return listTable.rowAtPoint(p);
    }
    return gridView.locationToIndex(p);
  }

  public int modelIndexAtPoint(Point p) {
    EdtChecks.assertEdt();
    
    int index = indexAtPoint(p);
    return toModelIndex(index);
  }

  public int toModelIndex(int viewIndex) {
    return convertIndexToModel(viewMode, viewIndex);
  }

  /**
   * The table's sorter converts in LIST and in DETAIL entered from LIST; every other case uses the
   * grid's, e.g. DETAIL entered from GRID.
   */
  private int convertIndexToModel(ViewMode mode, int viewIndex) {
    EdtChecks.assertEdt();
    
    if (!(mode == ViewMode.LIST || mode == ViewMode.DETAIL && (lastTableViewMode == ViewMode.LIST))) {
      return gridView.convertIndexToModel(viewIndex);
    }
    return listTable.convertRowIndexToModel(viewIndex);
  }

  /**
   * The argument is a model index, as indexOf passes; the choice of view follows the same rule as
   * convertIndexToModel.
   */
  int convertIndexToView(int viewIndex) {
    EdtChecks.assertEdt();
    
    if (!(viewMode == ViewMode.LIST || viewMode == ViewMode.DETAIL && (lastTableViewMode == ViewMode.LIST))) {
      return gridView.convertIndexToView(viewIndex);
    }
    return listTable.convertRowIndexToView(viewIndex);
  }

  public ListSelectionModel getSelectionModel() {
    EdtChecks.assertEdt();
    
    return selectionModel;
  }

  /**
   * In DETAIL both hidden views are updated because either may be returned to, and the detail view
   * is disposed; the bus event is published after the views have the new filter.
   */
  void setFilter(PredicateFilter filter) {
    EdtChecks.assertEdt();

    LOG.debug("filtering active view {}", filter);

    this.filter = filter;

    if (viewMode == ViewMode.LIST) {
      updateListFilter();
    } else if (viewMode == ViewMode.GRID) {
      updateGridFilter();
    } else if (viewMode == ViewMode.DETAIL) {
      updateGridFilter();
      updateListFilter();
      detailPanel.dispose();
    }
    eventBus.publish(EventFactory.createBrowseViewFilter(this));
  }

  /**
   * A copy of the predicate list is stored, so the snapshot keeps the predicates as applied
   * whatever happens to the list returned later. A real change also requests indexing, since
   * MediaFilter predicates add required metadata, then schedules thumbnails and refreshes the
   * totals.
   */
  private void updateGridFilter() {
    EdtChecks.assertEdt();
    
    List<Predicate<ViewItem>> filterState = (filter != null) ? filter.getPredicates() : null;
    LOG.trace("Ensure grid view filter is up to date: {} vs. {}", filterState, gridFilterState);
    if (Objects.equals(filterState, gridFilterState)) {
      LOG.trace("Grid view filter is up to date, not updating");
      return;
    }
    LOG.trace("Grid view filter is updated to {}", filterState);
    gridFilterState = Lists.newArrayList(filterState);
    gridView.setRowFilter((this.filter != null) ? new ListItemFilter(this.filter) : null);
    updateIndex(IndexingMode.NORMAL);
    scheduleVisibleUpdate();
    refreshSummary();
  }

  /**
   * Same snapshot rule as updateGridFilter, with a table row filter; the visible-row indexing is
   * triggered last so it sees the new row set.
   */
  private void updateListFilter() {
    EdtChecks.assertEdt();
    
    List<Predicate<ViewItem>> filterState = (filter != null) ? filter.getPredicates() : null;
    LOG.trace("Ensure list view filter is up to date: {} vs. {}", filterState, listFilterState);
    if (Objects.equals(filterState, listFilterState)) {
      LOG.trace("List view filter is up to date, not updating {} == {}", filterState, listFilterState);
      return;
    }
    LOG.trace("List view filter is updated to {}", filterState);
    listFilterState = Lists.newArrayList(filterState);
    listTable.setRowFilter((this.filter != null) ? new TableRowFilter(this.filter) : null);
    updateIndex(IndexingMode.NORMAL);
    refreshSummary();
    visibleItemsUpdater.trigger();
  }

  /**
   * Records the requested sort and applies it to the shown view; in DETAIL both views are sorted
   * for a later return and the detail view is disposed.
   */
  private void setSort(SortOrder2 cmp, SortOrder order) {
    EdtChecks.assertEdt();
    
    sortBy = cmp;
    sortOrder = order;
    if (viewMode == ViewMode.LIST) {
      applyListSort();
    } else if (viewMode == ViewMode.GRID) {
      applyGridSort();
    } else if (viewMode == ViewMode.DETAIL) {
      applyGridSort();
      applyListSort();
      detailPanel.dispose();
    }
  }

  /**
   * Needs both parts of the request; returns when the table already has it. The column is chosen
   * by matching its comparator with sortBy.getPrimary(), against the comparators buildListView
   * gives columns 0 to 7. setSortOrder can fire the row-sorter listener added in buildListView,
   * which writes sortBy and sortOrder from the sorted column and calls this method again.
   */
  private void applyListSort() {
    EdtChecks.assertEdt();
    
    if (sortBy == null || sortOrder == null) return;
    if (Objects.equals(sortBy, listSortBy) && Objects.equals(sortOrder, listSortOrder)) return;

    listSortBy = sortBy;
    listSortOrder = sortOrder;

    TableColumnModel columnModel = listTable.getColumnModel();
    for (int i = 0; i < columnModel.getColumnCount(); i++) {
      TableColumnExt column = (TableColumnExt) columnModel.getColumn(i);
      if (sortBy.getPrimary().equals(column.getComparator())) {
        listTable.setSortOrder(i, sortOrder);
        break;
      }
    }
    syncSortControls();
    updateIndex(IndexingMode.NORMAL);
    visibleItemsUpdater.trigger();
  }

  /**
   * Unlike applyListSort, a null sortBy or sortOrder does not stop it: each non-null part is
   * applied on its own, and the comparator change is followed by an explicit sort so rows are
   * reordered before the order is set.
   */
  private void applyGridSort() {
    if (Objects.equals(sortBy, gridSortBy) && Objects.equals(sortOrder, gridSortOrder)) return;

    gridSortBy = sortBy;
    gridSortOrder = sortOrder;

    if (sortBy != null) {
      gridView.setComparator(sortBy);
      ((DefaultRowSorter) gridView.getRowSorter()).sort();
    }
    if (sortOrder != null) {
      gridView.setSortOrder(sortOrder);
    }
    syncSortControls();
    scheduleVisibleUpdate();
    updateIndex(IndexingMode.NORMAL);
  }

  /**
   * Compared first so controls that already match are left untouched; the direction check runs
   * only after sortBy is known to be non-null.
   */
  private void syncSortControls() {
    EdtChecks.assertEdt();
    
    if (sortBy == null) return;
    if (!sortBy.equals(sortCombo.getSelectedItem())) {
      sortCombo.setSelectedItem(sortBy);
    }
    if (!sortOrder.equals(sortDirectionButton.getDirection().toSortOrder())) {
      sortDirectionButton.setDirection(ArrowDirection.fromSortOrder(sortOrder));
    }
  }

  /**
   * Does nothing before any view has been shown or when the grid already owns the current model;
   * otherwise copies the current selection into the grid's model.
   */
  private void syncGridSelection() {
    EdtChecks.assertEdt();
    
    if (selectionModel == null) return;

    ListSelectionModel targetModel = gridView.getSelectionModel();
    if (selectionModel != targetModel) {
      copySelection(selectionModel, targetModel);
    }
  }

  private void syncListSelection() {
    EdtChecks.assertEdt();
    
    if (selectionModel == null) return;

    ListSelectionModel targetModel = listTable.getSelectionModel();
    if (selectionModel != targetModel) {
      copySelection(selectionModel, targetModel);
    }
  }

  /**
   * Marking the target as adjusting batches the changes, and the summary listener from
   * createSelectionModel ignores adjusting events, so it recomputes once when adjusting ends.
   * Indices are copied one by one to keep gaps, and the lead and anchor are moved without
   * selecting anything so keyboard extension continues from the same row.
   */
  private static void copySelection(ListSelectionModel source, ListSelectionModel target) {
    target.setValueIsAdjusting(true);
    target.clearSelection();

    int minSelectionIndex = source.getMinSelectionIndex();
    int maxSelectionIndex = source.getMaxSelectionIndex();

    for (int i = minSelectionIndex; i <= maxSelectionIndex; i++) {
      if (source.isSelectedIndex(i)) {
        target.addSelectionInterval(i, i);
      }
    }

    int leadSelectionIndex = source.getLeadSelectionIndex();
    SwingXUtilities.setLeadAnchorWithoutSelection(target, leadSelectionIndex, leadSelectionIndex);
    target.setValueIsAdjusting(false);
  }

  public Predicate<ViewItem> getFilter() {
    return filter;
  }

  /**
   * Forwards to the table, the grid and the detail view instead of registering on the panel, so
   * clicks on the views reach the listener.
   */
  @Override
  public synchronized void addMouseListener(MouseListener l) {
    listTable.addMouseListener(l);
    gridView.addMouseListener(l);
    detailPanel.getView().addMouseListener(l);
  }

  public void addViewModeListener(ViewModeListener listener) {
    viewModeListeners.add(listener);
  }

  public ViewItem getItemAt(int viewIndex) {
    EdtChecks.assertEdt();
    
    int modelIndex = toModelIndex(viewIndex);
    return source.getItem(modelIndex);
  }

  /**
   * The table reports its filtered row count; the grid's count comes from its row sorter, i.e.
   * after filtering.
   */
  public int getVisibleCount() {
    EdtChecks.assertEdt();
    
    if (viewMode == ViewMode.LIST || viewMode == ViewMode.DETAIL && (lastTableViewMode == ViewMode.LIST)) {
      return listTable.getRowCount();
    }
    return gridView.getRowSorter().getViewRowCount();
  }

  /**
   * Looks the item up by path and key, then converts the model index to a view index; -1 means not
   * in the model, and for the table a row filtered out also converts to -1.
   */
  public int indexOf(ViewItem item) {
    int modelIndex = source.indexOfItem(item.getPath(), item.getKey());
    if (modelIndex == -1) return -1;
    return convertIndexToView(modelIndex);
  }

  /**
   * A null item starts the iterator at view index 0.
   */
  public ListIterator<ViewItem> listIteratorFrom(ViewItem item) {
    int i = (item != null) ? indexOf(item) : 0;
    return new BrowseItemIterator(this, i);
  }

  /**
   * Clears the selection, then drops cached images and thumbnails only for visible rows; an error
   * on one item is logged and the loop moves on. The REFRESH mode makes updateIndex start a run
   * even with unchanged requirements, and the thumbnail load is forced.
   */
  public void refresh() {
    LOG.debug("Refresh called on panel for {}", source.getSource().getName());
    EdtChecks.assertEdt();
    
    selectionModel.clearSelection();
    for (Integer i : getVisibleRange()) {
      ViewItem item = source.getItem(toModelIndex(i));
      try {
        LOG.debug("clearing cache for {}", item);
        item.clearImage();
        thumbnailCache.clearThumbnails(item.getMediaSource());
      } catch (IOException e) {
        LOG.error("Error clearing cache for visible item " + item, e);
      } catch (InterruptedException e) {
        LOG.error("Unexpected interrupted exception", e);
      }
    }
    source.refresh();
    filter.refresh();
    updateIndex(IndexingMode.REFRESH);
    updater.loadVisibleThumbnails(this, true);
    visibleItemsUpdater.trigger();
  }

  /**
   * Listeners are called in registration order on the event thread; an unchanged mode notifies
   * nobody.
   */
  private void fireViewModeChanged(ViewMode oldMode, ViewMode newMode) {
    EdtChecks.assertEdt();

    if (oldMode == newMode) return;
    for (ViewModeListener l : viewModeListeners) {
      l.viewModeChanged(oldMode, newMode);
    }
  }

  /**
   * For the table, the first row is the one at the top-left of the viewport and the last the one
   * at its bottom edge, minus one pixel to stay inside. If the rows end above that edge the last
   * row is used: 10 rows of 19 px in a 400 px viewport give first 0, no row at y 399, so last 9.
   * An empty table keeps -1, and DETAIL gives (-1, -1).
   */
  final VisibleRange getVisibleRange() {
    EdtChecks.assertEdt();
    
    if (viewMode == ViewMode.GRID) {
      return new VisibleRange(gridView.getFirstVisibleIndex(), gridView.getLastVisibleIndex());
    } else if (viewMode == ViewMode.LIST) {
      Rectangle visibleRect = listTable.getVisibleRect();
      int first = listTable.rowAtPoint(new Point(visibleRect.x, visibleRect.y));
      int last = listTable.rowAtPoint(new Point(visibleRect.x, visibleRect.y + visibleRect.height - 1));
      if ((first != -1) && (last == -1)) {
        last = listTable.getRowCount() - 1;
      }
      return new VisibleRange(first, last);
    }
    return new VisibleRange(-1, -1);
  }

  void scheduleVisibleUpdate() {
    gridUpdater.trigger();
  }

  private Action createDebugAction() {
    return new DumpSelectionAction(this);
  }

  private void buildListView() {
    JPanel tablePanel = new JPanel(new GridLayout());

    TableModel tableModel = source.getTableModel();

    listTable = new ToolTipTable(this, tableModel);
    listTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
    listTable.getTableHeader().setReorderingAllowed(false);
    listTable.setSelectionModel(createSelectionModel());
    listTable.setAutoCreateRowSorter(true);
    listTable.setDragEnabled(true);
    listTable.setTransferHandler(new MediaTransferHandler(this, dragContext));
    listTable.getActionMap().put("open", componentFactory.getActionInstance(OpenDefaultCommand.class, BrowseSelection.wrapSelection(this)));
    listTable.getActionMap().put("get-sample-info", componentFactory.getActionInstance(SampleInfoAction.class, BrowseSelection.wrapSelection(this)));
    final Action act1 = new DetailViewAction(this);
    listTable.getActionMap().put("show-detail", act1);
    final Action act2 = createDebugAction();
    listTable.getActionMap().put("debug", act2);
    InputMap map = listTable.getInputMap(JTable.WHEN_FOCUSED);
    map.put(KeyStroke.getKeyStroke("meta X"), "none");
    map.put(KeyStroke.getKeyStroke("meta V"), "none");
    map.put(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "get-sample-info");
    map.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "show-detail");
    map.put(KeyStroke.getKeyStroke("alt D"), "debug");
    SwingHelper.setFontSize(listTable, 11);
    listTable.setRowHeight(19);

    listTable.setDragEnabled(true);

    // Alternate rows are striped with the panel's background and RGB (70, 70, 70).
    listTable.setHighlighters(HighlighterFactory.createAlternateStriping(getBackground(), new Color(70, 70, 70)));
    final ListSelectionModel selectionModel = listTable.getSelectionModel();
    selectionModel.addListSelectionListener(new SelectionChangeListener(this));
    MediaCellRenderer labelRenderer = new MediaCellRenderer(this);

    // Each column index gets a fixed width, renderer and the comparator of the matching ViewItem
    // order; applyListSort depends on these comparators to find the column to sort. Indices beyond
    // 7 keep their defaults.
    for (int i = 0; i < ViewItem.allOrders.size(); i++) {
      TableColumnExt column = (TableColumnExt) listTable.getColumnModel().getColumn(i);
      if (i == 0) {
        column.setPreferredWidth(200);
        column.setComparator(ViewItem.nameOrder);
        column.setCellRenderer(labelRenderer);
      } else if (i == 1) {
        column.setPreferredWidth(100);
        column.setComparator(ViewItem.dateModifiedOrder);
        column.setCellRenderer(labelRenderer);
      } else if (i == 2) {
        column.setPreferredWidth(55);
        column.setComparator(ViewItem.sizeOrder);
        MediaCellRenderer médiaCellRenderer = new MediaCellRenderer(this);
        médiaCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        column.setCellRenderer(médiaCellRenderer);
      } else if (i == 3) {
        column.setPreferredWidth(65);
        column.setComparator(ViewItem.durationOrder);
        MediaCellRenderer medioCellRenderer = new MediaCellRenderer(this);
        medioCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        column.setCellRenderer(medioCellRenderer);
      } else if (i == 4) {
        column.setPreferredWidth(80);
        column.setComparator(ViewItem.displaySizeOrder);
        MediaCellRenderer medioCellRenderer = new MediaCellRenderer(this);
        medioCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        column.setCellRenderer(medioCellRenderer);
      } else if (i == 5) {
        column.setPreferredWidth(60);
        column.setComparator(ViewItem.aspectRatioOrder);
        MediaCellRenderer médiaCellRenderer = new MediaCellRenderer(this);
        médiaCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        column.setCellRenderer(médiaCellRenderer);
      } else if (i == 6) {
        column.setPreferredWidth(50);
        column.setComparator(ViewItem.ratingOrder);
        MediaCellRenderer medioCellRenderer = new MediaCellRenderer(this);
        medioCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        column.setCellRenderer(medioCellRenderer);
      } else if (i == 7) {
        column.setPreferredWidth(50);
        column.setComparator(ViewItem.frameRateOrder);
        MediaCellRenderer medioCellRenderer = new MediaCellRenderer(this);
        medioCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        column.setCellRenderer(medioCellRenderer);
      }
    }

    // Binding between the table and the table model for editing the selected item; setViewMode
    // activates it only in LIST.
    listSelectionSync = EditBinding.create(listTable, source.getTableModel(), this::selection, EditBinding.resetCaretConsumer);

    // Reacts only to sort-order changes with at least one key, e.g. a header click: the primary
    // key's model column is matched against all columns, hidden ones included, and that column's
    // comparator and order become the requested sort before applyListSort runs.
    listTable.getRowSorter().addRowSorterListener(event -> {
      if (event.getType() != RowSorterEvent.Type.SORT_ORDER_CHANGED) return;
      List<? extends RowSorter.SortKey> sortKeys = event.getSource().getSortKeys();
      if (sortKeys.isEmpty()) return;

      RowSorter.SortKey primary = sortKeys.get(0);
      TableColumnExt column = (TableColumnExt) listTable.getColumns(true).stream().filter(c -> c.getModelIndex() == primary.getColumn()).findFirst().get();
      BrowsePanel.this.sortBy = (SortOrder2) column.getComparator();
      BrowsePanel.this.sortOrder = primary.getSortOrder();
      applyListSort();
    });

    listScroll = new JScrollPane(listTable);
    listScroll.setBorder(BorderFactory.createEmptyBorder());
    // Adjustments made while the scroll bar is dragged are ignored, so the visible-row indexing is
    // triggered once the value settles.
    listScroll.getVerticalScrollBar().addAdjustmentListener(
        event -> {
          if (event.getValueIsAdjusting()) {
            return;
          }
          visibleItemsUpdater.trigger();
        }
        );
    tablePanel.add(listScroll);
    viewCards.add(tablePanel, ViewMode.LIST.name());
  }

  /**
   * Runs only in LIST. Collects the keys of the rows on screen, converted to model items through
   * the table's sorter, and starts indexing of every metadata type for them with a limit of 60, so
   * the table columns fill in for what is shown.
   */
  private void updateVisibleItems() {
    if (viewMode != ViewMode.LIST) return;

    FileSystemProvider volume = source.getSource();
    volume.attach(listTable);

    final VisibleRange visibleRange = getVisibleRange();
    LOG.debug("Updating visible items state for range: {}", visibleRange);

    List<MediaPath> paths = Lists.newArrayList();
    for (Integer visibleIndex : visibleRange) {
      int modelIndex = toModelIndex(visibleIndex);
      ViewItem viewItem = source.getItem(modelIndex);
      LOG.trace("View [{}], Model [{}]:{}", visibleIndex, modelIndex, viewItem);
      paths.add(viewItem.getKey());
    }
    startVisibleIndexing(volume, paths, 60, listTable, MetadataType.values());
  }

  private ItemGrid createGridView() {
    return new ItemGrid(source.getListModel());
  }

  /**
   * The grid gets the same key bindings as the table, but its "show-detail" entry is a
   * DetailModeAction rather than the table's DetailViewAction.
   */
  private void buildGridView() {
    JPanel panel = new JPanel(new GridLayout());

    gridView = createGridView();
    gridView.setCellSize(THUMBNAIL_SIZE_DEFAULT, THUMBNAIL_SIZE_DEFAULT);
    gridView.setSelectionModel(createSelectionModel());

    gridView.setDragEnabled(true);
    gridView.setTransferHandler(new MediaTransferHandler(this, dragContext));
    gridView.setAutoCreateRowSorter(true);

    InputMap map = gridView.getInputMap(JComponent.WHEN_FOCUSED);
    map.put(KeyStroke.getKeyStroke("meta X"), "none");
    map.put(KeyStroke.getKeyStroke("meta V"), "none");
    map.put(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "get-sample-info");
    map.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "show-detail");
    map.put(KeyStroke.getKeyStroke("alt D"), "debug");

    gridView.getActionMap().put("open", componentFactory.getActionInstance(OpenDefaultCommand.class, BrowseSelection.wrapSelection(this)));
    gridView.getActionMap().put("get-sample-info", componentFactory.getActionInstance(SampleInfoAction.class, BrowseSelection.wrapSelection(this)));
    gridView.getActionMap().put("show-detail", new DetailModeAction(this));
    gridView.getActionMap().put("debug", createDebugAction());

    gridView.getSelectionModel().addListSelectionListener(new SelectionChangeListener(this));

    ListCellEditor listCellEditor = new ListCellEditor();
    // A click count of Integer.MAX_VALUE means mouse clicks in the grid do not start the cell
    // editor.
    listCellEditor.setClickCountToStart(Integer.MAX_VALUE);
    gridSelectionSync = EditBinding.create(gridView, source.getListModel(), this::selection, EditBinding.resetCaretConsumer, listCellEditor);

    gridScroll = new JScrollPane(gridView);
    // Scroll bar arrows and the wheel move 5 pixels per unit.
    gridScroll.getVerticalScrollBar().setUnitIncrement(5);
    gridScroll.setBorder(BorderFactory.createEmptyBorder());
    panel.add(gridScroll, BorderLayout.CENTER);
    // Grid scrolling and model item changes go to their own listener classes, both given this
    // panel.
    gridScroll.getVerticalScrollBar().addAdjustmentListener(new GridScrollListener(this));
    source.addListener(new ItemChangeListener(this));
    viewCards.add(panel, ViewMode.GRID.name());
  }

  /**
   * Each view gets its own model; a finished change refreshes only the selection totals, skipping
   * the full item totals.
   */
  private ListSelectionModel createSelectionModel() {
    DefaultListSelectionModel model = new DefaultListSelectionModel();
    model.addListSelectionListener(event -> {
      if (event.getValueIsAdjusting()) return;
      updateSummary(true);
    });
    return model;
  }

  private void buildDetailView() {
    // The detail view comes from the application's component factory, which is given this panel.
    detailPanel = componentFactory.getComponentInstance(BrowseModel2.class, this);
    viewCards.add(detailPanel.getView(), ViewMode.DETAIL.name());
  }

  /**
   * The detail toolbar is added first, so the grid toolbar ends up at index 1, which setViewMode
   * relies on; LIST has no card of its own and shows the grid toolbar.
   */
  private JPanel buildCardArea() {
    JPanel panel = new JPanel(new CardLayout());
    panel.add(buildDetailToolbar(), ViewMode.DETAIL.name());
    panel.add(buildGridToolbar(), ViewMode.GRID.name());
    return panel;
  }

  private JPanel buildDetailToolbar() {
    // MigLayout with 8 px margins, view buttons on the left, previous and next buttons pushed to
    // the right, and one 37 px row.
    LayoutManager layout = new MigLayout("insets 0 0 0 0, gap 0 0", "8[]push[]8", "[37]");
    JPanel panel = new JPanel(layout);

    panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, DarkLookAndFeel.BORDER_COLOR));

    // switch view between grid, list, detail
    ButtonGroup bg = buildViewModeButtons();
    panel.add(new ComponentRow(1, bg.getElements()));

    final JButton previousButton = new JButton(SwingResources.getIcon("angle-left", Size.REGULAR, ThemeConstants.LIGHT_GRAY));
    StyleClasses.addStyleClasses(previousButton, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);
    previousButton.addActionListener(e -> showPreviousDetail());

    final JButton nextButton = new JButton(SwingResources.getIcon("angle-right", Size.REGULAR, ThemeConstants.LIGHT_GRAY));
    StyleClasses.addStyleClasses(nextButton, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
    nextButton.addActionListener(e -> showNextDetail());

    panel.add(new ComponentRow(1, previousButton, nextButton));
    // The update is posted with invokeLater so it runs on the event thread; the buttons use the
    // same tests as hasPreviousDetail and hasNextDetail, and the new selection is passed on to the
    // selection holder.
    detailPanel.addChangeListener(() -> SwingUtilities.invokeLater(() -> {
          previousButton.setEnabled(detailPanel.isBusy());
          nextButton.setEnabled(detailPanel.hasSelection());
          selectionListener.setSelection(selection());
        }));
    return panel;
  }

  private JPanel buildGridToolbar() {
    // The first row, 37 px high, holds the controls; the second row, from zero to preferred
    // height, receives collapsible filter panes added with "newline".
    LayoutManager layout = new MigLayout("insets 0 0 0 0, gap 0 0", "8[]10[]10[][]10[][][]push[fill, 200]10[]8",
        "[37][0:p]");
    final JXPanel story = new JXPanel(layout);
    story.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, DarkLookAndFeel.BORDER_COLOR));

    // switch view between grid, list, detail
    ButtonGroup bg = buildViewModeButtons();
    story.add(new ComponentRow(1, bg.getElements()));

    buildSortControls();

    videoFilterButton = new JToggleButton(Resources.getString("BrowsePanel.Toolbar.TypeFilters.Video"));
    videoFilterButton.setToolTipText(buildQuickFilterTooltip("Video", true, true, false));
    videoFilterButton.setSelected(false);
    StyleClasses.addStyleClasses(videoFilterButton, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);

    audioFilterButton = new JToggleButton(Resources.getString("BrowsePanel.Toolbar.TypeFilters.Audio"));
    audioFilterButton.setToolTipText(buildQuickFilterTooltip("Audio", true, true, false));
    audioFilterButton.setSelected(false);
    StyleClasses.addStyleClasses(audioFilterButton, StyleClass.BUTTON_SEGMENT);

    imageFilterButton = new JToggleButton(Resources.getString("BrowsePanel.Toolbar.TypeFilters.Image"));
    imageFilterButton.setToolTipText(buildQuickFilterTooltip("Image", true, true, false));
    imageFilterButton.setSelected(false);
    StyleClasses.addStyleClasses(imageFilterButton, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
    // One listener instance handles all three toggles, and each toggle starts unselected.
    FilterToggleListener filterToggleListener = new FilterToggleListener(this);
    videoFilterButton.addItemListener(filterToggleListener);
    audioFilterButton.addItemListener(filterToggleListener);
    imageFilterButton.addItemListener(filterToggleListener);

    story.add(new ComponentRow(1, videoFilterButton, audioFilterButton, imageFilterButton));

    timeFilterCombo = new JComboBox(timeFilters);

    // An item listener sees both the deselection and the selection of one change, so this body can
    // run twice; each run removes every TimeRangeFilter before adding the selected one, so the
    // filter ends with exactly one.
    timeFilterCombo.addItemListener(e ->
      {
        filter.removePredicatesOfType(TimeRangeFilter.class);
        filter.addPredicate((TimeRangeFilter) timeFilterCombo.getSelectedItem());
        filter.refresh();
      });

    story.add(new JLabel(Resources.getString("BrowsePanel.Labels.TimeFilters")));
    story.add(timeFilterCombo, "gapleft 5");

    story.add(sortLabel);
    story.add(sortCombo, "gapleft 5");
    story.add(sortDirectionButton, "gapleft 0");
    
    searchField = createSearchField();
    story.add(searchField);
    
    // The popup is emptied and rebuilt each time it opens, so the capability check and the
    // development-mode system property are read at that moment; each menu item is an action given
    // this panel and the toolbar panel.
    story.add(
        new MenuButton(Resources.getString("BrowsePanel.Filters.Title"),
            (JPopupMenu popupMenu) -> {
              popupMenu.removeAll();
              JMenu fileChild = new JMenu(Resources.getString("BrowsePanel.Filters.Categories.File"));
              fileChild.add(new ExpandPanelAction(this, Resources.getString("BrowsePanel.Filters.Size.Name"), story));

              popupMenu.add(fileChild);
              JMenu descriptiveChild = new JMenu(Resources.getString("BrowsePanel.Filters.Categories.Descriptive"));

              descriptiveChild.add(new CollapseFilterPanelAction(this, Resources.getString("BrowsePanel.Filters.Rating.Name"), story));
              descriptiveChild.add(new CollapseFilterPanelActionB(this, Resources.getString("BrowsePanel.Filters.MarkersSubclips.Name"), story));
              descriptiveChild.add(new CollapseFilterPanelActionC(this, Resources.getString("BrowsePanel.Filters.InOrOutPoint.Name"), story));
              descriptiveChild.add(new CollapseFilterPanelActionD(this, Resources.getString("BrowsePanel.Filters.Tag.Name"), story));
              popupMenu.add(descriptiveChild);

              JMenu mediaChild = new JMenu(Resources.getString("BrowsePanel.Filters.Categories.Media"));
              mediaChild.add(new CollapseFilterPanelActionE(this, Resources.getString("BrowsePanel.Filters.Duration.Name"), story));

              if (capabilities.isEnabled(3L)) {
                mediaChild.add(new CollapseFilterPanelActionG(this, Resources.getString("BrowsePanel.Filters.StartTime.Name"), story));
              }
              mediaChild.add(new ExpandFirstPanelAction(this, Resources.getString("BrowsePanel.Filters.AudioCodec.Name"), story));
              mediaChild.add(new ExpandSecondPanelAction(this, Resources.getString("BrowsePanel.Filters.VideoCodec.Name"), story));
              
              // Boolean.getBoolean reads the system property and is true only when it is set to
              // "true".
              if(Boolean.getBoolean("de.lanteno.developmentMode"))
                mediaChild.add(new ExpandThirdPanelAction(this, Resources.getString("BrowsePanel.Filters.PixelFormat.Name"), story));
              
              mediaChild.add(new CollapseFilterPanelActionH(this, Resources.getString("BrowsePanel.Filters.Resolution.Name"), story));
              mediaChild.add(new CollapseFilterPanelActionI(this, Resources.getString("BrowsePanel.Filters.Framerate.Name"), story));
              popupMenu.add(mediaChild);
            }).getComponent(), "wrap");

    return story;
  }

  /**
   * ("Video", true, true, false) yields the key "BrowsePanel.ToolTip.QuickFilter.Video.ShowOnly",
   * and a false exclusive flag drops "Only"; with the filter inactive while all are active the key
   * is "BrowsePanel.ToolTip.QuickFilter.All.Show".
   */
  private String buildQuickFilterTooltip(String key, boolean filterActive, boolean exclusive, boolean allActive) {
    if (!filterActive && allActive) return Resources.getString(tooltipFormat.format(new Object[] {"All", "Show", ""}));
    return Resources.getString(tooltipFormat.format(new Object[] {key, filterActive ? "Show" : "Hide", exclusive ? "Only" : ""}));
  }

  /**
   * Called once per toolbar, so each toolbar has its own three buttons, and the
   * ViewModeToggleListener registered with BrowseView for each set keeps them in step. During
   * construction viewMode is still null, so none of the buttons starts selected.
   */
  private ButtonGroup buildViewModeButtons() {
    JToggleButton vGrid = new JToggleButton(createViewAction(ViewMode.GRID,
        SwingResources.getIcon(IconName.VIEW_TILES.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY), Resources.getString("BrowsePanel.ToolTip.ViewAsGrid")));
    StyleClasses.addStyleClasses(vGrid, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);
    JToggleButton vList = new JToggleButton(createViewAction(ViewMode.LIST, SwingResources.getIcon(IconName.VIEW_LIST.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY),
        Resources.getString("BrowsePanel.ToolTip.ViewAsList")));
    StyleClasses.addStyleClasses(vList, StyleClass.BUTTON_SEGMENT);
    JToggleButton vDetail = new JToggleButton(createViewAction(ViewMode.DETAIL, SwingResources.getIcon(IconName.VIEW_DETAIL.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY),
        Resources.getString("BrowsePanel.ToolTip.ViewAsDetail")));
    StyleClasses.addStyleClasses(vDetail, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
    final BrowseView browseToolbarPanel = componentFactory.getInjector().getInstance(BrowseView.class);
    browseToolbarPanel.addStateListener(new ViewModeToggleListener(this, vGrid, vList, vDetail));

    ViewMode viewMode = getViewMode();
    vGrid.setSelected(viewMode == ViewMode.GRID);
    vList.setSelected(viewMode == ViewMode.LIST);
    vDetail.setSelected(viewMode == ViewMode.DETAIL);

    ButtonGroup bg = new ButtonGroup();
    bg.add(vGrid);
    bg.add(vList);
    bg.add(vDetail);
    return bg;
  }

  private Action createViewAction(ViewMode mode, Icon icon, String tooltip) {
    AbstractAction action = new SetViewModeAction(this, mode);
    
    action.putValue(Action.SHORT_DESCRIPTION, tooltip);
    action.putValue(Action.LARGE_ICON_KEY, icon);
    return action;
  }

  /**
   * One listener serves the combo and the arrow: an arrow click flips the direction before it is
   * read. Name sorting breaks ties by date modified and every other order breaks ties by name,
   * e.g. size becomes combine(sizeOrder, nameOrder).
   */
  private void buildSortControls() {
    sortLabel = new JLabel(Resources.getString("BrowsePanel.Labels.SetUpSortControls"));

    final SingleSelectionListModel model = new SingleSelectionListModel<>(ViewItem.allOrders);
    sortDirectionButton = new ArrowButton(ArrowDirection.DOWN);
    StyleClasses.addStyleClasses(sortDirectionButton, StyleClass.NAKED);
    sortCombo = new JComboBox<SortOrder2>(model);
    sortCombo.setRenderer(
        ListRenderers.create(
            value -> Resources.getString("BrowsePanel.SortBy." + ((SortOrder2) value).getName())
        ));
    ActionListener listener = e -> {
          if (e.getSource() == sortDirectionButton) sortDirectionButton.flipDirection();
          SortOrder2 cmp = (SortOrder2) model.getSelectedItem();
          SortOrder2 order;
          if (cmp == ViewItem.nameOrder) {
            order = ViewItem.combine(cmp, ViewItem.dateModifiedOrder);
          } else {
            order = ViewItem.combine(cmp, ViewItem.nameOrder);
          }
          if (!initializing) setSort(order, sortDirectionButton.getDirection().toSortOrder());
        };
    sortCombo.addActionListener(listener);
    sortDirectionButton.addActionListener(listener);
  }
  
  /**
   * INSTANT mode fires the action on each edit; each run replaces any WildcardFilter with one for
   * the trimmed text, and empty or blank text only removes it, so no name filtering remains.
   */
  private JXSearchField createSearchField() {
    JXSearchField searchField = new JXSearchField();
    searchField.setSearchMode(SearchMode.INSTANT);
    searchField.setLayoutStyle(JXSearchField.LayoutStyle.MAC);
    searchField.setPrompt(Resources.getString("BrowsePanel.TextFields.DefaultText"));
    searchField.addActionListener(e -> 
      {
        String filterValue = searchField.getText().trim();
        final PredicateFilter filter = PredicateFilter.getOrCreate(BrowsePanel.this); 
        filter.removePredicatesOfType(WildcardFilter.class);
        if (!Strings.isNullOrEmpty(filterValue)) {
          filter.addPredicate(PredicateFilter.createNameFilter(filterValue, PatternType.WILDCARD));
        }
        filter.refresh();
      });
    return searchField;
  }

  /**
   * Without a PathPredicate the folder is the root.
   */
  private MediaPath getPath() {
    PathPredicate pathPredicate = filter.findPredicate(PathPredicate.class);
    return (pathPredicate != null) ? pathPredicate.getFolder() : MediaPath.ROOT;
  }

  /**
   * Returns null before a filter exists. The required fields are the union of every MediaFilter's
   * media types and the sort order's attributes, with duplicates dropped by the set; recursion
   * follows NavigatorView for the filtered folder.
   */
  final IndexingRequirements buildIndexRequest() {
    if (filter == null) return null;
    final MediaPath path = getPath();
    Set<MetadataType> fieldSets = new HashSet<>();
    final boolean recursive = componentFactory.getInjector().getInstance(NavigatorView.class).isSelectable(source.getSource(), path);
    for (final MediaFilter mediaFilter : filter.findPredicates(MediaFilter.class)) {
      fieldSets.addAll(mediaFilter.getMediaTypes());
    }
    if (sortBy != null) {
      fieldSets.addAll(sortBy.getAttributes());
    }
    return new IndexingRequirements(path, recursive, fieldSets.toArray(new MetadataType[0]));
  }

  /**
   * Skips when there is no request, or when it equals the last one and the mode is not REFRESH.
   * Before starting it clears maxExceeded and indexState and records the request, so events and
   * setActive refer to this run; the item limit is 500.
   */
  private void updateIndex(IndexingMode aggressiveness) {
    LOG.debug("Updating index if necessary, aggressiveness = {}", aggressiveness);
    IndexingRequirements request = buildIndexRequest();
    if (request == null) {
      LOG.debug("No index update necessary, skipping");
      return;
    }
    if (request.equals(lastIndexRequest) && IndexingMode.REFRESH != aggressiveness) {
      LOG.debug("Indexing requirements have not changed, not indexing {}", request);
      return;
    }
    final FileSystemProvider source = this.source.getSource();
    maxExceeded = false;
    MediaPath path = request.path;
    boolean recursive = request.recursive;
    LOG.debug("Browsepanel requires updating index for {}:{}, recursive = {}", source.getName(), path, recursive);
    source.attach(BrowsePanel.this);
    lastIndexRequest = request;
    indexState = null;
    startIndexing(source, path, aggressiveness, recursive, 500, BrowsePanel.this, request.fieldSets);
  }

  private JXCollapsiblePane addCollapsiblePane(JXPanel story, FilterPanel filterPanel) {
    final JXCollapsiblePane collapsiblePane = new JXCollapsiblePane();

    collapsiblePane.setAnimated(false);
    collapsiblePane.setLayout(new MigLayout("insets 4 0 4 0, fill", "[fill]push[]"));
    collapsiblePane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0, 0, 0, 153)));
    collapsiblePane.setCollapsed(true);
    collapsiblePane.add(filterPanel, "ay center");
    final MaskedIconButton xButton = new MaskedIconButton(new ButtonIcon(false));
    ButtonIcon pressedXIcon = new ButtonIcon(true);
    xButton.setPressedIcon(pressedXIcon);
    xButton.setRolloverIcon(pressedXIcon);
    collapsiblePane.add(xButton);
    xButton.addActionListener(e -> filterPanel.dispose());
    filterPanel.setChangeListener((Consumer<FilterPanel>) filterPanel1 ->
    {
      collapsiblePane.setCollapsed(true);
      story.remove(collapsiblePane);
    });
    story.add(collapsiblePane, "newline, span, grow");
    return collapsiblePane;
  }
  
  /**
   * Created on first use, so panels never asked for a summary do not build one.
   */
  public BrowseStatusInfo getSummary() {
    if (summary == null) {
      summary = new BrowseStatusInfo(this);
    }
    return summary;
  }

  final void refreshSummary() {
    updateSummary(false);
  }

  /**
   * Runs later on the event thread. While active in DETAIL it publishes a null message instead of
   * totals. Otherwise item totals are recomputed unless only the selection changed, selection
   * totals always are, and the message is published only while active.
   */
  private void updateSummary(boolean updateOnlySelectionTotals) {
    SwingUtilities.invokeLater(() -> {
      if (active && viewMode == ViewMode.DETAIL) {
        eventBus.publish(EventFactory.createStatusMessageChanged((StatusMessage) null));
        return;
      }
      BrowseStatusInfo summary = getSummary();
      if (!updateOnlySelectionTotals) {
        summary.updateTotals();
      }
      summary.updateSelectionTotals();
      if (active) {
        eventBus.publish(EventFactory.createStatusMessageChanged(summary));
      }
    });
  }

  /**
   * Nested under the "browsePanel" namespace and then the source key, so every source keeps
   * separate settings.
   */
  private DataStore getPanelState(DataStore store) {
    return store.namespace(PANEL_KEY).namespace(source.getSource().getKey());
  }

  /**
   * Several BrowseState fields carry other values: sortColumn holds the thumbnail width,
   * showHidden, flatten and autoRefresh hold the video, audio and image toggles, tagFilter the
   * time-filter label and query the sort name. restoreState reads the same pairs, so both must
   * change together.
   */
  BrowseState captureState() {
    BrowseState state = new BrowseState();
    state.setViewMode(viewMode);
    if (ViewMode.DETAIL.equals(viewMode)) {
      state.setSelected(detailPanel.getCurrent());
    }
    state.setQuery(((SortOrder2)sortCombo.getSelectedItem()).getName());
    state.setSortOrder(sortDirectionButton.getDirection().toSortOrder());
    state.setSortColumn(gridView.getCellSize().width);
    state.setShowHidden(videoFilterButton.isSelected());
    state.setFlatten(audioFilterButton.isSelected());
    state.setAutoRefresh(imageFilterButton.isSelected());
    final Object selectedItem = timeFilterCombo.getSelectedItem();
    if (selectedItem instanceof TimeRangeFilter) {
      TimeRangeFilter filter = (TimeRangeFilter) selectedItem;
      state.setTagFilter(filter.label);
    }
    String filter = searchField.getText().trim();
    if (!Strings.isNullOrEmpty(filter)) {
      state.setNameFilter(filter);
    }
    return state;
  }

  /**
   * No sections means all of them. Sorting applies only with a stored query; the direction is
   * changed through doClick so the shared sort listener flips the arrow and applies the sort. A
   * stored size of 0 is ignored.
   */
  void restoreState(BrowseState state, ToolbarSection... sections) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("setting state for {} ({})", this, Arrays.asList(sections));
    }
    boolean all = (sections.length == 0);
    if (all || ArrayUtils.anyMatch(sections, Predicates.equalTo(ToolbarSection.VIEW_MODE))) {
      // set viewMode
      ViewMode viewMode = state.getViewMode();
      if (viewMode != null) {
        LOG.debug("Restoring {} to view mode {}", source.getSource().getName(), viewMode);
        setViewMode(viewMode);
      }
    }
    if (all || ArrayUtils.anyMatch(sections, Predicates.equalTo(ToolbarSection.ADJUSTMENTS))) {
      // set size
      int size = state.getSortColumn();
      if (size != 0) gridView.setCellSize(size, size);
    }
    if (all || ArrayUtils.anyMatch(sections, Predicates.equalTo(ToolbarSection.SORTING))) {
      // set sorting
      if (state.getQuery() != null) {
        sortCombo.setSelectedItem(parseSortBy(state.getQuery()));
        SortOrder sortOrder = state.getSortOrder();
        if (sortOrder != null && sortDirectionButton.getDirection().toSortOrder() != sortOrder) {
          sortDirectionButton.doClick();
        }
      }
    }
    if (all || ArrayUtils.anyMatch(sections, Predicates.equalTo(ToolbarSection.QUICKFILTERS))) {
      videoFilterButton.setSelected(state.isShowHidden());
      audioFilterButton.setSelected(state.isFlatten());
      imageFilterButton.setSelected(state.isAutoRefresh());
      String tagFilter = state.getTagFilter();
      if (tagFilter != null) {
        timeFilterCombo.setSelectedItem(findTimeFilter(tagFilter));
      }
      String nameFilter = state.getNameFilter();
      searchField.setText(nameFilter);
    }
  }
  
  /**
   * The viewed item and its tab index are stored only in DETAIL with an item shown; otherwise the
   * tab key is removed so an old index cannot be restored later. The search text comes from the
   * WildcardFilter pattern rather than the text field.
   */
  void saveState(DataStore store) {
    LOG.debug("saving state for {}", this);
    DataStore browsePanelState = getPanelState(store);
    browsePanelState.putString(VIEW_MODE_KEY, viewMode.name());
    boolean saveDetailState = ViewMode.DETAIL.equals(viewMode) && detailPanel.getCurrent() != null;
    browsePanelState.putString(VIEWED_ITEM_KEY, saveDetailState ? detailPanel.getCurrent().getKey().toString() : null);
    if (saveDetailState) {
      browsePanelState.putInt(ACTIVE_TAB_KEY, detailPanel.getSelectedIndex());
    } else {
      browsePanelState.remove(ACTIVE_TAB_KEY);
    }
    browsePanelState.putString(SORT_BY_KEY, ((SortOrder2) sortCombo.getSelectedItem()).getName());
    browsePanelState.putString(SORT_ORDER_KEY, sortDirectionButton.getDirection().toSortOrder().name());
    browsePanelState.putInt(THUMBNAIL_SIZE_KEY, gridView.getCellSize().width);
    browsePanelState.putBoolean(TYPE_QUICK_FILTER_VIDEO_KEY, videoFilterButton.isSelected());
    browsePanelState.putBoolean(TYPE_QUICK_FILTER_AUDIO_KEY, audioFilterButton.isSelected());
    browsePanelState.putBoolean(TYPE_QUICK_FILTER_IMAGE_KEY, imageFilterButton.isSelected());
    final Object selectedItem = timeFilterCombo.getSelectedItem();
    browsePanelState.putString(TIME_QUICK_FILTER_KEY, (selectedItem instanceof TimeRangeFilter) ? ((TimeRangeFilter) selectedItem).label : null);
    WildcardFilter filter = this.filter.findPredicate(WildcardFilter.class);
    browsePanelState.putString(FILTER_TEXT_KEY, (filter != null) ? filter.getPattern() : null);
  }

  /**
   * Sort is restored first, defaulting to name ascending when no sort name is stored, then
   * thumbnail size, view mode and quick filters; each direction change uses doClick so the sort
   * listener applies it.
   */
  void loadState(DataStore store) {
    LOG.debug("restoring state for {}", this);
    DataStore browsePanelState = getPanelState(store);
    final String sortText = browsePanelState.getString(SORT_BY_KEY);
    if (sortText != null) {
      sortCombo.setSelectedItem(parseSortBy(sortText));
      SortOrder sortOrder = SortOrder.valueOf(browsePanelState.getString(SORT_ORDER_KEY));
      if (sortDirectionButton.getDirection().toSortOrder() != sortOrder) {
        sortDirectionButton.doClick();
      }
    } else {
      sortCombo.setSelectedItem(ViewItem.nameOrder);
      if (sortDirectionButton.getDirection().toSortOrder() != SortOrder.ASCENDING) {
        sortDirectionButton.doClick();
      }
    }
    int thumbSize = browsePanelState.getInt(THUMBNAIL_SIZE_KEY);
    if (thumbSize != 0) gridView.setCellSize(thumbSize, thumbSize);

    String viewModeName = browsePanelState.getString(VIEW_MODE_KEY);
    if (viewModeName != null) {
      LOG.debug("Restoring {} to view mode {}", source.getSource().getName(), viewModeName);
      setViewMode(ViewMode.valueOf(viewModeName));
    }

    videoFilterButton.setSelected(browsePanelState.getBoolean(TYPE_QUICK_FILTER_VIDEO_KEY));
    audioFilterButton.setSelected(browsePanelState.getBoolean(TYPE_QUICK_FILTER_AUDIO_KEY));
    imageFilterButton.setSelected(browsePanelState.getBoolean(TYPE_QUICK_FILTER_IMAGE_KEY));
    final String timeFilterName = browsePanelState.getString(TIME_QUICK_FILTER_KEY);
    if (timeFilterName != null) {
      timeFilterCombo.setSelectedItem(findTimeFilter(timeFilterName));
    }
    final String text = browsePanelState.getString(FILTER_TEXT_KEY);
    if (text != null) {
      searchField.setText(text);
    }
  }

  void clearState(DataStore store) {
    LOG.debug("clearing state for {}", this);
    DataStore browsePanelState = getPanelState(store);
    browsePanelState.clear();
  }

  /**
   * Allowed only in DETAIL. The stored key is removed when read, so an item is restored at most
   * once; the tab index is reused only when the detail view contains the item and is removed in
   * both cases.
   */
  void restoreLastViewedItem(DataStore store) {
    Preconditions.checkState(ViewMode.DETAIL.equals(viewMode), "can only restore last viewed item in detail mode");
    DataStore browsePanelState = getPanelState(store);
    final String lastViewedItem = browsePanelState.getString(VIEWED_ITEM_KEY);
    if (lastViewedItem != null) {
      browsePanelState.remove(VIEWED_ITEM_KEY);
      final MediaPath path = MediaPath.of(lastViewedItem);
      int index = source.indexOfItem(source.getSource().getKey(), path);
      LOG.debug("Trying to restore last viewed item {}", path);
      if (index == -1) {
        LOG.warn("Cannot restore {}. Not found in model.", path);
        return;
      }
      if (detailPanel.contains2(source.getItem(index))) {
        detailPanel.setSelectedIndex(browsePanelState.getInt(ACTIVE_TAB_KEY));
      } else {
        LOG.warn("Detail panel could not restore last viewed item {}. Probably not in current selection", lastViewedItem);
      }
      browsePanelState.remove(ACTIVE_TAB_KEY);
    }
  }

  /**
   * A name without ":" must match a single order's name. A name with ":" must match the name of an
   * order in allOrders; each part is then parsed on its own and the parts combined, e.g. "a:b"
   * becomes combine(parse("a"), parse("b")). Unknown names throw IllegalArgumentException.
   */
  private SortOrder2 parseSortBy(String sortText) {
    for (final SortOrder2 order : ViewItem.allOrders) {
      final String[] cmpSpec = order.getName().split(":");
      if (cmpSpec.length == 1) {
        if (order.getName().equals(sortText)) return order;
      } else {
        if (!order.getName().equals(sortText)) continue;
        SortOrder2[] cmps = new SortOrder2[cmpSpec.length];
        for (int i = 0; i < cmpSpec.length; i++) {
          cmps[i] = parseSortBy(cmpSpec[i]);
        }
        return ViewItem.combine(cmps);
      }
    }
    throw new IllegalArgumentException("Unknown comparator: " + sortText);
  }

  /**
   * Deactivates both bindings, unsubscribes the three bus listeners, disposes the model, drops
   * view-mode listeners and cancels a pending visible-row update.
   */
  @Override
  public void dispose() {
    listSelectionSync.deactivate();
    gridSelectionSync.deactivate();
    eventBus.unsubscribe(limitListener);
    eventBus.unsubscribe(indexingListener);
    eventBus.unsubscribe(scanListener);
    source.dispose();
    viewModeListeners.clear();
    visibleItemsUpdater.cancel();
  }

  /**
   * Outside DETAIL this does nothing; in DETAIL it calls the detail view's refresh and moves focus
   * back to that view.
   */
  public void showNextDetail() {
    EdtChecks.assertEdt();
    
    if (viewMode == ViewMode.DETAIL) {
      detailPanel.refresh();
      focusActiveView();
    }
  }

  /**
   * Same as showNextDetail but calls the detail view's reload.
   */
  public void showPreviousDetail() {
    EdtChecks.assertEdt();
    
    if (viewMode == ViewMode.DETAIL) {
      detailPanel.reload();
      focusActiveView();
    }
  }

  /**
   * Reports the detail view's hasSelection, the same test that enables the next button.
   */
  public boolean hasNextDetail() {
    EdtChecks.assertEdt();
    
    if (viewMode == ViewMode.DETAIL) return detailPanel.hasSelection();
    return false;
  }

  /**
   * Reports the detail view's isBusy, the same test that enables the previous button.
   */
  public boolean hasPreviousDetail() {
    EdtChecks.assertEdt();
    
    if (viewMode == ViewMode.DETAIL) return detailPanel.isBusy();
    return false;
  }
  
  /**
   * Used in log messages to tell panels apart by source name.
   */
  @Override
  public String toString() {
    return "BrowsePanel (" + source.getSource().getName() + ")";
  }

}
