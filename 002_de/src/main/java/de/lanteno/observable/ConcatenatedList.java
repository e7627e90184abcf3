/*
 * Presents the elements of an observable source list followed by those of an extra list as one
 * observable list. Source changes are forwarded at their own indices, since source elements come
 * first. Every change to the wrapped extra list, and every source change, calls refresh, which
 * snapshots the extra elements, recomputes the cached size and reports the extra tail as removed
 * and re-added behind the source.
 */
package de.lanteno.observable;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.TransformationList;

/**
 * List implementation that allows you to 'concatenate' an observable list with
 * arbitrary other lists all seen from the outside as part of the observable list.
 * @param <E> the type of the elements
 */
public final class ConcatenatedList<E> extends TransformationList<E, E> {
	private final ObservableList<? extends E> extra;
	private int size;
	/**
	 * Copy of the extra elements taken at the last refresh, reported as the removed tail on the
	 * next refresh; it is null only before the constructor's first refresh, so that call fires no
	 * change.
	 */
	private List<E> extraCopy;

	public ConcatenatedList(ObservableList<? extends E> source, List<? extends E> extraElements) {
		super(source);
		if (extraElements == null) {
			throw new NullPointerException();
		}
		this.extra = FXCollections.observableList(extraElements);
		this.extra.addListener((ListChangeListener.Change<? extends E> change) -> refresh());
		refresh();
	}

	public ConcatenatedList(ObservableList<E> source) {
		this(source, new ArrayList<E>());
	}

	public List<? extends E> getExtra() {
		return extra;
	}

	private void refresh() {
		List<E> removedExtra = extraCopy;
		extraCopy = new ArrayList<>(extra);

		// Cached total, e.g. 3 source plus 2 extra elements gives 5.
		size = getSource().size() + extra.size();

		if (hasListeners() && removedExtra != null) {
			beginChange();
			nextRemove(getSource().size(), removedExtra);
			nextAdd(getSource().size(), size);
			endChange();
		}
	}

	@Override
	protected void sourceChanged(ListChangeListener.Change<? extends E> c) {
		beginChange();

		while (c.next()) {
			if (c.wasPermutated()) {
				final int[] permutation = new int[c.getTo() - c.getFrom()];

				for (int i = c.getFrom(); i < c.getTo(); i++) {
					permutation[i - c.getFrom()] = c.getPermutation(i);
				}

				nextPermutation(c.getFrom(), c.getTo(), permutation);
			} else {
				if (c.wasUpdated()) {
					for (int i = c.getFrom(); i < c.getTo(); i++) {
						nextUpdate(i);
					}
				} else {
					nextRemove(c.getFrom(), c.getRemoved());
					nextAdd(c.getFrom(), c.getTo());
				}
			}
		}

		// Runs before endChange so the new size is in place and the re-added extra tail joins the
		// same change.
		refresh();
		endChange();
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public E get(int index) {

		if (index >= size) {
			throw new IndexOutOfBoundsException();
		} else if (index >= getSource().size()) {
			return extra.get(index - getSource().size());
		} else {
			return getSource().get(index);
		}
	}

	@Override
	public int getSourceIndex(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException();
		}
		return index;
	}

	@Override
	public int getViewIndex(int index) {
		// Source elements come first, so a source index is also its view index.
		return index;
	}
}
