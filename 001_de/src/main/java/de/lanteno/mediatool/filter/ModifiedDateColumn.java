/*
 * Date column for item modification dates, sorted by ViewItem.dateModifiedOrder. It starts hidden
 * and supplies the modification text for whatever style DateColumn picks from the cell width.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

class ModifiedDateColumn extends DateColumn {
    ModifiedDateColumn(TableCellRenderer renderer) {
        super(ViewItem.dateModifiedOrder, renderer);
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        super.configureColumn(column, context);
        // Set after the base setup, which leaves visibility untouched.
        column.setVisible(false);
    }

    @Override
    protected String formatValue(ViewItem item, DateFormatStyle style) {
        return item.formatModified(style);
    }
}
