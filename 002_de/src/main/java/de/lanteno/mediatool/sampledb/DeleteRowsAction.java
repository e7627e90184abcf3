/*
 * Cut action for the tag table: it copies the selected rows to the clipboard, then removes their
 * tags from the dialog's tag map.
 */
package de.lanteno.mediatool.sampledb;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class DeleteRowsAction extends AbstractAction {
	final JTable table;
	final SampleInfoDialog dialog;

	DeleteRowsAction(SampleInfoDialog dialog, String name, JTable table) {
		super(name);
		this.dialog = dialog;
		this.table = table;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		dialog.log.debug("performing delete");

		// Keys are collected first and removed afterwards, because each removal shifts the
		// row-to-entry mapping that entryAt relies on.
		List<String> removeKeys = new ArrayList<String>();

		dialog.copySelectedRows(table);
		for (int rowIndex : table.getSelectedRows()) {
			removeKeys.add(dialog.entryAt(rowIndex).getKey());
		}
		for (String key : removeKeys) {
			dialog.tags.remove(key);
		}
		dialog.tableModel.fireTableDataChanged();
	}
}
