package de.lanteno.swing2;

/**
 * Interface used to represent a selection of elements.
 *
 */
public interface Selection<T>
                    extends Sequence<T> {

  /**
   * The implementations here return null when the selection is empty.
   */
  T first();

  T last();

  int size();
  
  boolean isEmpty();
  
}
