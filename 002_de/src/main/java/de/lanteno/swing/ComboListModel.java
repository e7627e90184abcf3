/*
 * Combines the item list, list model and combo box model contracts, adding reload and reset.
 */
package de.lanteno.swing;

import javax.swing.ComboBoxModel;

public interface ComboListModel<T> extends ReadOnlyListModel<T>, Iterable<T>, ComboBoxModel<T> {
  void reload();

  void reset();
  
}
