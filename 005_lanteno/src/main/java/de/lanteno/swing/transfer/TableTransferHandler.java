/*
 * Copy support for JXTable cells. It builds tab-separated plain text and a matching HTML table
 * from the selected cells and hands both to a BasicTransferable. Only copying is offered.
 */
package de.lanteno.swing.transfer;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.plaf.basic.core.BasicTransferable;

public class TableTransferHandler extends TransferHandler {

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Other components produce no transfer at all.
        if (!(c instanceof JXTable)) {
            return null;
        }
        JXTable table = (JXTable) c;

        if (!table.getRowSelectionAllowed() && !table.getColumnSelectionAllowed()) {
            return null;
        }

        int[] selRows;
        // When rows cannot be selected, every row is copied for the chosen columns; columns are
        // handled the same way below.
        if (!table.getRowSelectionAllowed()) {
            int rowCount = table.getRowCount();

            selRows = new int[rowCount];
            for (int counter = 0; counter < rowCount; counter++) {
                selRows[counter] = counter;
            }
        } else {
            selRows = table.getSelectedRows();
        }

        int[] selCols;
        if (!table.getColumnSelectionAllowed()) {
            int colCount = table.getColumnCount();

            selCols = new int[colCount];
            for (int counter = 0; counter < colCount; counter++) {
                selCols[counter] = counter;
            }
        } else {
            selCols = table.getSelectedColumns();
        }

        // An empty selection yields null, which means nothing is transferred.
        if ((selRows == null) || (selCols == null) || (selRows.length == 0) || (selCols.length == 0)) {
            return null;
        }

        StringBuffer plainBuf = new StringBuffer();
        StringBuffer htmlBuf = new StringBuffer();
        htmlBuf.append("<html>\n<body>\n<table>\n");

        for (int row = 0; row < selRows.length; row++) {
            htmlBuf.append("<tr>\n");
            for (int col = 0; col < selCols.length; col++) {
                String text = cellText(table, selRows[row], selCols[col]);

                plainBuf.append(text + "\t");
                htmlBuf.append("  <td>" + text + "</td>\n");
            }
            // Replaces the row's trailing tab with a newline. For 2×2 cells a, b, c, d the plain
            // text becomes "a\tb\nc\td\n" before the final newline is cut below.
            plainBuf.deleteCharAt(plainBuf.length() - 1).append("\n");
            htmlBuf.append("</tr>\n");
        }

        // remove the last newline
        plainBuf.deleteCharAt(plainBuf.length() - 1);
        htmlBuf.append("</table>\n</body>\n</html>");

        return new BasicTransferable(plainBuf.toString(),
                                     htmlBuf.toString());
    }

    /**
     * JXTable cells use the table's own string conversion. Other tables fall back to
     * String.valueOf, which turns a null value into "null".
     */
    protected String cellText(JTable t, int row, int col) {
        if (t instanceof JXTable) {
            return ((JXTable) t).getStringAt(row, col);
        }
        return String.valueOf(t.getValueAt(row, col));
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

}
