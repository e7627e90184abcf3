package de.lanteno.swing;

import java.util.Arrays;
import java.util.Collection;

/**
 * A simple {@link ObservableComboModel} based on {@link ArrayListModel}.
 */
public class SelectableListModel<T> extends ArrayListModel<T> implements ObservableComboModel<T>
{

	private T selectedItem;

	private boolean updatesSuspended;

	public SelectableListModel()
	{
	}

	/**
	 * Convenience constructor to fill the model with all the elements from another collection.
	 * 
	 * @param elements
	 *            elements to add to the model
	 */
	public SelectableListModel(Iterable<T> elements)
	{
		// Uses addAllElements rather than the superclass constructor so that the first element
		// becomes selected.
		addAllElements(elements);
	}

	/**
	 * Convenience constructor to fill the model with all elements.
	 * 
	 * @param elements
	 *            elements to add to the model
	 */
	public SelectableListModel(T... elements)
	{
		addAllElements(Arrays.asList(elements));
	}

	@Override
	public T getSelectedItem()
	{
		return selectedItem;
	}

	@Override
	public void setSelectedItem(Object anItem)
	{
		// Fires only when the selection changes by equals(). The -1,-1 range marks a selection
		// change rather than a data change.
		if (this.selectedItem != null && !this.selectedItem.equals(anItem) || this.selectedItem == null && anItem != null)
		{
			this.selectedItem = (T) anItem;
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public void clear()
	{
		// The selection is cleared before the items go, so listeners never see a selection missing
		// from the list.
		if (!updatesSuspended)
			setSelectedItem(null);
		super.clear();
	}

	@Override
	public boolean addElement2(T element)
	{
		// If no element has been selected yet and this is the first element in the model,
		// use it as the selected element.
		boolean wasEmpty = getSize() == 0;
		boolean result = super.addElement2(element);

		if (!updatesSuspended)
		{
			if (wasEmpty && getSize() > 0)
			{
				if (selectedItem == null && element != null)
				{
					setSelectedItem(element);
				}
			}
		}

		return result;
	}

	@Override
	public void addAllElements(Iterable<? extends T> elements)
	{
		// If no element has been selected yet and this is the first element in the model,
		// use it as the selected element.
		boolean wasEmpty = getSize() == 0;
		super.addAllElements(elements);

		if (!updatesSuspended)
		{
			if (wasEmpty && getSize() > 0)
			{
				if (selectedItem == null)
				{
					Object element = getElementAt(0);
					if (element != null)
						setSelectedItem(element);
				}
			}
		}
	}

	@Override
	public T setElement(int index, T element)
	{
		// The selection follows the replaced element. It is updated before the superclass fires,
		// so listeners see the new element selected.
		boolean selectedChanged = !updatesSuspended && indexOfElement(selectedItem) == index;
		if (selectedChanged)
			this.selectedItem = element;

		T result = super.setElement(index, element);

		if (selectedChanged)
			fireContentsChanged(this, -1, -1);

		return result;
	}

	@Override
	public void insertElement(int index, T element)
	{
		super.insertElement(index, element);

		if (!updatesSuspended)
		{
			if (getSize() == 1)
			{
				// there were no elements previously
				if (selectedItem == null && element != null)
				{
					setSelectedItem(element);
				}
			}
		}
	}

	@Override
	public boolean removeElement2(T element)
	{
		int index = indexOfElement(element);
		if (index != -1)
		{
			T removed = removeElementAt2(index);
			return removed != null;
		}
		return false;
	}

	@Override
	public T removeElementAt2(int index)
	{
		if (!updatesSuspended)
		{
			// selection handling is only necessary iff the removed element is the
			// current selection
			if (selectedItem == getElementAt(index))
			{
				// removed element is selection
				// 1) removed first element = select new first element
				// 2) otherwise select the previous element
				if (index == 0)
				{
					// select first element if there is one or null otherwise:
					setSelectedItem(getSize() == 1 ? null : getElementAt(index + 1));
				}
				else
				{
					// select the previous element
					setSelectedItem(getElementAt(index - 1));
				}
			}
		}

		return super.removeElementAt2(index);
	}

	@Override
	public boolean removeAllElements(Collection<?> elements)
	{
		int previousSelectedIndex = -1;
		if (!updatesSuspended)
		{
			if (elements.contains(selectedItem))
			{
				// elements contains previously selected element
				previousSelectedIndex = indexOfElement(selectedItem);
			}
		}

		boolean result = super.removeAllElements(elements);

		if (result && !updatesSuspended && previousSelectedIndex >= 0)
		{
			// selected element was removed
			int index = Math.min(previousSelectedIndex, getSize() - 1);
			if (index >= 0)
			{
				setSelectedItem(getElementAt(index));
			}
			else
			{
				setSelectedItem(null);
			}
		}

		return result;
	}

	@Override
	public void addElement(T element)
	{
		addElement2(element);
	}

	@Override
	public void removeElement(Object anObject)
	{
		removeElement2((T) anObject);
	}

	@Override
	public void insertElementAt(T element, int index)
	{
		insertElement(index, element);
	}

	@Override
	public void removeElementAt(int index)
	{
		removeElementAt2(index);
	}

	@Override
	public void refresh()
	{
		// Between refresh() and reset() all selection bookkeeping is skipped.
		updatesSuspended = true;
	}

	@Override
	public void reset()
	{
		updatesSuspended = false;
	}
}
