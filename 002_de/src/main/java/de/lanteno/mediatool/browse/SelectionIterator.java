package de.lanteno.mediatool.browse;

import de.lanteno.swing2.Selection;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an iterator for navigating through a group of items by next and previous methods.
 */
public class SelectionIterator implements Iterator {

    private ItemView selectionModel;
    private ListIterator<ViewItem> iterator;
    private int size;

    private boolean updateSelection = true;
    private static final Logger log = LoggerFactory.getLogger(SelectionIterator.class);

    /**
     * 1 after nextItem, -1 after previousItem, 0 before the first move or after reset. A
     * ListIterator returns the same element again when the direction changes, so the move methods
     * skip one step in that case.
     */
    private int lastMove;

    public SelectionIterator(ItemView selectionModel) {
        this.selectionModel = selectionModel;
    }

    /**
     * When false, moves no longer change the selection.
     */
    void setUpdateSelection(boolean updateSelection) {
        this.updateSelection = updateSelection;
    }

    @Override
    public boolean hasNext() {
        if (lastMove == -1) { // we did a previous call before
            // we assume that the selection has not changed since we started
            return getIterator().nextIndex() <= size -1;
        }
        else {
            return getIterator().hasNext();
        }
    }

    public ViewItem nextItem() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (lastMove == -1) { // we did a previous call before
            // we have to advance the iterator once before
            getIterator().next();
        }
        ViewItem next = getIterator().next();
        lastMove = 1;
        selectItem(next);
        return next;
    }

    void selectItem(ViewItem viewItem) {
        // A multiple selection is never replaced while stepping through it.
        if (updateSelection && !selectionModel.hasMultipleSelection()) {
            selectionModel.selectItem(viewItem);
        }
    }

    boolean hasPrevious2() {
        if (lastMove == 1) { // we just proceeded so we have to build on this result
            return getIterator().previousIndex() > 0;
        }
        else {
            return getIterator().hasPrevious();
        }
    }

    ViewItem previousItem() {
        if (!hasPrevious2()) {
            throw new NoSuchElementException();
        }
        if (lastMove == 1) { // we did a next call before
            // we have to step the iterator back once before
            getIterator().previous();
        }
        ViewItem previous = getIterator().previous();
        lastMove = -1;
        selectItem(previous);
        return previous;
    }

    /**
     * Indicates that neither a next nor a previous item is available.
     *
     * @return true if neither nextItem nor previousItem can return new values
     * until the iterator is reset.
     */
    boolean isExhausted() {
        return !hasNext() && !hasPrevious2();
    }

    /**
     * Resets this iterator so that it is rebuilt from the current selection.
     *
     */
    void reset() {
        iterator = null; // force lazy init
        // Clearing the direction stops the next move from skipping an element.
        lastMove = 0;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Built lazily from the current selection. With one selected item, iteration starts there and
     * runs over all visible items. With several, it covers only those items. With none, it uses
     * listIteratorFrom(null). size is the bound that hasNext uses after a backward move.
     */
    private ListIterator<ViewItem> getIterator() {
        if (iterator == null) {
            Selection<ViewItem> selection= selectionModel.getSelection(true);
            log.debug("Lazy init of iteration based on selection {}", selection);
            if (selection.size() == 1) {
                iterator = selectionModel.listIteratorFrom(selection.first());
                size = selectionModel.getVisibleCount();
            }
            else if(selection.size() > 1) {
                // Requires the selection's iterator to be a ListIterator; otherwise this cast
                // throws ClassCastException.
                iterator = (ListIterator<ViewItem>) selection.iterator();
                size = selection.size();
            }
            else{ // nothing was selected
                iterator = selectionModel.listIteratorFrom(null);
                size = selectionModel.getVisibleCount();
            }
        }
        return iterator;
    }

    @Override
    public Object next() {
        // The raw Iterator entry point also moves the selection.
        return nextItem();
    }
}
