package de.lanteno.swing;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Edits go to the consumer together with the current item and the new value. The list itself is
 * not changed. The filter decides which items are editable, and the default accepts all of them.
 */
public class ConsumerListModel<T> extends ArrayListModel<T> implements ExtendedListModel<T>
{
    private final BiConsumer<T, Object> consumer;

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
        // Fires for the edited index even if the consumer ignored the value, so views repaint that
        // row.
        fireContentsChanged(this, index, index);
    }
}
