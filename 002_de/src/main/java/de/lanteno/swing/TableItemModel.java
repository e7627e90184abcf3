/*
 * Joins ItemList with Swing's TableModel, so one type offers item access and the table model
 * contract.
 */
package de.lanteno.swing;

import javax.swing.table.TableModel;

public interface TableItemModel<T> extends ItemList<T>, TableModel {

}
