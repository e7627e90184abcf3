package de.lanteno.d;

import com.sun.javafx.collections.ObservableSequentialListWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

import javafx.beans.Observable;
import javafx.collections.ObservableList;
import javafx.util.Callback;

/**
 * This class makes the amendment to {@link FXCollections} in the
 * provisioning of custom {@link ObservableList} instances. The returned
 * lists will behave like a usual jdk {@link List} while notifying 
 * their attached {@link ListChangeListener}s.
 * 
 *
 */
public final class ObservableLists {

	/**
	 * Creates a new empty {@link ObservableList}.
	 * 
	 * @param <E> The type of the elements.
	 * 
	 * @return new {@link ObservableList}/
	 */
	public static <E> ObservableList<E> observableList() {
		// Backed by an ArrayList, which is RandomAccess, so the result is a SyncedObservableList.
		return wrapList(new ArrayList<E>());
	}

	/**
	 * Creates a new empty {@link ObservableList}
	 * with extractor.
	 * 
	 * @param <E> The type of the elements.
	 * @param extractor The extractor to get an {@link Observable} containing
	 * 					the element.
	 * 
	 * @return new {@link ObservableList}/
	 */
	public static <E> ObservableList<E> observableListWithCallback(Callback<E, Observable[]> extractor) {
		// The extractor lets listeners receive update events when an element's observables change.
		return wrapListWithCallback(new ArrayList<E>(), extractor);
	}
	
	public static <E> ObservableList<E> observableListOf(E... elements) {
		ObservableList<E> list = observableList();
		list.addAll(elements);
		
		return list;
	}
	
	public static <E> ObservableList<E> observableListFrom(Collection<? extends E> col) {
		ObservableList<E> list = observableList();
		list.addAll(col);
		
		return list;
	}
	
	public static <E> ObservableList<E> wrapList(List<E> list) {
		// A null list is rejected before wrapping.
		if(list == null) {
			throw new NullPointerException();
		}
		
		// Only RandomAccess lists get the merging setAll of SyncedObservableList; others use the
		// sequential wrapper.
		return (list instanceof RandomAccess ?
                new SyncedObservableList<>(list) :
                new ObservableSequentialListWrapper<>(list));	
	}
	
	public static <E> ObservableList<E> wrapListWithCallback(List<E> list, Callback<E, Observable[]> extractor) {
		// Both the list and the extractor are required.
		if(list == null || extractor == null) {
			throw new NullPointerException();
		}

		return (list instanceof RandomAccess ?
                new SyncedObservableList<>(list, extractor) :
                new ObservableSequentialListWrapper<>(list, extractor));	
	}
	
}
