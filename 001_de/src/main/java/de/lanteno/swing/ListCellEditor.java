/*
 * A cell editor for lists that supplies the component editing one list entry.
 */
package de.lanteno.swing;

import java.awt.Component;

import javax.swing.CellEditor;
import javax.swing.JList;

public interface ListCellEditor extends CellEditor{
	
	Component getEditorComponent(JList list,
			Object value, 
			boolean isSelected, 
			int index);
}
