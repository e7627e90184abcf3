/*
 * Date column for item creation dates, sorted by ViewItem.dateCreatedOrder. It starts hidden and
 * supplies the creation text for whatever style DateColumn picks from the cell width.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

class CreatedDateColumn extends DateColumn {
    CreatedDateColumn(TableCellRenderer renderer) {
        super(ViewItem.dateCreatedOrder, renderer);
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        super.configureColumn(column, context);
        // Set after the base setup, which leaves visibility untouched.
        column.setVisible(false);
    }

    @Override
    protected String formatValue(ViewItem item, DateFormatStyle style) {
        return item.formatCreated(style);
    }
}
