/*
 * Builds the name column, which cannot be hidden and shortens each name to fit the current cell
 * width. configure stores the table font metrics and the padding that getValue uses, so configure
 * must run first.
 */
package de.lanteno.mediatool.filter;

import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.TextTruncator;
import de.lanteno.swing.async.DpiScaler;

class TextColumn extends ItemColumn {

    private final TableCellRenderer renderer;

    private FontMetrics fontMetrics;

    private int padding;

    public TextColumn(TableCellRenderer renderer) {
        super(MediaItem.NAME.getId());
        this.renderer = renderer;
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        fontMetrics = context.getTable().getFontMetrics(ThemeConstants.TABLE_FONT);
        final int gap = context.getTable().getColumnModel().getColumnMargin();
        final Insets insets = ((JComponent) renderer).getInsets();
        // Padding is the column margin plus the renderer's left and right insets plus 2 pixels.
        // The renderer must be a JComponent, or this cast fails.
        padding = gap + insets.left + insets.right + 2;
        column.setPreferredWidth(DpiScaler.scale(200));
        column.setComparator(MediaItem.NAME);
        column.setCellRenderer(renderer);
        column.setIdentifier(MediaItem.NAME.getId());
        column.setHideable(false);
    }

    /**
     * Example: width 200, margin 1 and insets of 2 and 2 give padding 7, so the name is truncated
     * to 193 pixels.
     */
    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        // shorten the name to the space left inside the cell
        return TextTruncator.truncate(mediaItem.getName(),
                fontMetrics,
                width - padding);
    }

}
