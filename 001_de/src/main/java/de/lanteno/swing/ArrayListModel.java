package de.lanteno.swing;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple non-threadsafe implementation of {@link ObservableListModel}.
 */
public class ArrayListModel<T> extends AbstractListModel<T> implements ObservableListModel<T>
{

	protected List<T> items = new ArrayList<T>();

	private Logger logger = LoggerFactory.getLogger(getClass().getName());

	public ArrayListModel()
	{
	}

	/**
	 * Convenience constructor to fill the model with all the elements from another collection.
	 * 
	 * @param elements
	 *            elements to add to the model
	 */
	public ArrayListModel(Iterable<T> elements)
	{
		// The constructors fill the list without firing events.
		Iterables.addAll(items, elements);
	}

	/**
	 * Convenience constructor to fill the model with all elements.
	 * 
	 * @param elements
	 *            elements to add to the model
	 */
	public ArrayListModel(T... elements)
	{
		Collections.addAll(items, elements);
	}

	@Override
	public int getSize()
	{
		return items.size();
	}

	@Override
	public int count()
	{
		return items.size();
	}

	@Override
	public boolean addElement2(T element)
	{
		boolean result = items.add(element);
		int lastIndex = items.size() - 1;
		logger.debug("adding {} to index {}", element, lastIndex);
		// Events fire only after the list has changed, so listeners can read the new element.
		fireIntervalAdded(this, lastIndex, lastIndex);
		return result;
	}

	@Override
	public void addAllElements(Iterable<? extends T> elements)
	{
		// The iterable is traversed twice, once to count and once to add, so it must yield the
		// same elements both times. Empty input fires nothing.
		int newCount = Iterables.size(elements);
		if (newCount == 0)
			return;
		// index of first new element
		int startIndex = items.size();
		Iterables.addAll(items, elements);
		// index of the last element added
		int endIndex = startIndex + newCount - 1;
		if (logger.isDebugEnabled())
			logger.debug("adding " + newCount + " to index " + startIndex + ", start index=" + startIndex + ", end index=" + endIndex);
		fireIntervalAdded(this, startIndex, endIndex);
	}

	@Override
	public void setAllElements(Iterable<? extends T> elements)
	{
		// Listeners get a removal event, then an insertion event.
		clear();
		addAllElements(elements);
	}

	@Override
	public T setElement(int index, T element)
	{
		T previous = items.set(index, element);
		fireContentsChanged(this, index, index);
		return previous;
	}

	@Override
	public void insertElement(int index, T element)
	{
		items.add(index, element);
		fireIntervalAdded(this, index, index);
	}

	@Override
	public T getElement(int index)
	{
		return items.get(index);
	}

	@Override
	public boolean removeElement2(T element)
	{
		int index = items.indexOf(element);
		if (index != -1)
		{
			items.remove(index);
			fireIntervalRemoved(this, index, index);
			return true;
		}
		return false;
	}

	@Override
	public T removeElementAt2(int index)
	{
		T element = items.remove(index);
		fireIntervalRemoved(this, index, index);
		return element;
	}

	@Override
	public boolean removeAllElements(Collection<?> elements)
	{
		boolean result = false;
		// One removal event fires per removed index, from the highest index down.
		for (int i = items.size() - 1; i >= 0; i--)
		{
			if (elements.contains(items.get(i)))
			{
				items.remove(i);
				fireIntervalRemoved(this, i, i);
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean containsElement(T element)
	{
		return items.contains(element);
	}

	@Override
	public int indexOfElement(Object object)
	{
		return items.indexOf(object);
	}

	@Override
	public void clear()
	{
		// An empty list fires no event, since the interval 0 to -1 would not be valid.
		if (items.isEmpty())
			return;
		int size = items.size();
		items.clear();
		logger.debug("cleared 0 to index {}", size - 1);
		fireIntervalRemoved(this, 0, size - 1);
	}

	@Override
	public T getElementAt(int index)
	{
		return items.get(index);
	}

	/**
	 * Returns those items from this model that live at any of the indices listed in <tt>indices</tt>. Returns an empty list if the indices array is
	 * null or empty.
	 * 
	 */
	public List<T> getItemsAt(int... indices)
	{
		List<T> result = new ArrayList<>(indices != null ? indices.length : 0);
		if (indices != null)
		{
			for (int index : indices)
			{
				// An index out of range throws IndexOutOfBoundsException from the list.
				result.add(getElementAt(index));
			}
		}
		return result;
	}

	@Override
	public Iterator<T> iterator()
	{
		return asList().iterator();
	}

	/**
	 * Returns an unmodifiableView of this {@link ArrayListModel}.
	 * 
	 */
	@Override
	public List<T> asList()
	{
		// This is a read-only view. It reflects later changes to the model, and its iterator's
		// remove throws.
		return Collections.unmodifiableList(items);
	}

}
