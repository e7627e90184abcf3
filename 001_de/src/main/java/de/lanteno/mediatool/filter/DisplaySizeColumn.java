/*
 * Sets up a table column that shows each item's display size. It uses the shared ItemCellRenderer,
 * sorts with ViewItem.displaySizeOrder and has a preferred width of 80 scaled for DPI.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class DisplaySizeColumn extends TableColumnSpec {
    final ItemCellRenderer renderer;

    DisplaySizeColumn(String name, ItemCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(80));
        column.setComparator(ViewItem.displaySizeOrder);
        column.setCellRenderer(renderer);
        // The column name doubles as its identifier.
        column.setIdentifier(name);
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        return item.getDisplaySize();
    }
}
