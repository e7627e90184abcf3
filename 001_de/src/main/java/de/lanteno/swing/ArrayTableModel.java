/*
 * Table model that stores its rows as a linked list of elements and fires the matching
 * AbstractTableModel row event after each mutation, so a listening JTable stays in step with the
 * list. Column names and classes are fixed at construction. Each cell is read by looking up the
 * row element in getValueAt and passing it to the overridable getCellValue. Readers get rows
 * through asList or iterator, both backed by an unmodifiable view of the same list.
 */
package de.lanteno.swing;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayTableModel<T> extends AbstractTableModel implements ObservableTableModel<T>
{
	private Logger log = LoggerFactory.getLogger(ArrayTableModel.class);

	/**
	 * Being a LinkedList, every index-based get, set, add or remove walks the list, so those calls
	 * take time linear in the row count.
	 */
	private List<T> rows = new LinkedList<T>();
	/**
	 * Never null after construction; a null argument becomes an empty array, which means zero
	 * columns.
	 */
	private final String[] columnNames;
	/**
	 * May be null or shorter than columnNames; getColumnClass falls back to the superclass for
	 * missing entries.
	 */
	private final Class<?>[] columnClasses;

	public ArrayTableModel()
	{
		// The casts select the three-argument constructor, giving a model with no rows and no
		// columns.
		this(null, (String[]) null, (Class<?>[]) null);
	}

	public ArrayTableModel(String... columnNames)
	{
		this(null, columnNames, null);
	}

	public ArrayTableModel(Iterable<T> model)
	{
		this(model, null, null);
	}

	public ArrayTableModel(Iterable<T> model, String... columnNames)
	{
		this(model, columnNames, null);
	}

	public ArrayTableModel(String[] columnNames, Class<?>[] columnClasses)
	{
		this.columnNames = columnNames != null ? columnNames : new String[] {};
		this.columnClasses = columnClasses;
	}

	public ArrayTableModel(Iterable<T> model, String[] columnNames, Class<?>[] columnClasses)
	{
		this.columnNames = columnNames != null ? columnNames : new String[] {};
		this.columnClasses = columnClasses;

		if (model != null)
		{
			// Rows are copied in iteration order without firing events; no listener can have been
			// registered yet.
			Iterables.addAll(rows, model);
		}
	}

	@Override
	public int getColumnCount()
	{
		// The column count comes from the names alone, so extra entries in columnClasses are never
		// consulted.
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		// Example: with two classes given, column 3 falls through to the superclass, which answers
		// Object.class.
		if (columnClasses != null && columnClasses.length > column)
			return columnClasses[column];
		return super.getColumnClass(column);
	}

	@Override
	public boolean addElement2(T element)
	{
		boolean result = rows.add(element);
		// The appended element is always at the last index.
		int newRow = rows.size() - 1;
		log.debug("Adding row {}", this);
		fireTableRowsInserted(newRow, newRow);
		return result;
	}

	public void addRows(T... newRows)
	{
		for (T row : newRows)
		{
			rows.add(row);
		}
		// Example: 5 existing rows plus 3 new ones give size 8, so the event covers rows 5 to 7;
		// with no new rows nothing is fired.
		int firstRow = rows.size() - newRows.length;
		int lastRow = rows.size() - 1;
		log.debug("Adding rows {} - {}", firstRow, lastRow);
		if (newRows.length > 0)
		{
			fireTableRowsInserted(firstRow, lastRow);
		}
	}

	public void appendRows(Iterable<? extends T> model)
	{
		addAllElements(model);
	}

	@Override
	public void addAllElements(Iterable<? extends T> model)
	{
		int count = 0;
		// Counting while adding lets a single-pass Iterable work. Example: 4 rows plus 2 elements
		// fire rows 4 to 5.
		for (T row : model)
		{
			rows.add(row);
			count++;
		}
		if (count > 0)
		{
			int firstRow = rows.size() - count;
			int lastRow = rows.size() - 1;
			log.debug("Adding rows {} - {}", firstRow, lastRow);
			fireTableRowsInserted(firstRow, lastRow);
		}
	}

	@Override
	public void setAllElements(Iterable<? extends T> model)
	{
		// clear fires a full data-changed event, then addAllElements fires one insertion covering
		// all new rows.
		clear();
		addAllElements(model);
	}

	@Override
	public T setElement(int index, T element)
	{
		T previous = rows.set(index, element);
		fireTableRowsUpdated(index, index);
		return previous;
	}

	@Override
	public void insertElement(int index, T element)
	{
		rows.add(index, element);
		fireTableRowsInserted(index, index);
	}

	@Override
	public T getElement(int index)
	{
		return rows.get(index);
	}

	@Override
	public boolean removeElement2(T element)
	{
		// Only the first equal row is removed.
		int indexOf = rows.indexOf(element);
		if (indexOf != -1)
		{
			rows.remove(indexOf);
			fireTableRowsDeleted(indexOf, indexOf);
			return true;
		}
		return false;
	}

	@Override
	public T removeElementAt2(int index)
	{
		T result = rows.remove(index);
		fireTableRowsDeleted(index, index);
		return result;
	}

	@Override
	public boolean removeAllElements(Collection<?> elements)
	{
		boolean result = false;
		// Rows are removed from the end, with one deletion event per removed row.
		for (int i = rows.size() - 1; i >= 0; i--)
		{
			// Going from the end keeps the indices of rows not yet visited valid. Example:
			// removing a and c from [a, b, c] fires deletions for row 2, then row 0.
			if (elements.contains(rows.get(i)))
			{
				rows.remove(i);
				fireTableRowsDeleted(i, i);
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean containsElement(T element)
	{
		return rows.contains(element);
	}

	@Override
	public int indexOfElement(Object object)
	{
		return rows.indexOf(object);
	}

	@Override
	public void clear()
	{
		log.debug("Clearing");
		rows.clear();
		// A full data-changed event is fired even when the list was already empty.
		fireTableDataChanged();
	}

	@Override
	public int getRowCount()
	{
		return rows.size();
	}

	public T getRowAt(int row)
	{
		return rows.get(row);
	}

	@Override
	public int count()
	{
		return rows.size();
	}

	/**
	 * Returns the value computed by {@link #getCellValue(Object, int, int)} for the element in the given row.
	 */
	@Override
	public final Object getValueAt(int row, int col)
	{
		// An out-of-range row throws before getCellValue is reached; the method is final, so
		// subclasses shape cells only through getCellValue.
		T element = rows.get(row);
		if (log.isTraceEnabled())
			log.trace("Returning value for [{},{}] as " + element, row, col);
		return getCellValue(element, row, col);
	}

	/**
	 * Returns the value shown in the given cell; by default the row's element itself.
	 */
	protected Object getCellValue(T item, int row, int col)
	{
		// The default returns the same object for every column.
		return item;
	}

	@Override
	public Iterator<T> iterator()
	{
		return asList().iterator();
	}

	/**
	 * Returns an unmodifiableView of this {@link ArrayTableModel}. Attention: While the model itself is mutable, it should not be modified since all
	 * mutations must go through this model to fire respective events.
	 * 
	 * @return an unmodifiableView of this {@link ArrayTableModel}
	 */
	@Override
	public List<T> asList()
	{
		// The view reflects later changes made through this model.
		return Collections.unmodifiableList(rows);
	}

}
