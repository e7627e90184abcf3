package de.lanteno.mediatool.filter;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.swing2.Sequence;

import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navigates view items taken lazily from the data source's selection and tells listeners whenever
 * index, count or prev/next availability changes. It can also hold an outside item that the data
 * source contains but the iteration does not.
 */
public class SelectionNavigator {

    private static final Logger logger = LoggerFactory.getLogger(SelectionNavigator.class);
    private PlaybackActionGroup dataSource;
    /** If != null, the current iteration is based on a view item that is not an immediate member of the underlying iterator. */
    private ViewItem outsideItem;
    private List<ViewItem> items;
    /**
     * -1 means no position in the iteration: empty, or on an outside item.
     */
    private int index = -1;
    /** The current item. This may be null if the iteration runs out of bounds. */
    private ViewItem currentItem = null;
    /**
     * Bounds checks use this, not items.size(); with zero or one selected item it is the data
     * source's item count.
     */
    private int count;
    @Nonnull
    private NavigationState state = new NavigationState(-1, 0, false, false);
    private ListenerList<NavigationState> listeners = new ListenerList<>();

    public SelectionNavigator(PlaybackActionGroup dataSource) {
        this.dataSource = dataSource;
    }

    public ViewItem current() {
        ensureInitialized();
        // Lazy initialization comes before publishing, so the first access fires the initial
        // state.
        publishState();

        if (index >= 0 && index < count) {
            return items.get(index);
        }

        // during outside iteration, return the outside item
        if (outsideItem != null) {
            return outsideItem;
        }

        return null;
    }

    public boolean isOutsideIteration() {
        return index < 0 && outsideItem != null;
    }

    /**
     * Set a new current element.
     *
     * @param item The iteration's new current item.
     *
     * @throws java.util.NoSuchElementException if the given item is not contained in the iteration.
     */
    public void setCurrent(ViewItem item) {
        int newIndex;
        // next() and previous() only peek and never move the index; the neighbours are checked
        // before the linear indexOf.
        if (current() == item) {
            newIndex = index;
        } else if (this.hasNext() && this.next() == item) {
            newIndex = nextIndex();
        } else if (this.hasPrevious() && this.previous() == item) {
            newIndex = previousIndex();
        } else {
            newIndex = items.indexOf(item);
        }

        // Cleared first, so an item found in the iteration always ends any outside iteration.
        outsideItem = null;
        // An item outside the iteration is accepted only if the data source contains it; index
        // becomes -1, currentItem null, and current() returns the outside item.
        if (newIndex < 0) {
            // not within the current iteration
            if (dataSource.getBrowseModel().findIndex(item.getKey(), item.getPath()) < 0) {
                throw new NoSuchElementException("View item is not contained in current iteration: " + item);
            }
            // item is contained within the data source, allow outside iteration
            outsideItem = item;
            logger.debug("Setting outside-iteration item {} as current item", item);
        }
        index = newIndex;
        currentItem = newIndex >= 0 ? item : null;
        publishState();
        // syncSelection does nothing when index is -1, so an outside item leaves the data source
        // selection unchanged.
        syncSelection(item);
    }

    public boolean hasNext() {
        ensureInitialized();
        publishState();
        // False on an outside item and at the last position, e.g. count 5, index 4.
        return index >= 0 && index < count - 1;
    }

    public int nextIndex() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }
        return this.index + 1;
    }

    /**
     * Returns the item after the current one without advancing; throws NoSuchElementException at
     * the end.
     */
    public ViewItem next() {
        ensureInitialized();
        publishState();
        return items.get(this.nextIndex());
    }

    public boolean hasPrevious() {
        ensureInitialized();
        publishState();
        return index > 0;
    }

    public int previousIndex() {
        if (!this.hasPrevious()) {
            throw new NoSuchElementException();
        }
        return this.index - 1;
    }

    public ViewItem previous() {
        ensureInitialized();
        publishState();
        return items.get(this.previousIndex());
    }

    boolean isEmpty() {
        ensureInitialized();
        publishState();
        return items.isEmpty();
    }

    /**
     * Forces lazy re-initialization on next access; until then count keeps its old value and the
     * published state has index -1 with no prev or next.
     */
    void reset() {
        items = null;
        outsideItem = null;
        index = -1;
        currentItem = null;
        publishState();
    }

    /**
     * Refresh the current iteration.
     *
     * During the refresh, the iteration tries to find the item that was current before the refresh and synchronize with that item.
     * If the item was removed from the iteration during refresh, the new iterator starts at the same index.
     *
     * @return true, if after the refresh the 'current' item is the same as before.
     *
     */
    public boolean refresh() {
        int oldIndex = index;
        ViewItem oldItem = currentItem;
        items = null;
        // The index chosen here is replaced by the clamped old index below.
        ensureInitialized();

        // Clamped to the new size, e.g. old index 7 and new count 5 give 4; an old index of -1
        // stays -1.
        index = Math.min(oldIndex, count - 1);
        // If the old item is no longer at that index, it is searched for and followed to its new
        // position.
        if (oldItem != null && (index < 0 || !oldItem.equals(items.get(index)))) {
            int newIndex = items.indexOf(oldItem);
            if (newIndex >= 0) {
                index = newIndex;
                currentItem = oldItem;
                publishState();
                return true;
            }
        }

        if (index >= 0) {
            currentItem = items.get(index);
        } else {
            currentItem = null;
            if (outsideItem != null) {
                // check whether it has disappeared
                if (dataSource.getBrowseModel().findIndex(outsideItem.getKey(), outsideItem.getPath()) < 0) {
                    outsideItem = null;
                    currentItem = null;
                    index = -1;
                }
            }
        }

        publishState();
        // True when the current item is unchanged; null before and after also counts as unchanged.
        return oldItem == null ? null == currentItem : oldItem.equals(currentItem);
    }

    /**
     * @return The current iteration state. This is the current element and the number of hits at the time of this call.
     */
    @Nonnull
    public NavigationState getState() {
        return state;
    }

    public ChangeListener2<?> addListener(@Nonnull ChangeListener2<NavigationState> listener) {
        listeners.add(listener);
        return listener;
    }

    void syncSelection(ViewItem currentItem) {
        // Skipped on an outside item or while the data source suspends selection sync.
        if (index >= 0 && !dataSource.hasMultipleSelection()) {
            dataSource.selectItem(currentItem);
        }
    }

    private void ensureInitialized() {
        if (items != null) {
            return;
        }

        Sequence<ViewItem> selection = dataSource.selectionOf(true);
        logger.debug("Lazy init of iteration based on selection {}", selection);
        // One selected item: iterate all visible items, starting at the selected one.
        if (selection.size() == 1) {
            // only one item selected, create iteration over complete data source, but start with the selected item
            items = dataSource.getItems();
            currentItem = selection.first();
            index = dataSource.indexOfItem(currentItem);
            count = dataSource.getVisibleCount(); // number of 'real' items
        } else if (selection.size() > 1) {
            // multiple items selected
            items = ImmutableList.copyOf(selection);
            currentItem = selection.first();
            index = 0;
            count = selection.size();
        } else {
            // nothing selected
            items = dataSource.getItems();
            count = dataSource.getVisibleCount(); // number of 'real' items
            if (count > 0) {
                currentItem = items.get(0);
                index = 0;
            } else {
                currentItem = null;
                index = -1;
            }
        }
    }

    private void publishState() {
        // Same rules as hasPrevious() and hasNext(), so listeners see the same answers the methods
        // give.
        boolean prev = index >  0, next = index >= 0 && index < count - 1;
        final NavigationState newState = new NavigationState(index, count, prev, next);
        // Fires only on a real change, judged by NavigationState.equals.
        if (!state.equals(newState)) {
            NavigationState oldState = this.state;
            this.state = newState;
            listeners.fire(oldState, newState);
        }
    }
}
