/*
 * Holds the ordered list of view items shown by the browser and exposes it as an editable list
 * model and as a table model, both built on this object. refresh clears the list and starts a
 * BrowseLoader. Its result is added on the event thread by addItems, which drops duplicates and
 * tells each registered listener the index range of the new tail. Item access and the fire methods
 * assert that they run on the event dispatch thread; awaitLoading must run on another thread and
 * blocks on the current load's latch. The event bus subscription made in the constructor lasts
 * until dispose.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.Disposable;
import de.lanteno.base.HexUtil;
import de.lanteno.content.FsPath;
import de.lanteno.mediatool.Resources;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexedItem;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;
import de.lanteno.swing.EdtChecks;
import de.lanteno.swing.EditableListModel;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model of browse items. Provides a list model and a {@link TableModel}
 * of the items and listens for index events to add new items, remove deleted
 * and refresh changed items.
 * See also: {@link ViewItem}
 */
public class BrowseModel implements Disposable {
	// listeners to the browse model
    private final List<BrowseModelListener2> listeners = new CopyOnWriteArrayList<>();;

    private final Window owner;

	/**
	 * The items shown in the browser.
	 */
    List<ViewItem> items = new ArrayList<ViewItem>();

    private EditableListModel<ViewItem> listModel;

    private TableModel tableModel;

    Logger log = LoggerFactory.getLogger(BrowseModel.class);

    final FileSystemProvider source;

    private EventHandler<IndexEvent> modelSubscription;

    private final EventBus eventBus;

    final ItemRenamer renamer;

    /**
     * refresh sets this to a new latch with a count of one, and BrowseLoader clears it when that
     * load ends; null means there is no load to wait for. It is written and read on different
     * threads.
     */
    CountDownLatch loadLatch;

    public BrowseModel(FileSystemProvider source, EventBus eventBus, ItemRenamer renamer, Window owner){
    	// Both view models get a reference to this object before it is fully set up.
    	// BrowseListModel registers its relay listener during this call, so that listener is first
    	// in the list.
    	this.listModel = new BrowseListModel(this);
    	this.tableModel = new MediaTableModel(this);
    	// Only source and eventBus are checked. A null owner just means that refresh shows no
    	// progress dialog.
    	Preconditions.checkNotNull(source);
    	Preconditions.checkNotNull(eventBus);
    	this.source = source;
    	this.eventBus = eventBus;
    	this.renamer = renamer;
    	this.owner = owner;
    	// The subscription handle is kept so that dispose can unsubscribe it.
    	subscribe();
    }

    public ItemRenamer getRenamer() {
        return renamer;
    }

    private void subscribe() {
        modelSubscription = eventBus.subscribe(new BrowseModelListener(this), IndexEvent.class);
    }

    /**
     * Returns the backing list itself. A caller that changes it directly bypasses listener
     * notification.
     */
    public List<ViewItem> getItems() {
        EdtChecks.assertEdt();
        return items;
    }

    public int size2() { EdtChecks.assertEdt(); return getItems().size(); }

    public ViewItem getItem(int index) {
        EdtChecks.assertEdt();
        return getItems().get(index);
    }


    public int indexOf2(ViewItem item) {
        EdtChecks.assertEdt();
        return getItems().indexOf(item);
    }

    /**
     * Searches linearly, matching volume against each item's getPath and path against its getKey.
     * Returns -1 if nothing matches; a null volume throws NullPointerException.
     */
    public int indexOfItem(String volume, FsPath path) {
        EdtChecks.assertEdt();
    	List<ViewItem> items = getItems();
		for (int i = 0; i < items.size(); i++) {
			ViewItem it = items.get(i);
			if (volume.equals(it.getPath()) && path.equals(it.getKey())) {
				return i;
			}
		}
		return -1;
	}

    /**
     * The copy-on-write list lets a listener be added while a notification loop is iterating,
     * without a ConcurrentModificationException.
     */
    public void addListener(BrowseModelListener2 listener) { listeners.add(listener); }

    /**
     * Remove all items from the model
     */
    public void clear() {
        EdtChecks.assertEdt();
        log.debug("Clearing model, size {}", items.size());
        // The early return keeps listeners from receiving an inverted range such as 0 to -1.
        if (items.isEmpty()) return;
        // The size is read before clearing, so for 5 items listeners get onItemsRemoved(0, 4).
        int size = getItems().size();
        items.clear();
        for(BrowseModelListener2 listener : listeners) {
            listener.onItemsRemoved(this, 0, size - 1);
        }
    }

    public EditableListModel<ViewItem> getListModel() {
        return listModel;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public FileSystemProvider getSource() {
        return source;
    }

    public void refresh() {
    	// The new latch is published before clearing and loading, so an awaitLoading call made
    	// from now on waits for this load.
    	CountDownLatch loadLatch = new CountDownLatch(1);
    	this.loadLatch = loadLatch;
        clear();
        log.debug("Refreshing browse model for {}", source);
        Stopwatch stopwatch = Stopwatch.createStarted();
        ProgressDialog dialog = null;
        // Without an owner window the load runs with no progress dialog.
        if (owner != null) {
            dialog = new ProgressDialog(owner, Resources.getString("BrowseModel.ProgressMonitor.Title"));
        }
        if (dialog != null) {
            dialog.show();
        }
        // execute returns at once; the items arrive later, in BrowseLoader.done on the event
        // thread.
        new BrowseLoader(this, dialog, stopwatch, loadLatch).execute();
    }

    public void awaitLoading() {
    	// The load finishes in done() on the event thread, so blocking that thread here would keep
    	// the latch from ever counting down.
    	EdtChecks.assertNotEdt();
    	// The field is read once into a local because BrowseLoader may set it to null at the same
    	// time.
    	CountDownLatch loadLatch = this.loadLatch;
    	if (loadLatch != null) {
    		try {
    			log.debug("Waiting for loading to finish");
    			loadLatch.await();
    		}
    		catch (InterruptedException e) {
    			// The interruption is only logged and the method returns, so the caller can
    			// continue before loading has finished.
    			log.error("Error waiting for loading", e);
    		}
    	}
    	else {
    		log.debug("No loading to wait for");
    	}
    }

    /**
     * Cleanup the model.
     */
    @Override
    public void dispose() {
        eventBus.unsubscribe(modelSubscription);
    }

    /**
     * Notifies listeners in registration order. If one throws, the error is logged with the model
     * size before and after and then rethrown, so the remaining listeners are not notified.
     */
    protected void fireItemsChanged(int start, int end) {
        EdtChecks.assertEdt();
    	log.trace("Items changed {} - {}", start, end);
    	int oldSize = items.size();
    	try {
    		for(BrowseModelListener2 listener : listeners) {
    			listener.onItemsChanged(this, start, end);
    		}
		} catch (RuntimeException e) {
			log.warn("Error invoking fireItemsChanged: {}, start={}, end={}, model size prev={}, model size post={}",
			      e.getMessage(), start, end, oldSize, items.size());
			throw e;
		}
    }

    /**
     * Uses the same rethrow pattern as fireItemsChanged, so the first failing listener stops the
     * notification.
     */
    protected void fireItemsRemoved(int start, int end) {
        EdtChecks.assertEdt();
    	log.trace("Items removed {} - {}", start, end);
		int oldSize = items.size();
		try {
    		for(BrowseModelListener2 listener : listeners) {
    			listener.onItemsRemoved(this, start, end);
    		}
		} catch (RuntimeException e) {
			log.warn("Error invoking fireItemsRemoved: {}, start={}, end={}, model size prev={}, model size post={}",
			      e.getMessage(), start, end, oldSize, items.size());
			throw e;
		}
    }

    /**
     * Uses the same pattern again; addItems is the caller that passes the range of the appended
     * tail.
     */
    protected void fireItemsAdded(int start, int end) {
        EdtChecks.assertEdt();
    	log.trace("Items added {} - {}", start, end);
		int oldSize = items.size();
		try {
    		for(BrowseModelListener2 listener : listeners) {
    			listener.onItemsAdded(this, start, end);
    		}
		} catch (RuntimeException e) {
			log.warn("Error invoking fireItemsAdded: {}, start={}, end={}, model size prev={}, model size post={}",
			      e.getMessage(), start, end, oldSize, items.size());
			throw e;
		}
    }

    /**
     * Iterables.transform returns a lazy view, so a new ViewItem bound to this model is created on
     * every iteration of the result. A null input gives an empty list.
     */
    Iterable<ViewItem> toItems(Iterable<IndexedItem> searchResults) {
        if (searchResults == null) {
            return Collections.emptyList();
        }
        else {
            return Iterables.transform(searchResults, new Function<IndexedItem, ViewItem>() {
                @Override
                public ViewItem apply(IndexedItem item) { return new ViewItem(item, BrowseModel.this); }
            });
        }
    }

    final void addItems(Iterable<ViewItem> items) {
        EdtChecks.assertEdt();
		log.debug("Adding {}", items);
		if (log.isTraceEnabled()) log.trace("Added from {}", HexUtil.callerTrace(1, 20));
    	// Filter out already contained items.
    	final Set<ViewItem> alreadyThere = new HashSet<>(this.items);
    	List<ViewItem> newItems = Lists.newArrayList(Iterables.filter(items, new Predicate<ViewItem>() {
    		@Override
    		public boolean apply(ViewItem item) {
    			boolean duplicate = alreadyThere.contains(item);
    			if (duplicate) log.warn("ignoring duplicate item {}", item);
				// A null item is only logged. The first null is still added, and only a later null
				// is dropped as a duplicate.
				if (item == null) log.warn("null item added to model from {}", HexUtil.callerTrace(1, 30));
				alreadyThere.add(item);
				return !duplicate;
    		}
		}));
    	log.debug("Adding after removing duplicates {}", newItems);
    	// One added range is fired for the appended tail: with 3 items present and 2 accepted,
    	// listeners get onItemsAdded(3, 4). Nothing is fired when every item was a duplicate.
    	int size = getItems().size();
    	Iterables.addAll(this.items, newItems);
    	log.trace("Items now {}", this.items);
		if (!this.items.isEmpty() && this.items.size() != size) fireItemsAdded(size, this.items.size() - 1);
    }

    @Override
    public String toString() {
        // Goes through size2 and getItems, so it carries the same event-thread assertion.
        return "BrowseModel [size()=" + size2()  + ", items()=" + getItems() + "]";
    }

}
