package de.lanteno.swing;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A general implementation for {@link ComboListModel}s.
 * <p>
 * Please note, that currently equality of objects is tested by using {@link Object#equals(Object)}.
 * Since the selection of an list model is represented by just one object, implementations of that
 * method should be reasonable.
 *
 * @param <T>
 *            the object type of the contained elements
 */
public class SingleSelectionListModel<T>
    extends ArrayListModel<T>
    implements ComboListModel<T>
{

    /**
     * Current selection, or null for none. Elements are compared with it by equals, except in
     * removeAt, which compares by identity.
     */
    private T selectedItem;

    /**
     * Set by reload and cleared by reset. While set, clear, addAll, set, insert and removeAt leave
     * the selection alone.
     */
    private boolean updating;

    /**
     * Constructs an empty list model.
     */
    public SingleSelectionListModel() {
    }

    /**
     * Constructs a list model with the given elements.
     *
     * @param items
     *            a list of items, whose elements will be used to initialize the list model.
     */
    public SingleSelectionListModel(final Iterable<T> items) {
        super(items);
    }

    /**
     * Constructs a list model with the given elements.
     *
     * @param items
     *            a list of items, whose elements will be used to initialize the list model.
     */
    public SingleSelectionListModel(final T... items) {
        super(items);
    }

    @Override
    public void setSelectedItem(final Object item) {
        // Fires only on a real change. Null to null and two equal objects produce no event.
        if ((this.selectedItem != null && !this.selectedItem.equals(item)) || (this.selectedItem == null && item != null)) {
            // Unchecked cast: the item is stored without a type check.
            this.selectedItem = (T) item;

            // Indices -1, -1 mark a selection change rather than a range of elements, as
            // DefaultComboBoxModel does.
            fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public T getSelectedItem() {
        return this.selectedItem;
    }

    @Override
    public void clear() {
        // Outside an update the selection is dropped before the elements, so listeners never see a
        // selection that is missing from the list. During an update it survives clear and a
        // following addAll.
        if (!updating) {
            setSelectedItem(null);

        }

        super.clear();
    }

    @Override
    public void addAll(final Iterable<? extends T> items) {

        // Must be read before super.addAll changes the size.
        boolean wasEmpty = getSize() == 0;

        super.addAllElements(items);

        // if this is not an update and this list model was previously empty and now provides elements but delivers no
        // selection delegate the first item as selection

        if (!updating) {

            if (wasEmpty && getSize() > 0 && this.selectedItem == null) {

                Object firstItem = getElementAt(0);

                if (firstItem != null) {
                    setSelectedItem(firstItem);
                }

            }

        }

    }

    @Override
    public T set(final int index, final T element) {

        boolean itemChanged;

        // indexOf uses equals and finds the first match, so only that position carries the
        // selection. A null selection matches the first null element.
        itemChanged = !updating && indexOf(this.selectedItem) == index;

        if (itemChanged) {
            // Assigned before super.set, so listeners of the element event already see the new
            // selection.
            this.selectedItem = element;
        }

        T old = super.setElement(index, element);

        if (itemChanged) {
            fireContentsChanged(this, -1, -1);
        }

        return old;
    }

    @Override
    public void insert(final int index, final T item) {
        super.insertElement(index, item);

        // if this is not an update and the list model was previously empty but now provides an element and delivers not
        // selection delegate this item as selection

        if (!updating && getSize() == 1 && this.selectedItem == null) {

            if (item != null) {
                setSelectedItem(item);
            }

        }
    }

    @Override
    public boolean remove(final T itemToRemove) {
        int index = indexOf(itemToRemove);

        // Goes through removeAt so that the selection follows the removal.
        return (index == -1 ? false : removeAt(index) != null);
    }

    @Override
    public T removeAt(final int index) {

        // the selection is compared by identity with the removed element

        if (!updating && this.selectedItem == getElementAt(index)) {

            // select the previous element, or the next one if the first element is removed

            if (index == 0) {

                // Moves while the element is still present, so the indices are the original ones.
                // Removing the only element clears the selection.
                setSelectedItem(getSize() == 1 ? null : getElementAt(index + 1));
            }

            else {

                setSelectedItem(getElementAt(index - 1));
            }

        }

        return super.removeElementAt2(index);
    }

    @Override
    public void reload() {
        this.updating = true;
    }

    @Override
    public void reset() {
        this.updating = false;
    }

    // The ItemList methods below forward to the built ArrayListModel's names.

    @Override
    public boolean add(final T element) {
        return addElement2(element);
    }

    @Override
    public void removeAll(final Iterable<? extends T> items) {
        removeAllElements(Lists.newArrayList(items));
    }

    @Override
    public boolean contains3(final T item) {
        return containsElement(item);
    }

    @Override
    public int indexOf(final Object object) {
        return indexOfElement(object);
    }

    @Override
    public List<T> getItems() {
        return asList();
    }

}
