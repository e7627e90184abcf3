package de.lanteno.d;

import com.google.common.base.Preconditions;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.Collection;
import java.util.List;

import javafx.beans.Observable;
import javafx.util.Callback;

/**
 * Wrapper list that provides a very simply method to synchronize the
 * contents of two different lists. When a new list instance has been set 
 * with {@link #setAll(Collection)}, and this a {@link List} instance 
 * a special method syncs both lists in order to send the relevant changes 
 * via "add/remove/update" operations.
 * 
 *
 * @param <E> The type of the elements.
 * 
 * @see ListMerger#syncInto(List, List)
 */
public class SyncedObservableList<E> extends ObservableListWrapper<E> {

	public SyncedObservableList(List<E> list) {
		super(list);
	}
	
	public SyncedObservableList(List<E> list, Callback<E, Observable[]> extractor) {
		super(list, extractor);
	}
	
	/**
	 * All edits made by syncInto form one change, so listeners get a single notification. Returns
	 * whether anything changed.
	 */
	private boolean syncFrom(List<E> other) {
		Preconditions.checkNotNull(other, "targetList must not be null");
		
		beginChange();
		boolean changed = ListMerger.syncInto(this, other);
		endChange();
		
		return changed;
	}
	
	@Override
	public boolean setAll(Collection<? extends E> col) {
		// Only List arguments are merged in place; any other collection replaces the contents
		// through the normal setAll.
		if(col instanceof List) {
			return syncFrom((List<E>) col);
		}
		
		return super.setAll(col);
	}
}
