/*
 * A ListModel whose cells can also be checked for editability, read and written by index.
 */
package de.lanteno.swing;

import javax.swing.ListModel;

public interface EditableListModel<T> extends ListModel<T>
{
    boolean isCellEditable(int index);

    Object getValueAt(int index);

    void setValueAt(Object value, int index);
}
