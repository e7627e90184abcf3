/*
 * Publishes a JTable's row selection as an observable selection of MediaItemModel items. The
 * constructor registers it with the table's selection model. Each settled change rebuilds the list
 * from the selected rows, and an empty table yields an empty selection.
 */
package de.lanteno.mediatool.filter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.ObservableSelection;

class SubclipSelectionListener extends ObservableSelection<MediaItemModel> implements ListSelectionListener {

	private final JTable table;
	private final SubclipTableModel model;

	SubclipSelectionListener(JTable table, SubclipTableModel model) {
		this.table = table;
		this.model = model;
		table.getSelectionModel().addListSelectionListener(this);
	}

	private void publishSelection() {
		List<MediaItemModel> selectedMarkers = new ArrayList<>();
		if (table.getRowCount() > 0) {
			int[] selectedRows = table.getSelectedRows();
			for (int row : selectedRows) {
				// Maps view rows to model rows, so sorting or filtering the table does not pick
				// the wrong items.
				selectedMarkers.add(model.getElement(table.convertRowIndexToModel(row)));
			}
		}
		setSelection(new DefaultSelection<>(selectedMarkers));
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			publishSelection();
		}
	}
	
}
