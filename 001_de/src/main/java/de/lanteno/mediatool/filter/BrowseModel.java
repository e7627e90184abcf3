/*
 * Holds the ordered list of ViewItems shown by the browser and reports inclusive index ranges of
 * added, changed and removed entries to its listeners. Its own BrowseListModel and
 * BrowseTableModel register as listeners and turn those ranges into Swing list and table events,
 * so both views read the same entries. refresh clears the list, shows a progress dialog when a
 * window is set and starts a BrowseLoader with a fresh latch, which awaitLoading and isLoaded wait
 * on or poll from other threads. addItems appends items without duplicates. Entry access and event
 * firing are guarded by assertEventDispatchThread.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.BrowseLoader;
import static com.google.common.base.Preconditions.checkNotNull;
import static de.lanteno.swing.ThreadChecks.assertNotEventDispatchThread;
import static de.lanteno.swing.ThreadChecks.assertEventDispatchThread;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.DebugDumps;
import de.lanteno.base.Disposable;
import de.lanteno.content.FsPath;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.MediaItem;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EditableListModel;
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

public class BrowseModel implements Disposable, ItemSelectionListener
{
	/**
	 * Copy-on-write, so each fire loop walks a snapshot that a listener added mid-loop cannot
	 * disturb. It must stay declared above listModel and tableModel, whose constructors call
	 * addListener while fields are still being initialized.
	 */
	private final List<BrowseModelListener> listeners = new CopyOnWriteArrayList<BrowseModelListener>();
	
	/**
	 * Owner of the progress dialog; when null, refresh shows no dialog.
	 */
	private final Window window;

	/**
	 * Package-private backing list in display order; the index ranges in every event refer to
	 * positions in this list.
	 */
	List<ViewItem> entries = new ArrayList<ViewItem>();


	/**
	 * Created in field initializers, which run before the constructor body, so these two register
	 * their listeners before any caller outside can add one.
	 */
	private EditableListModel<ViewItem> listModel     = new BrowseListModel(this);
	private TableModel              tableModel    = new BrowseTableModel(this);

	public Logger logger = LoggerFactory.getLogger(BrowseModel.class);

	public final VolumeProvider library;
	private EventHandler<IndexEvent> busSubscription;
	private final EventBus bus;
	final MediaMetadataCache context;
	final ItemRenamer filter;

	/**
	 * Replaced by each refresh; stays null until the first refresh, which isLoaded treats as
	 * loaded.
	 */
	public CountDownLatch loadLatch;


	public BrowseModel(VolumeProvider library, EventBus bus, MediaMetadataCache context, ItemRenamer filter, Window window)
	{
		// Only library and bus are checked; context, filter and window are stored as given.
		checkNotNull(library);
		checkNotNull(bus);
		
		this.library = library;
		this.bus = bus;
		this.context = context;
		this.filter = filter;
		this.window = window;
		
		subscribeToBus();
	}


	public ItemRenamer getFilter()
	{ return (filter); }


	private void subscribeToBus()
	{
		// The returned handler is kept so dispose can unsubscribe it.
		this.busSubscription = this.bus.subscribe(new CreateOrEditSubclipAction(this), IndexEvent.class);
	}


	/**
	 * Reports whether two media items differ in type, height, display-frame timecode, then in
	 * point, slate and clip name, stopping at the first difference.
	 */
	private boolean differs(MediaItem item1, MediaItem item2)
	{
		if (item1.getType() != item2.getType()) {
			return true;
		}
		if (!item1.getHeight().equals(item2.getHeight())) {
			return true;
		}
		
		TimeValue item1Tc = item1.getDisplayFrameTimecode();
		TimeValue item2Tc = item2.getDisplayFrameTimecode();
		if (item1Tc != null) {
			if (!item1Tc.equals(item2Tc))
				return true;
		} else if (item2Tc != null) {
			return true;
		}
		
		// Reached only when the display timecodes are equal, so item2Tc being null means both are
		// null; only then are in points compared, e.g. two items without display timecode but with
		// in points 10 and 12 differ.
		if (item2Tc == null) {
			item1Tc = item1.getInPoint();
			item2Tc = item2.getInPoint();
			if (item1Tc != null) {
				if (!item1Tc.equals(item2Tc))
					return (true);
			} else if (item2Tc != null)
				return (true);
		}
		
		// Objects.equals treats two null slates, or two null clip names, as equal.
		if (!Objects.equals(item1.getSlate(), item2.getSlate()))
			return (true);
		
		if (!Objects.equals(item1.getClipName(), item2.getClipName()))
			return (true);

		return (false);
	}


	private List<ViewItem> getEntries()
	{
		assertEventDispatchThread();
		return (entries);
	}


	/**
	 * A read-only view, not a copy, so later adds and clears show through it.
	 */
	public List<ViewItem> getItems()
	{
		assertEventDispatchThread();
		return (Collections.unmodifiableList(entries));
	}


	public int size3()
	{
		assertEventDispatchThread();
		return (getEntries().size());
	}


	public ViewItem getItem(int index)
	{
		assertEventDispatchThread();
		return (getEntries().get(index));
	}


	public int indexOf2(ViewItem item)
	{
		assertEventDispatchThread();
		return (getEntries().indexOf(item));
	}


	/**
	 * Linear scan matching the volume name against each item's key and the path against its path;
	 * returns the first matching index, or -1 when none matches.
	 */
	public int findIndex(final String volumeName, final FsPath associatedPath)
	{
		assertEventDispatchThread();
		List<ViewItem> entries = getEntries();
		for (int i = 0; i < entries.size(); i++) {
			ViewItem item = entries.get(i);
			if (volumeName.equals(item.getKey()) && associatedPath.equals(item.getPath()))
				return (i);
		}

		return (-1);
	}


	public void addListener(BrowseModelListener listener)
	{
		listeners.add(listener);
	}


	public void clear()
	{
		assertEventDispatchThread();

		logger.debug("Clearing model, size {}", entries.size());

		// No event when already empty, which would otherwise report the range 0 to -1.
		if (entries.isEmpty()) {
			return;
		}

		// Taken before clearing: with 5 entries the listeners get itemsRemoved(0, 4).
		final int endIdx = getEntries().size() - 1;
		// Cleared before notifying, so listeners see an empty model and must not read the removed
		// rows.
		entries.clear();

		for (BrowseModelListener l : listeners) {
			// An IndexOutOfBoundsException from one listener is logged and the rest are still
			// told; other exceptions propagate from here.
			try {
				l.itemsRemoved(this, 0, endIdx);
			} catch (IndexOutOfBoundsException e) {
				logger.debug("Index out of bounds while clearing", e);
			}
		}
	}


	public EditableListModel<ViewItem> getListModel()
	{
		return (listModel);
	}


	public TableModel getTableModel()
	{
		return (tableModel);
	}


	public VolumeProvider getLibrary()
	{
		return (library);
	}


	public void refresh()
	{
		// The new latch is published before clear so awaitLoading and isLoaded track this load,
		// not an earlier one.
		final CountDownLatch loadLatch = new CountDownLatch(1);
		this.loadLatch = loadLatch;

		// clear asserts the event dispatch thread, so refresh must be called on it.
		clear();

		logger.debug("Refreshing browse model for {}", library);
		final Stopwatch stopwatch = Stopwatch.createStarted();

		final ProgressDialog dialog;
		if (window != null) {
			dialog = new ProgressDialog(window, Resources.getText("BrowseModel.ProgressMonitor.Title"));
		} else {
			dialog = null;
		}

		if (dialog != null) {
			dialog.show();
		}
		// The loader gets the dialog, stopwatch and latch; isLoaded stays false until this latch
		// counts down to zero.
		new BrowseLoader(this, dialog, stopwatch, loadLatch).execute();
	}


	/**
	 * Blocks until the current loading is complete.
	 */
	public void awaitLoading()
	{
		assertNotEventDispatchThread();
		// Local copy, so a refresh that swaps the field between the null check and await cannot
		// change which latch is awaited.
		final CountDownLatch loadLatch = this.loadLatch;
		if (loadLatch != null) {
			try {
				logger.debug("Waiting for loading to finish");
				loadLatch.await();
			} catch (InterruptedException e) {
				logger.error("Error waiting for loading", e);
			}
		} else {
			logger.debug("No loading to wait for");
		}
	}


	/**
	 * True before any refresh, when there is no latch, and once the latest refresh's latch has
	 * reached zero.
	 */
	public boolean isLoaded()
	{ return (loadLatch == null || loadLatch.getCount() == 0); }


	@Override
	public void dispose()
	{
		// Removes the IndexEvent subscription made in the constructor.
		bus.unsubscribe(busSubscription);
	}


	@Override
	public void onItemSelected(ViewItem item)
	{
		// Looks the item up by key and path rather than by identity, then reports that single row
		// as changed.
		fireItemsChanged(findIndex(item.getKey(), item.getPath()));
	}


	void fireItemsChanged(int index)
	{
		assertEventDispatchThread();
		
		logger.trace("Items changed {} - {}", index, index);

		// Size captured before notifying, so the log can show whether a listener changed the model
		// meanwhile.
		final int modelSize = entries.size();
		try {
			for (BrowseModelListener l : listeners) {
				// An IndexOutOfBoundsException is logged and skipped so later listeners still run;
				// any other RuntimeException is logged with both sizes and rethrown, ending the
				// loop.
				try {
					l.itemsChanged(this, index, index);
				} catch (IndexOutOfBoundsException e) {
					logger.debug("Index out of bounds while firing items changed: index={}, model size prev={}, model size post={}",
								 index, modelSize, entries.size());
				}
			}
		} catch (RuntimeException e) {
			logger.warn("Error invoking fireItemsChanged: {}, start={}, end={}, model size prev={}, model size post={}",
					e.getMessage(), index, index, modelSize, entries.size());
			throw e;
		}
	}


	protected void fireItemsRemoved(int start, int end)
	{
		assertEventDispatchThread();
		
		logger.trace("Items removed {} - {}", start, end);

		final int modelSize = entries.size();
		try {
			for (BrowseModelListener l : listeners) {
				// Same per-listener handling as fireItemsChanged.
				try {
					l.itemsRemoved(this, start, end);
				} catch (IndexOutOfBoundsException e) {
					logger.debug("Index out of bounds while firing items removed: start={}, end={}, model size prev={}, model size post={}",
							start, end, modelSize, entries.size());
				}
			}
		} catch (RuntimeException e) {
			logger.warn("Error invoking fireItemsRemoved: {}, start={}, end={}, model size prev={}, model size post={}",
					e.getMessage(), start, end, modelSize, entries.size());
			throw e;
		}
	}


	protected void fireItemsAdded(int start, int end)
	{
		assertEventDispatchThread();

		logger.trace("Items added {} - {}", start, end);

		final int modelSize = entries.size();
		try {
			for (BrowseModelListener l : listeners) {
				// Same per-listener handling as fireItemsChanged.
				try {
					l.itemsAdded(this, start, end);
				} catch (IndexOutOfBoundsException e) {
					logger.debug("Index out of bounds while firing items added: start={}, end={}, model size prev={}, model size post={}",
							start, end, modelSize, entries.size());
				}
			}
		} catch (RuntimeException e) {
			logger.warn("Error invoking fireItemsAdded: {}, start={}, end={}, model size prev={}, model size post={}",
					e.getMessage(), start, end, modelSize, entries.size());
			throw e;
		}
	}


	public Iterable<ViewItem> toItems(Iterable<MediaItem> iter)
	{
		if (iter == null) {
			return (Collections.emptyList());
		} else {
			// Guava's transform is a lazy view, so each iteration of the result builds new
			// ViewItem objects.
			return (Iterables.transform(iter, m -> new ViewItem(m, getLibrary(), this)));
		}
	}


	public void addItems(Iterable<ViewItem> elements)
	{
		assertEventDispatchThread();

		logger.debug("Adding {}", elements);
		if (logger.isTraceEnabled()) {
			logger.trace("Added from {}", DebugDumps.getCurrentStackTraceString(1, 20));
		}

		// Seeded with the current entries and fed each element as it is checked, so duplicates are
		// dropped both against the model and within the batch, e.g. [a, b, a] into a model holding
		// b adds only a.
		final Set<ViewItem> seen = new HashSet<>(entries);
		// newArrayList drains the lazy filter at once, so the predicate runs once per element
		// before entries changes.
		final ArrayList<ViewItem> nonDupes = Lists.newArrayList(Iterables.filter(elements,
			i -> {
				final boolean seen2 = seen.contains(i);
				if (seen2) {
					logger.warn("ignoring duplicate item {}", i);
				}
				if (i == null) {
					logger.warn("null item added to model from {}", DebugDumps.getCurrentStackTraceString(1, 30));
				}
				seen.add(i);
				return (!seen2);
			}
		));

		logger.debug("Adding after removing duplicates {}", nonDupes);

		// The old size is the first new index: 3 entries plus 2 new ones fire itemsAdded(3, 4).
		final int startIdx = getEntries().size();
		final int endIdx;
		Iterables.addAll(entries, nonDupes);

		logger.trace("Items now {}", entries);

		if (entries.isEmpty()) {
			return;
		}

		// Every element was a duplicate, so there is nothing to report.
		if (entries.size() == startIdx) {
			return;
		}

		endIdx = entries.size() - 1;
		fireItemsAdded(startIdx, endIdx);
	}


	@Override
	public String toString()
	{
		// Goes through size3 and getEntries, so toString is subject to their thread guard.
		return "BrowseModel [size()=" + size3() + ", items()=" + getEntries() + "]";
	}
}
