/*
 * Sets up a table column that shows each item's duration text. It uses the shared
 * ItemCellRenderer, sorts with ViewItem.durationOrder and has a preferred width of 65 scaled for
 * DPI.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class DurationColumn extends TableColumnSpec {
    final ItemCellRenderer renderer;

    DurationColumn(String name, ItemCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(65));
        column.setComparator(ViewItem.durationOrder);
        column.setCellRenderer(renderer);
        // The identifier comes from the comparator's name, not from the name passed to the
        // constructor, so the two can differ.
        column.setIdentifier(ViewItem.durationOrder.getName());
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        return item.getDurationText();
    }
}
