/*
 * Callback that receives the Selectable source and its new selection when a change is reported.
 */
package de.lanteno.swing2;

public interface SelectionListener<T> {

  void onSelectionChanged(Selectable<T> source, Selection<T> selection);
  
}
