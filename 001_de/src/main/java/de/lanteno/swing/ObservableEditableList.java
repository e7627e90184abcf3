package de.lanteno.swing;

/**
 * Stellt die Synchronierungsfunktionen und des {@link ListModel} zur Verfügung.
 * 
 */
public interface ObservableEditableList<T> extends ObservableListModel<T>, EditableListModel<T> {

}
