/*
 * Builds the modified-date column, sorted by MediaItem.MODIFIED. It uses FormattedDateColumn's
 * width-based DateField choice.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

class ModifiedDateColumn extends FormattedDateColumn {

    ModifiedDateColumn(final TableCellRenderer renderer) {
        super(MediaItem.MODIFIED, renderer);
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        super.configure(column, context);
        // The column is hidden after the shared setup, so it starts out hidden.
        column.setVisible(false);
    }

    @Override
    protected String formatValue(MediaItem mediaItem, DateField variant) {
        return mediaItem.getModifiedDate(variant);
    }

}
