/*
 * Observable list wrapper whose setAll, when given a List, edits the backing contents in place
 * through ListSync.syncList inside one beginChange/endChange pair, so listeners receive the
 * individual removes, inserts and moves as a single change instead of a full replacement; other
 * collections use the inherited setAll.
 */
package de.lanteno.observable;

import com.google.common.base.Preconditions;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.Collection;
import java.util.List;

import javafx.beans.Observable;
import javafx.util.Callback;

public class SyncingObservableList<E> extends ObservableListWrapper<E> {

	public SyncingObservableList(List<E> list) {
		super(list);
	}

	public SyncingObservableList(List<E> list, Callback<E, Observable[]> extractor) {
		super(list, extractor);
	}

	private boolean syncFrom(List<E> targetList) {
		Preconditions.checkNotNull(targetList, "targetList must not be null");

		boolean changed;

		beginChange();

		changed = ListSync.syncList(this, targetList);

		endChange();

		return changed;
	}

	@Override
	public boolean setAll(Collection<? extends E> col) {
		if (col instanceof List) {
			return syncFrom((List<E>) col);
		}

		return super.setAll(col);
	}
}
