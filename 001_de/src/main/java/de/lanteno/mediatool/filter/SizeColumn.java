/*
 * Defines the file-size table column, which stays visible unlike the hidden optional columns; it
 * sorts with ViewItem.sizeOrder and shows each item's cached size text.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class SizeColumn extends TableColumnSpec {
    final ItemCellRenderer renderer;

    SizeColumn(String name, ItemCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(55));
        column.setComparator(ViewItem.sizeOrder);
        column.setCellRenderer(renderer);
        // The identifier is taken from sizeOrder's name, not from the constructor's name argument.
        column.setIdentifier(ViewItem.sizeOrder.getName());
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        return item.getSizeText();
    }
}
