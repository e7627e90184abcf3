package de.lanteno.swing;

import javax.swing.table.TableModel;

/**
 * Stellt die Synchronierungsfunktionen und des {@link TableModel} zur Verfügung.
 * 
 */
public interface ObservableTableModel<T> extends ObservableCollection<T>, TableModel {

}
