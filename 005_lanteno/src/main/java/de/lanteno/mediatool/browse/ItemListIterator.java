/*
 * Walks an ItemList by index in both directions, reading each element through the list's getItem.
 * The cursor sits between elements: next returns the item at index and then advances, while
 * previous steps back and then returns. As a result, nextIndex and previousIndex are always one
 * apart. hasNext re-reads the list size on each call, and every modifying operation throws.
 */
package de.lanteno.mediatool.browse;

import java.util.ListIterator;
import java.util.NoSuchElementException;

class ItemListIterator implements ListIterator<BrowseItem> {
	int index;
	final int startIndex;
	final ItemList list;

	ItemListIterator(ItemList list, int index) {
		this.startIndex = index;
		this.list = list;
		this.index = this.startIndex;
	}

	@Override
	public boolean hasNext() {
		return this.list.size() > this.index;
	}

	public BrowseItem nextItem() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		} else {
			// Post-increment returns the current item and moves past it. Starting at 0 on a
			// three-row list, successive calls return rows 0, 1 and 2, and the fourth call throws
			// NoSuchElementException.
			return this.list.getItem(this.index++);
		}
	}

	@Override
	public boolean hasPrevious() {
		return this.index > 0;
	}

	public BrowseItem previousItem() {
		if (!hasPrevious()) {
			throw new NoSuchElementException();
		} else {
			// Pre-decrement means that next followed by previous returns the same item.
			return this.list.getItem(--this.index);
		}
	}

	@Override
	public int nextIndex() {
		return this.index;
	}

	@Override
	public int previousIndex() {
		return this.index - 1;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	public void setItem(BrowseItem item) {
		throw new UnsupportedOperationException();
	}

	public void addItem(BrowseItem item) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(BrowseItem item) {
		addItem(item);
	}

	@Override
	public void set(BrowseItem item) {
		setItem(item);
	}

	@Override
	public BrowseItem previous() {
		return previousItem();
	}

	@Override
	public BrowseItem next() {
		return nextItem();
	}
}
