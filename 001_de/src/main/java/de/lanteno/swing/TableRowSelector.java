/*
 * Selects the table row under a point, such as a right-click location, unless that row is already
 * selected, so an existing multi-row selection survives. Points outside every row make rowAtPoint
 * return -1, and then nothing happens.
 */
package de.lanteno.swing;

import java.awt.Point;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public final class TableRowSelector {
    public static void selectRowAt(JTable table, Point p) {
        final ListSelectionModel selectionModel = table.getSelectionModel();
        if (selectionModel != null) {
            final int rowIdx = table.rowAtPoint(p);
            if (rowIdx != -1) {
                if (!selectionModel.isSelectedIndex(rowIdx)) {
                    selectionModel.setSelectionInterval(rowIdx, rowIdx);
                }
            }
        }
    }
}
