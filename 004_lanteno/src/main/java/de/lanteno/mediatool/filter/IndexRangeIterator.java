/*
 * Iterates the integers from range.start through range.end inclusive, and yields nothing while the
 * range reports itself invalid.
 */
package de.lanteno.mediatool.filter;

import java.util.Iterator;
import java.util.NoSuchElementException;

class IndexRangeIterator implements Iterator {

	IndexRangeIterator(IndexRange range) {
		this.range = range;
		// index holds the next value to return and is post-incremented by nextIndex; start 2 and
		// end 4 yield 2, 3, 4.
		index = range.start;
	}

	int index;
	final IndexRange range;

	@Override
	public boolean hasNext() {
		return range.isValid() && index <= range.end;
	}

	public Integer nextIndex() {
		if (range.isValid() && index <= range.end) {
			return index++;
		}
		throw new NoSuchElementException();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object next() {
		return nextIndex();
	}
}
