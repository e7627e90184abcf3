package de.lanteno.observable;

import com.sun.javafx.collections.ObservableSequentialListWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

import javafx.beans.Observable;
import javafx.collections.ObservableList;
import javafx.util.Callback;

/**
 * Static utility methods to create (observable) lists.
 * All methods in this class return lists that are observable.
 */
public final class ObservableLists {

	/**
	 * Returns a new, empty observable list backed by an {@link ArrayList} that uses the given extractor.
	 * @param extractor The extractor to use to create observables for all elements.
	 * @param <E> the type of the elements
	 * @return dynamic list that is observable
	 */
	public static <E> ObservableList<E> emptyListWithExtractor(Callback<E, Observable[]> extractor) {
		return wrapListWithExtractor(new ArrayList<E>(), extractor);
	}

	/**
	 * Returns a new, empty observable list backed by an {@link ArrayList}.
	 * @param <E> the type of the elements
	 * @return dynamic list that is observable
	 */
	public static <E> ObservableList<E> emptyList() {
		// Backed by an ArrayList, so setAll on the result synchronizes in place.
		return wrapList(new ArrayList<E>());
	}

	/**
	 * Returns a new observable list with the given elements.
	 * @param items the items to be added to the returning observable list
	 * @param <E> the type of the elements
	 * @return a list with the given elements added
	 */
	public static <E> ObservableList<E> listOf(E... items) {
		ObservableList<E> list = emptyList();
		list.addAll(items);
		return list;
	}

	/**
	 * Returns a new observable list with the elements copied from the given collection.
	 * @param items the given collection with elements to be added to the returning observable list
	 * @param <E> the type of the elements
	 * @return a list with the given elements added
	 */
	public static <E> ObservableList<E> listCopyOf(Collection<? extends E> items) {
		// Elements are copied, so later changes to items do not reach the returned list.
		ObservableList<E> list = emptyList();
		list.addAll(items);
		return list;
	}

	/**
	 * Wraps a {@link List} into an {@link ObservableList}.
	 * If the given list is a {@link RandomAccess}, {@code setAll} with a list synchronizes the
	 * contents step by step instead of replacing them.
	 * @param list the list to get wrapped
	 * @param <E> the type of the elements
	 * @return wrapped list that is observable
	 */
	public static <E> ObservableList<E> wrapList(List<E> list) {
		// Fails here rather than inside the wrapper.
		if (list == null) {
			throw new NullPointerException();
		}
		// RandomAccess decides because syncList works by index; sequential lists such as
		// LinkedList take linear time per index access, so they keep the plain setAll.
		return list instanceof RandomAccess ?
			new SyncingObservableList<>(list) :
			new ObservableSequentialListWrapper<>(list);
	}

	/**
	 * Wraps a {@link List} into an {@link ObservableList} using the given extractor.
	 * If the given list is a {@link RandomAccess}, {@code setAll} with a list synchronizes the
	 * contents step by step instead of replacing them.
	 * @param list the list to get wrapped
	 * @param extractor the extractor from which to pull the extraction array for each entry
	 * @param <E> the type of the elements
	 * @return wrapped list that is observable
	 */
	public static <E> ObservableList<E> wrapListWithExtractor(List<E> list, Callback<E, Observable[]> extractor) {
		if (list == null || extractor == null) {
			throw new NullPointerException();
		}

		// Same rule as wrapList; the extractor's observables make element changes fire update
		// changes.
		return list instanceof RandomAccess ?
			new SyncingObservableList<>(list, extractor) :
			new ObservableSequentialListWrapper<>(list, extractor);
	}
}
