/*
 * Defines a table column that lists each item's tags as one comma-separated string and is hidden
 * at first; configureColumn prepares the column, and getValue builds each cell.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class TagsColumn extends TableColumnSpec {
    final TableCellRenderer renderer;

    TagsColumn(String name, TableCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(150));
        column.setComparator(ViewItem.tagsOrder);
        column.setCellRenderer(renderer);
        column.setVisible(false);
        column.setIdentifier(name);
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        // The string is rebuilt on every call; an item without tags shows an empty string.
        return item.joinTags();
    }
}
