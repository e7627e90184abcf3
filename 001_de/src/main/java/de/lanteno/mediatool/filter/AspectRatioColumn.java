/*
 * Sets up a table column that shows each item's codec name. The shared ItemCellRenderer draws the
 * cells, ViewItem.aspectRatioOrder sorts them, and the preferred width is 60 scaled for screen
 * DPI.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class AspectRatioColumn extends TableColumnSpec {
    final ItemCellRenderer renderer;

    AspectRatioColumn(String name, ItemCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(60));
        column.setComparator(ViewItem.aspectRatioOrder);
        column.setCellRenderer(renderer);
        // The column name doubles as its identifier, so lookups by that name find this column.
        column.setIdentifier(name);
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        return item.getCodecName();
    }
}
