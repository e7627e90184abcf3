/*
 * Popup menu listener that selects the table row under a popup menu when the menu opens, so menu
 * actions act on that row. The selection is deferred with invokeLater until the menu is placed.
 */
package de.lanteno.mediatool.debugconsole;

import de.lanteno.mediatool.debug.IndexStatusPanel;

import java.awt.Point;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingx.JXTable;

/**
 * Holds the table and menu. The panel passed to the constructor is not stored.
 */
class TablePopupMenuListener implements PopupMenuListener {
    final JXTable table;

    final JPopupMenu menu;

    TablePopupMenuListener(IndexStatusPanel panel, JXTable table, JPopupMenu menu) {
        this.table = table;
        this.menu = menu;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Local copies for the deferred task.
        final JXTable table = this.table;
        final JPopupMenu menu = this.menu;

        // Execute popup menu listener code later
        SwingUtilities.invokeLater(() -> {
            // (0, 0) is the menu's top-left corner, converted into table coordinates.
            Point mousePoint = new Point(0, 0);
            mousePoint = SwingUtilities.convertPoint(menu, mousePoint, table);

            // Get row index and select only this row
            int rowIndex = table.rowAtPoint(mousePoint);
            // rowAtPoint gives -1 when the point lies outside every row; then the selection is
            // kept.
            if (rowIndex > -1) {
                table.setRowSelectionInterval(rowIndex, rowIndex);
            }
        });
    }

    /**
     * Closing or cancelling the menu leaves the selection as it is.
     */
    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
