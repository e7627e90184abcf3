/*
 * Copies the selected cells of a JXTable as tab-separated text and as an HTML table, and offers
 * copy only. When row selection is switched off, every row is taken, and the same holds for
 * columns, so a table with only row selection copies whole rows. Null, meaning nothing to
 * transfer, comes back for other components, when neither selection mode is allowed, or when the
 * selection is empty on either axis.
 */
package de.lanteno.swing.clipboard;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.plaf.basic.core.BasicTransferable;

public class TableTransferHandler extends TransferHandler {

	@Override
	protected Transferable createTransferable(JComponent c) {
		if (!(c instanceof JXTable)) {
			return null;
		}
		JXTable table = (JXTable) c;
		// With both selection modes off there is no selection to copy.
		if (!table.getRowSelectionAllowed() && !table.getColumnSelectionAllowed()) {
			return null;
		}

		int[] rows;
		if (!table.getRowSelectionAllowed()) {
			int rowCount = table.getRowCount();

			rows = new int[rowCount];
			for (int counter = 0; counter < rowCount; counter++) {
				rows[counter] = counter;
			}
		} else {
			rows = table.getSelectedRows();
		}

		int[] cols;
		if (!table.getColumnSelectionAllowed()) {
			int colCount = table.getColumnCount();

			cols = new int[colCount];
			for (int counter = 0; counter < colCount; counter++) {
				cols[counter] = counter;
			}
		} else {
			cols = table.getSelectedColumns();
		}

		// An empty selection on either axis returns here, which also keeps the deleteCharAt calls
		// below from running on an empty buffer.
		if (rows == null || cols == null || rows.length == 0 || cols.length == 0) {
			return null;
		}

		StringBuffer plainBuf = new StringBuffer();
		StringBuffer htmlBuf = new StringBuffer();

		htmlBuf.append("<html>\n<body>\n<table>\n");

		for (int row = 0; row < rows.length; row++) {
			htmlBuf.append("<tr>\n");
			for (int col = 0; col < cols.length; col++) {
				String cellText = cellText(table, rows[row], cols[col]);

				// plain string
				plainBuf.append(cellText + "\t");

				// html
				htmlBuf.append("  <td>" + cellText + "</td>\n");
			}

			// we want a newline at the end of each line and not a tab
			plainBuf.deleteCharAt(plainBuf.length() - 1).append("\n");

			// close the row
			htmlBuf.append("</tr>\n");
		}

		// remove the last newline
		plainBuf.deleteCharAt(plainBuf.length() - 1);
		htmlBuf.append("</table>\n</body>\n</html>");

		// A 2x2 selection of a, b over c, d gives the text "a\tb\nc\td": tabs between cells,
		// newlines between rows, and no trailing newline.
		return new BasicTransferable(plainBuf.toString(), htmlBuf.toString());

	}

	/**
	 * JXTable cells use getStringAt, the text SwingX derives for display; other tables fall back
	 * to String.valueOf of the model value, which gives "null" for null cells.
	 */
	protected String cellText(JTable table, int row, int col) {
		if (table instanceof JXTable) {
			return ((JXTable) table).getStringAt(row, col);
		}
		return String.valueOf(table.getValueAt(row, col));
	}

	@Override
	public int getSourceActions(JComponent c) {
		// Only COPY is offered, so cut or move drags are not supported.
		return COPY;
	}
}
