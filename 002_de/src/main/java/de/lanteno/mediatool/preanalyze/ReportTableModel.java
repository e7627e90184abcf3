/*
 * Table model over the report's row vectors and header that refuses every edit, so the report
 * table is display-only.
 */
package de.lanteno.mediatool.preanalyze;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

@SuppressWarnings({ "rawtypes", "serial" })
class ReportTableModel extends DefaultTableModel {
	
	final ReportDialog reportDialog;
	
	ReportTableModel(ReportDialog reportDialog, Vector rows, Vector header) {
		super(rows, header);
		
		this.reportDialog = reportDialog;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
