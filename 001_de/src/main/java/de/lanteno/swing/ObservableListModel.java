package de.lanteno.swing;

import javax.swing.ListModel;

/**
 * Stellt die Synchronierungsfunktionen und des {@link ListModel} zur Verfügung.
 * 
 */
public interface ObservableListModel<T> extends ObservableCollection<T>, ListModel<T> {

}
