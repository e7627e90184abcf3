package de.lanteno.swing;

import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A general implementation for {@link TableItemModel}s.
 * <p>
 * The default implementation supports a variable number of columns which can be
 * set by the constructor.
 *
 * @param <T>
 *            the object type of the contained elements
 */
public class ArrayTableModel<T>
    extends AbstractTableModel
    implements TableItemModel<T>
{

    /**
     * Logs under ArrayTableModel even in subclasses.
     */
    private Logger logger = LoggerFactory.getLogger(ArrayTableModel.class);

    /**
     * The contained rows.
     */
    private List<T> rows = new LinkedList<>();

    /** The names of the used table columns. */
    private final String[] columnNames;

    /** The classes of the used table columns. */
    private final Class<?>[] columnClasses;

    /**
     * Constructor.
     */
    public ArrayTableModel() {
        // Without names the model has zero columns.
        this(null, null, null);
    }

    /**
     * Constructs an empty {@link ArrayTableModel} with the given column names.
     */
    public ArrayTableModel( final String ... names) {
        this(null,names, null);
    }
    
    /**
     * Constructs an {@link ArrayTableModel} with the given elements.
     *
     * @param items
     *            a list of items, whose elements will be used to initialize
     *            the list model.
     */
    public ArrayTableModel(final Iterable<T> items) {
        this(items, null, null);
    }

    /**
     * Constructs an {@link ArrayTableModel} with the given elements.
     *
     * @param items
     *            a list of items, whose elements will be used to initialize
     *            the list model.
     */
    public ArrayTableModel(final Iterable<T> items, final String ... names) {
        this(items, names , null);
    }
    /**
     * Constructs an empty {@link ArrayTableModel} with the given columns.
     *
     * @param columnNames
     *            the names of the columns.
     * @param columnClasses
     *            the classes of the columns.
     */
    public ArrayTableModel(final String[] columnNames, Class<?> [] columnClasses) {
        // Missing names become an empty array. Missing classes stay null, and getColumnClass then
        // falls back.
        this.columnNames = (columnNames != null ? columnNames : new String[0]);
        this.columnClasses = columnClasses;
    }
    
    /**
     * Constructs an {@link ArrayTableModel} with the given elements.
     *
     * @param items
     *            a list of items, whose elements will be used to initialize
     *            the list model.
     * @param columnNames
     *            the names of the columns.
     * @param columnClasses
     *            the classes of the columns.
     */
    public ArrayTableModel(final Iterable<T> items, final String[] columnNames, Class<?> [] columnClasses) {
        this.columnNames = (columnNames != null ? columnNames : new String[0]);
        this.columnClasses = columnClasses;
        
        // A null iterable gives an empty model. Constructors fire no events.
        if (items != null) {
            Iterables.addAll(this.rows, items);
        }

    }

    @Override
    public int getColumnCount() {
        return this.columnNames.length;
    }

    @Override
    public String getColumnName(final int columnIndex) {
        // Throws for indices beyond the names array.
        return this.columnNames[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // A classes array shorter than the names array covers only the first columns. The rest get
        // the AbstractTableModel default, Object.class.
        if(columnClasses != null && columnClasses.length > columnIndex) {
            return this.columnClasses[columnIndex];
        }
        else {
            return super.getColumnClass(columnIndex);
        }
    }
    
    @Override
    public boolean add(final T element) {
        boolean result = this.rows.add(element);

        int itemIndex = this.rows.size() - 1;

        // Logs the model itself, not the added row.
        this.logger.debug("Adding row {}", this);

        fireTableRowsInserted(itemIndex, itemIndex);

        return result;
    }

    public void addAll(T ... elements) {
        
        // A null array throws before any row is added.
        for(T t: elements) {
            this.rows.add(t);
        }
        
        // Derived after adding: with 5 rows and 3 new ones, first is 5 and last is 7, all reported
        // in a single event.
        int first = this.rows.size() - elements.length;
        int last = this.rows.size() - 1;

        this.logger.debug("Adding rows {} - {}", first, last);

        if (elements.length > 0) {
            fireTableRowsInserted(first, last);
        }
        
    }

    public void appendAll(final Iterable<? extends T> elements) {
        // Same as the Iterable overload of addAll.
        addAll(elements);
    }
    
    @Override
    public void addAll(final Iterable<? extends T> elements) {

        // Counting while adding traverses the iterable only once.
        int addCount = 0;
        
        for(T t: elements) {
            this.rows.add(t);
            addCount ++;
        }
        
        int first = this.rows.size() - addCount;
        int last = this.rows.size() - 1;

        this.logger.debug("Adding rows {} - {}", first, last);

        if (addCount > 0) {
            fireTableRowsInserted(first, last);
        }
    }

    @Override
    public void removeAll(final Iterable<? extends T> elements) {
        // Replaces all rows: a full data change, then one insertion event.
        clear();
        addAll(elements);
    }

    @Override
    public T set(final int index, final T element) {
        // Index operations on the LinkedList walk the list, so their cost grows with the index.
        T old = this.rows.set(index, element);

        fireTableRowsUpdated(index, index);

        return old;
    }

    @Override
    public void insert(final int index, final T element) {
        this.rows.add(index, element);

        fireTableRowsInserted(index, index);
    }

    @Override
    public boolean remove(final T elementToRemove) {
        int index = this.rows.indexOf(elementToRemove);

        if (index != -1) {
            this.rows.remove(index);

            fireTableRowsDeleted(index, index);

            return true;
        }

        return false;
    }

    @Override
    public T removeAt(final int index) {
        T result = this.rows.remove(index);

        fireTableRowsDeleted(index, index);

        return result;
    }

    @Override
    public boolean contains(final T element) {
        return this.rows.contains(element);
    }

    @Override
    public int indexOf(final Object element) {
        return this.rows.indexOf(element);
    }

    @Override
    public void clear() {
        this.logger.debug("Clearing");

        this.rows.clear();

        // Fires a full data change even when there were no rows.
        fireTableDataChanged();
    }

    public T getRow(final int rowIndex) {
        return this.rows.get(rowIndex);
    }

    @Override
    public int getRowCount() {
        return this.rows.size();
    }

    @Override
    public final Object getValueAt(final int rowIndex, final int columnIndex) {
        // Final: subclasses shape cell values through cellValue instead.
        T value = this.rows.get(rowIndex);

        if (this.logger.isTraceEnabled()) {
            // The value is concatenated into the message, so the check avoids building it when
            // tracing is off.
            this.logger.trace("Returning value for [{},{}] as " + value, rowIndex, columnIndex);
        }

        return cellValue(value, rowIndex, columnIndex);
    }

    /**
     * The default implementation delivers just the row item.
     * 
     * @param item
     *            the row item
     * @param rowIndex
     *            the row index
     * @param columnIndex
     *            the column index
     * @return the value for the given cell
     */
    protected Object cellValue(final T item, final int rowIndex, final int columnIndex) {
        // Every column therefore shows the same row object unless a subclass overrides this.
        return item;
    }

    @Override
    public Iterator<T> iterator() {
        return getItems().iterator();
    }

    @Override
    public List<T> getItems() {
        return Collections.unmodifiableList(this.rows);
    }

}
