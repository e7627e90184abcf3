/*
 * Defines a table column that shows each item's take text and is hidden at first; configureColumn
 * prepares the column, and getValue fills each cell and ignores the count argument.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class TakeColumn extends TableColumnSpec {
    final TableCellRenderer renderer;

    TakeColumn(String name, TableCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        // The 100 width is passed through DpiScaler.scale so that it follows display scaling.
        column.setPreferredWidth(DpiScaler.scale(100));
        column.setComparator(ViewItem.takeOrder);
        column.setCellRenderer(renderer);
        column.setVisible(false);
        column.setIdentifier(name);
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        return item.getTake();
    }
}
