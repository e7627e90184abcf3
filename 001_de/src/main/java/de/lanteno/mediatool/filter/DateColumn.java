/*
 * configureColumn measures, for every DateFormatStyle, the widest text of a sample date over all
 * twelve months in the small bold font, then sets the column's minimum and preferred widths from
 * the narrowest and widest entries. getValue then picks the widest style that fits the current
 * cell width, and subclasses supply formatValue for the date they show. configureColumn must run
 * before getValue, because styles stays null and widths and padding stay zero until then.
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

/**
 * Adjusts the format of the text to the available width.
 */
abstract class DateColumn extends TableColumnSpec {
    private final ItemComparator order;
    private final TableCellRenderer renderer;
    /**
     * widths[f] is the pixel width of styles[f] in enum order; index 0 is treated as the shortest
     * style and the last index as the longest.
     */
    private final int[] widths = new int[DateFormatStyle.values().length];

    private DateFormatStyle[] styles;
    private int padding;

    DateColumn(ItemComparator order, TableCellRenderer renderer) {
        super(order.getName());
        this.order = order;
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        FontMetrics fm = context.getTable().getFontMetrics(ThemeConstants.FONT_BOLD_SMALL);

        styles = DateFormatStyle.values();

        for (int f = 0; f < styles.length; f++) {
            DateFormatStyle style = styles[f];

            int max = 0;

            for (Month month : Month.values()) {
                // Day, hour and minute are fixed at two-digit values and only the month varies, so
                // the maximum covers month names of different widths.
                LocalDateTime time = LocalDateTime.of(2000, month, 20, 20, 20);
                int width = fm.stringWidth(style.getFormatter().format(time));
                max = Math.max(max, width);
            }

            widths[f] = max;
        }

        // set min width and preferred width
        int colMargin = context.getTable().getColumnModel().getColumnMargin();
        // The renderer must be a JComponent here, or this cast fails.
        Insets insets = ((JComponent) renderer).getInsets();
        // Example: column margin 1 and insets 2 and 2 give a padding of 1 + 2 + 2 + 2 = 7 pixels.
        this.padding = colMargin + insets.left + insets.right + 2;
        int minWidth = widths[0] + padding;
        int prefWidth = widths[widths.length - 1] + padding;

        column.setMinWidth(minWidth);
        column.setPreferredWidth(prefWidth);

        column.setComparator(order);
        column.setCellRenderer(renderer);
        column.setIdentifier(getName());
    }

    @Override
    public Object getValue(ViewItem item, int width) {
        // Walks from the last style down to index 1 and returns the first style whose width is
        // strictly below the room left. With widths {40, 70, 100}, padding 7 and cell width 90,
        // the room is 83: it skips 100 and picks 70.
        for (int f = widths.length; --f > 0;) {
            if ((width - padding) > widths[f]) {
                return formatValue(item, styles[f]);
            }
        }

        // use shortest format
        return formatValue(item, styles[0]);
    }

    protected abstract String formatValue(ViewItem item, DateFormatStyle style);
}
