/*
 * Escape-key action for EditableList: it cancels the current cell edit, and it reports itself
 * enabled only while the list is editing.
 */
package de.lanteno.swing;

import java.awt.event.ActionEvent;

import org.jdesktop.swingx.action.AbstractActionExt;

class CancelEditingAction extends AbstractActionExt {
	
	final EditableList list;
	
	CancelEditingAction(EditableList list) {
		this.list = list;
	}

	public void actionPerformed(ActionEvent e) {
		if (!list.isEditing()) {
			return;
		}
		list.getEditor().cancelCellEditing();
	}

	public boolean isEnabled() {
		return list.isEditing();
	}
}
