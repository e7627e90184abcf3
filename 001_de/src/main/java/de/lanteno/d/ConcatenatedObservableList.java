/*
 * Each index below the source's size reads from the source, and every index above reads from the
 * appended list at that index minus the source size. Source changes are forwarded at unchanged
 * indices. Any change, in either list, re-announces the whole appended section as a removal
 * followed by an addition. The size is cached and refreshed on each change.
 */
package de.lanteno.d;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.TransformationList;

/**
 * View of a source list followed by the elements of an appended list.
 */
public final class ConcatenatedObservableList<E> extends TransformationList<E, E> {

	/**
	 * Cached total size, refreshed only by recalculate.
	 */
	private int size;
	
	private final ObservableList<? extends E> appended;

	/**
	 * Snapshot of the appended elements, reported as removed on the next change; it is null before
	 * the first recalculate, so the constructor fires nothing.
	 */
	private List<E> appendedCopy;

	
	public ConcatenatedObservableList(ObservableList<E> list) {
		this(list, new ArrayList<>());
	}
	
	public ConcatenatedObservableList(ObservableList<? extends E> source, List<? extends E> appended) {
		super(source);
		
		if(appended == null) {
			throw new NullPointerException();
		}
		
		// Only changes made through this wrapper, as returned by getAppended, reach the listener.
		this.appended = FXCollections.observableList(appended);
		this.appended.addListener((ListChangeListener<E>) change->{
			recalculate();
		});
		
		recalculate();
	}
	
	public List<? extends E> getAppended() {
		return this.appended;
	}
	
	/**
	 * For example, with source size 3 and appended [x,y] changed to [x,y,z], this removes [x,y] at
	 * index 3, then adds indices 3 to 6.
	 */
	private void recalculate() {
		List<E> removed = this.appendedCopy;

		this.appendedCopy = new ArrayList<>(this.appended);

		size = getSource().size() + appended.size();
		
		if(hasListeners() && removed != null) {
			beginChange();
			nextRemove(getSource().size(), removed);
			nextAdd(getSource().size(), size);
			endChange();
		}
	}

	@Override
	protected void sourceChanged(ListChangeListener.Change<? extends E> change) {
		beginChange();
		while(change.next()) {
			if (change.wasPermutated()) {		
				int[] perm = new int[change.getTo() - change.getFrom()];
				for (int i = change.getFrom(); i < change.getTo(); i++) {
					perm[i - change.getFrom()] = change.getPermutation(i);
				}
				nextPermutation(change.getFrom(), change.getTo(), perm);
			} else if (change.wasUpdated()) {
				for (int i = change.getFrom(); i < change.getTo(); i++) {
					nextUpdate(i);
				}		
			} else {
				nextRemove(change.getFrom(), change.getRemoved());
				nextAdd(change.getFrom(), change.getTo());
			}
		}

		// Runs inside the open change, so the re-announced appended section becomes part of the
		// same event.
		recalculate();

		endChange();
	}

	@Override
	public int size() {
		return size;
	}
	
	@Override
	public E get(int idx) {
		if(idx >= this.size) {
			throw new IndexOutOfBoundsException();
		}
		
		if(idx >= getSource().size()) {
			return appended.get(idx - getSource().size());
		} else {
			return getSource().get(idx);
		}
	}

	@Override
	public int getSourceIndex(int idx) {
		if(idx >= this.size) {
			throw new IndexOutOfBoundsException();
		}
		
		//May be outside the source list size
		return idx;
	}

	@Override
	public int getViewIndex(int idx) {
		return idx;
	}

}
