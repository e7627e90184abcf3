/*
 * Copy-only transfer handler that turns a JXTable's selection into tab-separated text and an HTML
 * table, both carried by one BasicTransferable. When only rows can be selected, every column of
 * the selected rows is copied; when only columns can be selected, every row of the selected
 * columns is copied.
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
    // Other component types, and tables that allow neither row nor column selection, produce no
    // transfer.
    if (!(c instanceof JXTable)) {
      return null;
    }
    JXTable table = (JXTable) c;
    if (!table.getRowSelectionAllowed() && !table.getColumnSelectionAllowed()) {
      return null;
    }

    int[] rows;
    // Column-only mode takes all rows; a table with 3 rows gives {0, 1, 2}.
    if (!table.getRowSelectionAllowed()) {
      final int rowCount = table.getRowCount();
      rows = new int[rowCount];
      for (int i = 0; i < rowCount; i++)
        rows[i] = i;
    } else {
      rows = table.getSelectedRows();
    }

    int[] cols;
    if (!table.getColumnSelectionAllowed()) {
      final int colCount = table.getColumnCount();
      cols = new int[colCount];
      for (int i = 0; i < colCount; i++)
        cols[i] = i;
    } else {
      cols = table.getSelectedColumns();
    }
    // An empty selection returns null, so nothing is copied.
    if (rows == null || cols == null || rows.length == 0 || cols.length == 0) {
      return null;
    }

    StringBuffer plainBuf = new StringBuffer();
    StringBuffer htmlBuf = new StringBuffer();

    htmlBuf.append("<html>\n<body>\n<table>\n");

    for (int row = 0; row < rows.length; row++) {
      htmlBuf.append("<tr>\n");
      for (int col = 0; col < cols.length; col++) {
        String s = getCellString(table, rows[row], cols[col]);
        // Each cell is followed by a tab, and the last tab of each row is replaced right after the
        // inner loop.
        plainBuf.append(s + "\t");
        // escape markup so cell text cannot alter the HTML document
        String html = String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        htmlBuf.append("  <td>" + html + "</td>\n");
      }
      // we want a newline at the end of each line and not a tab
      plainBuf.deleteCharAt(plainBuf.length() - 1).append("\n");
      htmlBuf.append("</tr>\n");
    }

    // remove last newline
    plainBuf.deleteCharAt(plainBuf.length() - 1);
    htmlBuf.append("</table>\n</body>\n</html>");

    // Two rows with cells a, b and c, d give the plain text "a\tb\nc\td" with no trailing newline,
    // and four td cells in the HTML.
    return new BasicTransferable(plainBuf.toString(), htmlBuf.toString());
  }

  /**
   * JXTable supplies its own string form through getStringAt. Other tables fall back to
   * String.valueOf, which turns a null value into "null".
   */
  protected String getCellString(JTable table, int row, int col) {
    if (table instanceof JXTable) {
      return ((JXTable) table).getStringAt(row, col);
    } else {
      return String.valueOf(table.getValueAt(row, col));
    }
  }

  @Override
  public int getSourceActions(JComponent c) {
    // Only COPY is offered as a source action; moving data out of the table is not.
    return COPY;
  }
}
