/*
 * Callbacks receiving a MediaFilter when an item is added or removed.
 */
package de.lanteno.mediatool.browse;

public interface ItemChangeListener2 {

  void itemAdded(MediaFilter containFilter);

  void itemRemoved(MediaFilter containFilter);
}
