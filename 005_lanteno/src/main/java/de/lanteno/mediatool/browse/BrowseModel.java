/*
 * Holds the browse items of one MediaProvider and publishes range notifications about them to
 * registered listeners, two of which are the list and table models created with it. The item list
 * may only be read or changed on the Swing event dispatch thread, and the accessors assert this.
 * refresh clears the items, shows an optional progress dialog and hands a fresh latch to
 * BrowseModelLoader; awaitLoad and isLoaded watch that latch from other threads. The constructor
 * subscribes to MediaChangedEvent on the event bus, and dispose unsubscribes.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.app.events.EventBus;
import de.lanteno.app.events.Subscription;
import de.lanteno.base.LifecycleService;
import de.lanteno.base.StackTraces;
import de.lanteno.content.FsPath;

import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.mediamanager.MediaChangedEvent;
import de.lanteno.media.components.mediamanager.MediaNode;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EditableListModel;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowseModel implements LifecycleService, ItemChangeListener {

    /**
     * Copy-on-write, so firing iterates a snapshot: a listener added while an event is being fired
     * is not called for that event.
     */
    private final List<BrowseModelListener> listeners = new CopyOnWriteArrayList<>();
    private final Window owner;
    List<BrowseItem> items = new ArrayList<>();
    /**
     * Field initializers run in declaration order, so listeners must be declared above this line,
     * because creating the list and table models calls addListener on this half-built instance.
     */
    private EditableListModel<BrowseItem> listModel = new BrowseListModel(this);
    private TableModel tableModel = new BrowseTableModel(this);
    Logger log = LoggerFactory.getLogger(BrowseModel.class);
    final MediaProvider source;
    private Subscription<MediaChangedEvent> subscription;
    private final EventBus eventBus;
    final MetadataCache loader;
    final ItemRenamer store;

    /**
     * Replaced by each refresh. It is null until the first refresh, and isLoaded treats that as
     * loaded.
     */
    CountDownLatch loadLatch;

    /**
     * Only source and eventBus are checked for null; a null owner means refresh shows no progress
     * dialog.
     */
    public BrowseModel(MediaProvider source, EventBus eventBus, MetadataCache loader, ItemRenamer store, Window owner) {
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(eventBus);
        this.source = source;
        this.eventBus = eventBus;
        this.loader = loader;
        this.store = store;
        this.owner = owner;
        subscribeToEvents();
    }

    public ItemRenamer getStore() {
        return store;
    }

    private void subscribeToEvents() {
        subscription = eventBus.subscribe(new MediaChangeHandler(this), MediaChangedEvent.class);
    }

    /**
     * Return true, if two given instances are examined to be different.
     *
     * @param old old instance
     * @param node new instance
     *
     * @return true, if relevant properties of both instances differ
     */
    private boolean isChanged(MediaNode old, MediaNode node) {
        // Type and key decide identity, so any difference there counts as a change before the
        // times are looked at.
        if (!(old.getType() == (node.getType())
            && old.getKey().equals(node.getKey()))) {
            return true;
        }
        MediaValue oldStart = old.getStart();
        MediaValue nodeStart = node.getStart();
        if (oldStart != null) {
            if (!oldStart.equals(nodeStart)) {
                return true;
            }
        } else if (nodeStart != null) {
            return true;
        }
        // The end times are compared only when the new start is null, and since the starts matched
        // above, both starts are null here. For example, both starts null with the old end set and
        // the new end null reports a change.
        if (nodeStart == null) {
            MediaValue oldEnd = old.getEnd();
            MediaValue nodeEnd = node.getEnd();
            if (oldEnd != null) {
                if (!oldEnd.equals(nodeEnd)) {
                    return true;
                }
            } else if (nodeEnd != null) {
                return true;
            }
        }
        // Labels and comments compare with Objects.equals, so two nulls count as equal.
        if (!Objects.equals(old.getLabel(), node.getLabel())) {
            return true;
        }
        if (!Objects.equals(old.getComment(), node.getComment())) {
            return true;
        }
        return false;
    }

    /**
     * Every read of items goes through this check, so a call off the event dispatch thread trips
     * the assertion.
     */
    private List<BrowseItem> itemsChecked() {
        ThreadChecks.assertEventDispatchThread();
        return items;
    }

    public List<BrowseItem> getItems() {
        ThreadChecks.assertEventDispatchThread();
        return Collections.unmodifiableList(items);
    }

    public int size() {
        ThreadChecks.assertEventDispatchThread();
        return itemsChecked().size();
    }

    public BrowseItem getItem(int i) {
        ThreadChecks.assertEventDispatchThread();
        return itemsChecked().get(i);
    }

    public int indexOf(BrowseItem item) {
        ThreadChecks.assertEventDispatchThread();
        return itemsChecked().indexOf(item);
    }

    /**
     * Linear scan returning the first item whose provider id and path both match, or -1. Provider
     * and folder must be non-null, since equals is called on them.
     */
    public int findIndex(String provider, FsPath folder) {
        ThreadChecks.assertEventDispatchThread();
        List<BrowseItem> items = this.itemsChecked();
        for (int i = 0; i < items.size(); i++) {
            BrowseItem item = items.get(i);
            if (provider.equals(item.getProviderId())
                && folder.equals(item.getPath())) {
                return i;
            }
        }
        return -1;
    }

    public void addListener(BrowseModelListener l) {
        listeners.add(l);
    }

    public void clear() {
        ThreadChecks.assertEventDispatchThread();
        log.debug("Clearing model, size {}", items.size());
        if (items.isEmpty()) {
            return;
        }
        // Example: five items give oldLastIndex 4, and listeners receive onItemsRemoved(0, 4)
        // after the list is already empty. Clearing an empty model fires nothing.
        int oldLastIndex = itemsChecked().size() - 1;
        items.clear();
        for (BrowseModelListener l : listeners) {
            try {
                l.onItemsRemoved(this, 0, oldLastIndex);
            } catch (IndexOutOfBoundsException e) {
                log.debug("Index out of bounds while clearing", e);
            }
        }
    }

    public EditableListModel<BrowseItem> getListModel() {
        return listModel;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public MediaProvider getSource() {
        return source;
    }

    public void refresh() {
        // The latch is stored before clear so that isLoaded reports false during the reload.
        // Because clear asserts the event dispatch thread, refresh must run there.
        CountDownLatch loadLatch = new CountDownLatch(1);
        this.loadLatch = loadLatch;
        clear();
        log.debug("Refreshing browse model for {}", source);
        Stopwatch sw = Stopwatch.createStarted();
        ProgressDialog progress = (owner != null) ? new ProgressDialog(owner, Resources
            .getMessage("BrowseModel.ProgressMonitor.Title")) : null;
        if (progress != null) {
            progress.show();
        }
        // The loader receives the same latch that awaitLoad and isLoaded observe.
        new BrowseModelLoader(this, progress, sw, loadLatch).execute();
    }

    public void awaitLoad() {
        // Blocks, so it refuses the event dispatch thread. The field is read once into a local, so
        // a refresh that swaps in a new latch meanwhile does not change which latch is awaited.
        ThreadChecks.assertNotEventDispatchThread();
        CountDownLatch loadLatch = this.loadLatch;
        if (loadLatch != null) {
            try {
                log.debug("Waiting for loading to finish");
                loadLatch.await();
            } catch (InterruptedException e) {
                log.error("Error waiting for loading", e);
            }
        } else {
            log.debug("No loading to wait for");
        }
    }

    public boolean isLoaded() {
        // True before any refresh, or once the current latch has counted down to zero.
        return loadLatch == null || loadLatch.getCount() == 0;
    }

    @Override
    public void dispose() {
        // Stops media change events; the listeners stay registered.
        eventBus.unsubscribe(subscription);
    }

    @Override
    public void itemChanged(BrowseItem bsc) {
        // If no item matches, findIndex yields -1 and listeners get the range -1 to -1.
        int index = findIndex(bsc.getProviderId(), bsc.getPath());
        fireItemChanged(index);
    }

    private void fireItemChanged(int index) {
        ThreadChecks.assertEventDispatchThread();
        log.trace("Items changed {} - {}", index, index);
        int sizePre = this.items.size();
        // Per-listener index errors are logged with the size before and after, then skipped. Any
        // other runtime exception is logged and rethrown, so later listeners are not called.
        try {
            for (BrowseModelListener l : listeners) {
                try {
                    l.onItemsChanged(this, index, index);
                } catch (IndexOutOfBoundsException e) {
                    log.debug("Index out of bounds while firing items changed: " + "index={}, model size prev={}, model size post={}", index, sizePre, this.items
                        .size());
                }
            }
        } catch (RuntimeException e) {
            log.warn("Error invoking fireItemsChanged: {}, start={}, end={}, model size prev={}, model size post={}", e.getMessage(),
                index, index, sizePre, this.items.size());
            throw e;
        }
    }

    protected void fireItemsRemoved(int start, int end) {
        ThreadChecks.assertEventDispatchThread();
        log.trace("Items removed {} - {}", start, end);
        int sizePre = this.items.size();
        try {
            for (BrowseModelListener l : listeners) {
                try {
                    l.onItemsRemoved(this, start, end);
                } catch (IndexOutOfBoundsException e) {
                    log.debug("Index out of bounds while firing items removed: "
                        + "start={}, end={}, model size prev={}, model size post={}",
                        start, end, sizePre, this.items.size());
                }
            }
        } catch (RuntimeException e) {
            log.warn("Error invoking fireItemsRemoved: {}, start={}, end={}, model size prev={}, model size post={}", e.getMessage(),
                start, end, sizePre, this.items.size());
            throw e;
        }
    }

    protected void fireItemsAdded(int start, int end) {
        ThreadChecks.assertEventDispatchThread();
        log.trace("Items added {} - {}", start, end);
        int sizePre = this.items.size();
        try {
            for (BrowseModelListener l : listeners) {
                try {
                    l.onItemsAdded(this, start, end);
                } catch (IndexOutOfBoundsException e) {
                    log.debug("Index out of bounds while firing items added: " + "start={}, end={}, model size prev={}, model size post={}", start, end,
                        sizePre, this.items.size());
                }
            }
        } catch (RuntimeException e) {
            log.warn("Error invoking fireItemsAdded: {}, start={}, end={}, model size prev={}, model size post={}",
                e.getMessage(), start, end, sizePre, this.items.size());
            throw e;
        }
    }

    /**
     * Null input gives an empty iterable. The result is a lazy view, so a new BrowseItem is
     * created for each node every time it is iterated.
     */
    private Iterable<BrowseItem> toItems(Iterable<MediaNode> nodes) {
        return nodes == null ? Collections.emptyList() : Iterables
            .transform(nodes, node -> new BrowseItem(node, getSource(), this));
    }

    private void addItems(Iterable<BrowseItem> iterable) {
        ThreadChecks.assertEventDispatchThread();
        log.debug("Adding {}", iterable);
        if (log.isTraceEnabled()) {
            log.trace("Added from {}", StackTraces.describe(1, 20));
        }
        //
        // remove duplicate items
        //
        Set<BrowseItem> set = new HashSet<>(items);
        ArrayList<BrowseItem> deduped = Lists.newArrayList(
            Iterables.filter(iterable,
                (bsc) -> {
                    boolean result = set.contains(bsc);
                    if (result) {
                        log.warn("ignoring duplicate item {}", bsc);
                    }
                    if (bsc == null) {
                        log.warn("null item added to model from {}", StackTraces.describe(1, 30));
                    }
                    set.add(bsc);
                    return !result;
                }));
        log.debug("Adding after removing duplicates {}", deduped);
        //
        // add items
        //
        int sizePre = itemsChecked().size();
        Iterables.addAll(items, deduped);
        log.trace("Items now {}", items);
        // Example: with three items and two new ones, listeners get onItemsAdded(3, 4). When every
        // candidate was a duplicate, no event fires.
        if (!items.isEmpty() && items.size() != sizePre) {
            fireItemsAdded(sizePre, items.size() - 1);
        }
    }

    @Override
    public String toString() {
        // Calls size and itemsChecked, so this asserts the event dispatch thread as well.
        return "BrowseModel [size()=" + size() + ", items()=" + itemsChecked() + "]";
    }

}
