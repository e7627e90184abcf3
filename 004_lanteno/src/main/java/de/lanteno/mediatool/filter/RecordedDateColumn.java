/*
 * Builds a recorded-date column, hidden by default and sorted by MediaItem.RECORDED. It uses
 * FormattedDateColumn's width-based DateField choice.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Strings;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

class RecordedDateColumn extends FormattedDateColumn {

    RecordedDateColumn(final TableCellRenderer renderer) {
        super(MediaItem.RECORDED, renderer);
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        super.configure(column, context);
        column.setVisible(false);
    }

    @Override
    protected String formatValue(MediaItem mediaItem, DateField variant) {
        final String s = mediaItem.getRecordedDate(variant);
        // Null and empty strings both show as "--", so an item with no recording date still gets
        // visible text.
        return Strings.isNullOrEmpty(s) ? "--" : s;
    }

}
