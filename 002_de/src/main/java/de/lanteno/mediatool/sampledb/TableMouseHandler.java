/*
 * Mouse handling for the tag table. A right click opens a cut, copy and paste popup, and a double
 * click on a row opens the tag editor for that entry. Both act on the dialog's tags map and
 * refresh the table model after a change.
 */
package de.lanteno.mediatool.sampledb;

import com.google.common.base.Objects;

import de.lanteno.base.Pair;
import de.lanteno.swing.SwingEvents;
import de.lanteno.collect.ArrayUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

class TableMouseHandler extends MouseAdapter {

	final JTable table;
	final AbstractAction deleteAction;
	final AbstractAction copyAction;
	final AbstractAction pasteAction;
	final SampleInfoDialog dialog;

	TableMouseHandler(SampleInfoDialog dialog, JTable table, AbstractAction deleteAction,
			AbstractAction copyAction, AbstractAction pasteAction) {
		this.dialog = dialog;
		this.table = table;
		this.deleteAction = deleteAction;
		this.copyAction = copyAction;
		this.pasteAction = pasteAction;
	}

	@Override
	public void mouseClicked(MouseEvent ev) {

		int rowIndex = table.rowAtPoint(ev.getPoint());
		// rowAtPoint gives -1 outside the rows, and then there is no entry to act on.
		Map.Entry<String, String> entry = rowIndex != -1 ? dialog.entryAt(rowIndex) : null;

		//
		// ------------------------------------------------------------
		// popup menu support
		//

		if (SwingEvents.isRightClick(ev)) {

			//
			// select the clicked row unless it is already part of the
			// selection, then show the popup menu
			//

			if (entry != null && !ArrayUtils.contains(table.getSelectedRows(),rowIndex)) {
				table.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
			}

			JPopupMenu popupMenu = new JPopupMenu();

			// Cut and copy are enabled only over a row; paste always stays enabled.
			deleteAction.setEnabled(entry != null);
			copyAction.setEnabled(entry != null);

			popupMenu.add(deleteAction);
			popupMenu.add(copyAction);
			popupMenu.add(pasteAction);

			popupMenu.show(table, ev.getX(), ev.getY());
		}

		//
		//------------------------------------------------------------
		// "edit entry on double-click" support
		//

		if (ev.getClickCount() == 2 && entry != null) {
			String curKey = entry.getKey();
			String curValue = entry.getValue();

			@SuppressWarnings("unchecked")
			Pair<String, String> dialogEntry = (Pair<String, String>) new EditTagDialog(dialog, curKey, curValue).showAndGetValue();
			if (dialogEntry != null) {
				dialog.log.debug("Editing result: " + dialogEntry);
				// When only the value changed, the entry is updated in place. Otherwise, a rename
				// included, the old key is removed and the new pair stored; for example, editing
				// bpm=120 into tempo=120 leaves only tempo.
				if (curKey.equals(dialogEntry.first) && !Objects.equal(curValue, dialogEntry.second)) {
					dialog.tags.put(curKey, dialogEntry.second);
				} else {
					dialog.tags.remove(curKey);
					dialog.tags.put(dialogEntry.first, dialogEntry.second);
				}
				dialog.tableModel.fireTableDataChanged();
			}

		}
	}
}
