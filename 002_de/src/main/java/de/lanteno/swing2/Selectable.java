package de.lanteno.swing2;

public interface Selectable<T> {

  /**
   * Returns the current selection of this source.
   */
  Selection<T> selection();
  
}
