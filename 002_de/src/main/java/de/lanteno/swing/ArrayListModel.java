/*
 * Holds list items in an ArrayList and tells Swing list listeners about every change. Each mutator
 * first changes the list and then fires an added, removed or changed event whose range covers
 * exactly the touched positions, so a view that calls getElementAt during the event already sees
 * the new state. Readers get an unmodifiable live view, not the list itself.
 */
package de.lanteno.swing;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayListModel<T>
    extends AbstractListModel<T>
    implements ReadOnlyListModel<T>
{

    /**
     * Protected so subclasses can reach it; code that changes it directly must fire the matching
     * list event itself, or attached views fall out of step.
     */
    protected List<T> items = new ArrayList<>();

    /**
     * The slf4j logger.
     */
    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Constructs an empty list model.
     */
    public ArrayListModel() {}

    /**
     * Constructs a list model with the given elements.
     *
     * @param items
     *            a list of items, whose elements will be used to initialize the list model.
     */
    public ArrayListModel(final Iterable<T> items) {
        // No event fires here, since listeners can only attach after construction.
        Iterables.addAll(this.items, items);
    }

    /**
     * Constructs a list model with the given elements (varargs).
     * 
     * @param items
     *            a list of items, whose elements will be used to initialize the list model.
     */
    public ArrayListModel(final T... items) {
        Collections.addAll(this.items, items);
    }

    @Override
    public int getSize() {
        return this.items.size();
    }

    @Override
    public boolean add(final T element) {
        boolean result = this.items.add(element);

        // Computed after the add, so it is the new element's position: with three items already
        // present, the new one lands at index 3.
        int itemIndex = this.items.size() - 1;

        this.logger.debug("adding {} to index {}", element, itemIndex);

        fireIntervalAdded(this, itemIndex, itemIndex);

        return result;
    }

    @Override
    public void addAll(final Iterable<? extends T> elements) {
        // The elements are walked twice, once to count them and once to copy them, so the iterable
        // must yield the same elements on each pass.
        int delta = Iterables.size(elements);

        if (delta == 0) {
            return;
        }

        int firstIndex = this.items.size();

        Iterables.addAll(this.items, elements);

        // Example: two existing items and three new ones give firstIndex 2 and lastIndex 4.
        int lastIndex = firstIndex + delta - 1;

        if (this.logger.isDebugEnabled()) {
            this.logger.debug("adding " + delta + " to index " + firstIndex + ", start index=" + firstIndex
                + ", end index=" + lastIndex);
        }

        fireIntervalAdded(this, firstIndex, lastIndex);
    }

    @Override
    public void removeAll(final Iterable<? extends T> elements) {
        // Replaces the contents with the given elements; listeners see one removal event from
        // clear, then one addition event from addAll.
        clear();

        addAll(elements);
    }

    @Override
    public T set(final int index, final T element) {
        T old = this.items.set(index, element);

        fireContentsChanged(this, index, index);

        return old;
    }

    @Override
    public void insert(final int index, final T element) {
        this.items.add(index, element);

        fireIntervalAdded(this, index, index);
    }

    @Override
    public boolean remove(final T elementToRemove) {
        // Matches by equals and drops only the first occurrence; later duplicates stay in the
        // list.
        int index = this.items.indexOf(elementToRemove);

        if (index != -1) {
            this.items.remove(index);

            fireIntervalRemoved(this, index, index);
            
            return true;
        }

        return false;
    }
    
    @Override
    public T removeAt(final int index) {
        T result = this.items.remove(index);

        fireIntervalRemoved(this, index, index);

        return result;
    }

    @Override
    public boolean contains(final T element) {
        return this.items.contains(element);
    }

    @Override
    public int indexOf(final Object element) {
        return this.items.indexOf(element);
    }

    @Override
    public void clear() {
        if (this.items.isEmpty()) {
            return;
        }

        // Captured before clearing, so five items give a removal event covering 0 to 4. The empty
        // check above keeps the event from ending at -1.
        int lastIndex = this.items.size();

        this.items.clear();

        this.logger.debug("cleared 0 to index {}", lastIndex - 1);

        fireIntervalRemoved(this, 0, lastIndex - 1);
    }

    @Override
    public T getElementAt(final int index) {
        return this.items.get(index);
    }

    public List<T> getElements(int... indices) {
        // Null indices give an empty list; an index out of range throws from the backing list.
        List<T> result = new ArrayList<>(indices != null ? indices.length : 0);

        if (indices != null) {
            for (int each : indices) {
                result.add(getElementAt(each));
            }

        }

        return result;
    }

    @Override
    public Iterator<T> iterator() {
        return getItems().iterator();
    }

    @Override
    public List<T> getItems() {
        // The view follows later changes to items but rejects writes, so iterators taken from it
        // cannot remove.
        return Collections.unmodifiableList(this.items);
    }

}
