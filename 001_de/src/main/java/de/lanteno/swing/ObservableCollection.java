package de.lanteno.swing;

import java.util.Collection;
import java.util.List;

/**
 * Enthält zusätzlich zu {@link Iterable} noch ein Synchronisierungs-Interface.
 * 
 */
public interface ObservableCollection<T> extends Iterable<T> {

	boolean addElement2(T element);

	void addAllElements(Iterable<? extends T> items);
	void setAllElements(Iterable<? extends T> items);

	T setElement(int index, T element);

	/**
	 * The index comes first, as in List.add(int, E).
	 */
	void insertElement(int i, T item);

	T getElement(int i);

	boolean removeElement2(T value);

	T removeElementAt2(int i);

	boolean removeAllElements(Collection<?> list);

	boolean containsElement(T value);

	/**
	 * Takes Object rather than T, unlike containsElement, so callers can look up values of any
	 * type.
	 */
	public int indexOfElement(Object value);

	int count();
	
	void clear();
	
	/**
	 * Access as list.
	 * 
	 * @return the elements as a list
	 */
	List<T> asList();
}
