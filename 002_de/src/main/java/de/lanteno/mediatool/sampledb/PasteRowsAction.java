/*
 * Adds tags from clipboard text, one tag per line, in the tab-separated form that the copy action
 * writes.
 */
package de.lanteno.mediatool.sampledb;

import de.lanteno.mediatool.ErrorDialogs;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PasteRowsAction extends AbstractAction {
	final SampleInfoDialog dialog;

	PasteRowsAction(SampleInfoDialog dialog, String name) {
		super(name);
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		dialog.log.debug("performing paste");
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		String textData = null;
		try {
			Transferable trans = clip.getContents(this);
			textData = (String) trans.getTransferData(DataFlavor.stringFlavor);
		} catch (Exception ex) {
			// Clipboard content without string data, or any other read failure, is reported in an
			// error dialog and nothing is added.
			ErrorDialogs.showError(dialog.context, dialog, ex);
			return;
		}
		if (textData == null) {
			dialog.log.warn("Paste invoked with empty clipboard");
			return;
		}
		// For example "kick\tdrum\nloop\n" gives kick=drum and loop=null, and existing keys are
		// overwritten. split drops the trailing empty line, and any text after a second tab is
		// ignored.
		String[] rows = textData.split("\n");
		String[] record;
		for (String row : rows) {
			record = row.split("\t");
			dialog.tags.put(record[0], record.length > 1 ? record[1] : null);
		}
		dialog.tableModel.fireTableDataChanged();
	}
}
