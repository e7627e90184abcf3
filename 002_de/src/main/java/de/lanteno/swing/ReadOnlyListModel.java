/*
 * Joins ItemList with Swing's ListModel, so one type offers item access and list listener
 * registration.
 */
package de.lanteno.swing;

import javax.swing.ListModel;

public interface ReadOnlyListModel<T> extends ItemList<T>, ListModel<T> {

}
