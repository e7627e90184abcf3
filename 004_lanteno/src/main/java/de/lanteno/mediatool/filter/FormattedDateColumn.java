/*
 * Base class for date columns that fit the date to the column width. configure measures each
 * DateField format with the table font, and getValue picks the widest variant that fits and passes
 * it to the subclass's formatValue. configure must run before getValue, because it fills
 * dateFields, widths and padding.
 */
package de.lanteno.mediatool.filter;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.time.LocalDateTime;
import java.time.Month;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.ThemeConstants;

abstract class FormattedDateColumn extends ItemColumn {

    private final ColumnSpec columnSpec;

    private final TableCellRenderer renderer;

    /**
     * Holds one measured pixel width per DateField, in DateField.values() order.
     */
    private final int[] widths = new int[DateField.values().length];

    private DateField[] dateFields;

    private int padding;

    FormattedDateColumn(final ColumnSpec columnSpec, final TableCellRenderer renderer) {
        super(columnSpec.getId());
        this.columnSpec = columnSpec;
        this.renderer = renderer;
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        final FontMetrics fontMetrics = context.getTable().getFontMetrics(ThemeConstants.TABLE_FONT);
        dateFields = DateField.values();
        // measure the widest rendering of each date format over all month names
        for (int i = 0; i < dateFields.length; i++) {
            final DateField d = dateFields[i];
            int width = 0;
            for (Month m :  Month.values()) {
                // The day and time stay fixed, so only the month name changes the width from one
                // sample to the next.
                width = Math.max(width, fontMetrics.stringWidth(d.getFormat().format(
                        LocalDateTime.of(2000, m, 20, 20, 20))));
            }
            widths[i] = width;
        }
        final int gap = context.getTable().getColumnModel().getColumnMargin();
        final Insets insets = ((JComponent) renderer).getInsets();
        // Padding is the column margin plus the renderer's left and right insets plus 2 pixels.
        // The renderer must be a JComponent, or this cast fails.
        padding = gap + insets.left + insets.right + 2;
        // The first DateField's width sets the minimum width and the last one's sets the preferred
        // width.
        final int minWidth = widths[0] + padding;
        final int preferredWidth = widths[widths.length - 1] + padding;
        column.setMinWidth(minWidth);
        column.setPreferredWidth(preferredWidth);
        column.setComparator(columnSpec);
        column.setCellRenderer(renderer);
        column.setIdentifier(identifier());
    }

    @Override
    public Object getValue(final ViewItem mediaItem, final int width) {
        // use the longest date format that still fits into the column
        int i = widths.length;
        final int adjustedWidth = width - padding;
        // Example: widths {40, 70, 120}, padding 10 and width 100 give 90. 120 fails, 70 passes,
        // so index 1 is used. Index 0 is never tested; it is the fallback when nothing fits.
        while (--i > 0) {
            if (adjustedWidth > widths[i]) {
                return formatValue(mediaItem, dateFields[i]);
            }
        }
        return formatValue(mediaItem, dateFields[0]);
    }

    protected abstract String formatValue(ViewItem mediaItem, DateField variant);

}
