/*
 * Table action bound to the copy key and the popup menu; it puts the selected tag rows on the
 * system clipboard through the dialog's copy helper.
 */
package de.lanteno.mediatool.sampledb;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class CopyRowsAction extends AbstractAction {
	final JTable table;
	final SampleInfoDialog dialog;

	CopyRowsAction(SampleInfoDialog dialog, String name, JTable table) {
		super(name);
		this.dialog = dialog;
		this.table = table;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		dialog.log.debug("performing copy");
		dialog.copySelectedRows(table);
	}
}
