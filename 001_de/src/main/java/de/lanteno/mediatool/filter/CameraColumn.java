/*
 * Defines a table column that shows each item's camera text and is hidden at first;
 * configureColumn prepares the column, and getValue fills each cell.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class CameraColumn extends TableColumnSpec {
    final TableCellRenderer renderer;

    CameraColumn(String name, TableCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(100));
        column.setComparator(ViewItem.cameraOrder);
        column.setCellRenderer(renderer);
        column.setVisible(false);
        // The identifier comes from cameraOrder's name, not from the name given to the
        // constructor, so the two can differ.
        column.setIdentifier(ViewItem.cameraOrder.getName());
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        return item.getCamera();
    }
}
