/*
 * A selection model that can also report its current selection.
 */
package de.lanteno.swing2;

public interface Selectable<T> extends SelectionModel<T> {

  Selection<T> selection();
  
}
