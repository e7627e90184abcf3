/*
 * Presents a BrowsePanel's rows as a read-only java.util.List of browse items, without copying
 * them. Size, element access and index lookup ask the panel on every call, so the view always
 * reflects the panel's current rows. Iteration goes through ItemListIterator, which reads back
 * through getItem. The standard List mutators forward to the named item methods, and those, like
 * the other modifying methods, throw UnsupportedOperationException.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ItemList implements List<BrowseItem> {
	private final BrowsePanel items;

	public ItemList(BrowsePanel items) {
		this.items = items;
	}

	@Override
	public int size() {
		return this.items.getRowCount();
	}

	@Override
	public boolean isEmpty() {
		// Uses <= 0 rather than == 0, so any non-positive row count counts as empty.
		return size() <= 0;
	}

	@Override
	public boolean contains(Object o) {
		// An item counts as contained only when indexOfItem gives a non-negative index.
		return indexOf(o) >= 0;
	}

	@Override
	public Iterator<BrowseItem> iterator() {
		return listIterator();
	}

	@Override
	public Object[] toArray() {
		// Copies through the iterator into an immutable list first, then into a BrowseItem array
		// sized to the current row count.
		return ImmutableList.copyOf(iterator()).toArray(new BrowseItem[size()]);
	}

	@Override
	public Object[] toArray(Object[] objects) {
		// Follows the toArray(T[]) contract: it fills the given array if it is large enough,
		// otherwise it returns a new array of the same runtime type.
		return ImmutableList.copyOf(iterator()).toArray(objects);
	}

	public boolean addItem(BrowseItem item) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsAll(Collection<?> objects) {
		// Each element costs one indexOfItem call. An empty collection gives true.
		return objects.stream().allMatch(this::contains);
	}

	@Override
	public boolean addAll(Collection<? extends BrowseItem> itemses) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(int i, Collection<? extends BrowseItem> itemses) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> objects) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> objects) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	public BrowseItem getItem(int index) {
		// Out-of-range indexes, including negative ones, return null instead of throwing.
		if (index >= 0 && index < size()) {
			return this.items.getItemAt(index);
		} else {
			return null;
		}
	}

	public BrowseItem setItem(int index, BrowseItem browseItem) {
		throw new UnsupportedOperationException();
	}

	public void insertItem(int index, BrowseItem browseItem) {
		throw new UnsupportedOperationException();
	}

	public BrowseItem removeItem(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int indexOf(Object o) {
		// The cast throws ClassCastException for a non-null argument that is not a BrowseItem, and
		// contains and containsAll pass this on.
		return this.items.indexOfItem((BrowseItem) o);
	}

	@Override
	public int lastIndexOf(Object o) {
		// Same lookup as indexOf
		return this.items.indexOfItem((BrowseItem) o);
	}

	@Override
	public ListIterator<BrowseItem> listIterator() {
		return listIterator(0);
	}

	@Override
	public ListIterator<BrowseItem> listIterator(int i) {
		// The iterator starts with its cursor at index i. An index at or past size simply reports
		// no next element.
		return new ItemListIterator(this, i);
	}

	@Override
	public List<BrowseItem> subList(int i, int i1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BrowseItem remove(int i) {
		// remove, add and set here all forward to the item methods above, which throw.
		return removeItem(i);
	}

	@Override
	public void add(int i, BrowseItem t) {
		insertItem(i, t);
	}

	@Override
	public BrowseItem set(int i, BrowseItem t) {
		return setItem(i, t);
	}

	@Override
	public BrowseItem get(int index) {
		// Shares getItem's behaviour of returning null for an out-of-range index.
		return getItem(index);
	}

	@Override
	public boolean add(BrowseItem e) {
		return addItem(e);
	}
}
