/*
 * Keeps a list whose items are edited in place rather than replaced. setValueAt hands the item at
 * the index and the new value to a BiConsumer, which applies the change, and then tells listeners
 * that this one index changed. A Predicate decides per item whether its cell may be edited. The
 * ExtendedListModel list operations map onto the ArrayListModel methods that store items and fire
 * events.
 */
package de.lanteno.swing;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class ConsumerListModel<T> extends ArrayListModel<T> implements ExtendedListModel<T>
{
    /**
     * Receives the current item and the entered value. The list slot is never replaced, so any
     * visible change has to come from what the consumer does to the item.
     */
    private final BiConsumer<T, Object> consumer;

    /**
     * Tested against the item held at an index. Constructors without a filter pass one that
     * accepts every item, so every cell is editable.
     */
    private final Predicate<T> filter;

    public ConsumerListModel(BiConsumer<T, Object> consumer)
    {
        this(consumer, item -> true);
    }

    public ConsumerListModel(BiConsumer<T, Object> consumer, Iterable<T> items)
    {
        this(consumer, item -> true, items);
    }

    public ConsumerListModel(BiConsumer<T, Object> consumer, T... items)
    {
        this(consumer, item -> true, items);
    }

    public ConsumerListModel(BiConsumer<T, Object> consumer, Predicate<T> filter)
    {
        super();
        this.consumer = consumer;
        this.filter = filter;
    }

    public ConsumerListModel(BiConsumer<T, Object> consumer, Predicate<T> filter, Iterable<T> items)
    {
        super(items);
        this.consumer = consumer;
        this.filter = filter;
    }

    public ConsumerListModel(BiConsumer<T, Object> consumer, Predicate<T> filter, T... items)
    {
        super(items);
        this.consumer = consumer;
        this.filter = filter;
    }

    @Override
    public boolean isCellEditable(int index)
    {
        return filter.test((T) getValueAt(index));
    }

    @Override
    public Object getValueAt(int index)
    {
        return getElementAt(index);
    }

    @Override
    public void setValueAt(Object aValue, int index)
    {
        final T currentItem = getElementAt(index);
        consumer.accept(currentItem, aValue);
        // The event covers index to index only; for example, editing index 4 reports a change at 4
        // alone, since neither the list size nor the item's position changed.
        fireContentsChanged(this, index, index);
    }

    // The ItemList methods below forward to the built ArrayListModel's names.

    @Override
    public boolean add(T element)
    {
        return addElement2(element);
    }

    @Override
    public void addAll(Iterable<? extends T> items)
    {
        addAllElements(items);
    }

    @Override
    public void removeAll(Iterable<? extends T> items)
    {
        // Copies the iterable into a new list first, so removeAllElements gets a List whatever
        // kind of Iterable was passed in.
        removeAllElements(Lists.newArrayList(items));
    }

    @Override
    public T set(int index, T element)
    {
        return setElement(index, element);
    }

    @Override
    public void insert(int index, T item)
    {
        insertElement(index, item);
    }

    @Override
    public boolean remove(T item)
    {
        return removeElement2(item);
    }

    @Override
    public T removeAt(int index)
    {
        return removeElementAt2(index);
    }

    @Override
    public boolean contains3(T item)
    {
        return containsElement(item);
    }

    @Override
    public int indexOf(Object object)
    {
        return indexOfElement(object);
    }

    @Override
    public List<T> getItems()
    {
        return asList();
    }
}
