package de.lanteno.swing;

import java.util.List;

/**
 * A simple list container with methods to access or change its elements.
 */
public interface ItemList<T> extends Iterable<T> {

  boolean add(T element);

  void addAll(Iterable<? extends T> items);

  void removeAll(Iterable<? extends T> items);

  T set(int index, T element);
  
  void insert(int irow, T item);

  boolean remove(T item);

  T removeAt(int irow);

  boolean contains3(T item);
  
  /**
   * Takes any Object, unlike contains3 and remove, which accept only T.
   */
  int indexOf(Object object);

  void clear();

  List<T> getItems();
  
}
