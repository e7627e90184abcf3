/*
 * Joins the read-only list model with the editable list model contract, adding no members.
 */
package de.lanteno.swing;

public interface ExtendedListModel<T> extends ReadOnlyListModel<T>, EditableListModel<T> {

}
