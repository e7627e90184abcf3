/*
 * Configures the file-name column: its preferred width, the name comparator, the renderer and a
 * fixed identifier. It also supplies each cell as the file name shortened with an ellipsis.
 * configureColumn must run before getValue, because it sets the font metrics and text margin that
 * getValue reads.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing.TextEllipsis;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

class ColumnConfigurator extends TableColumnSpec {
    private final TableCellRenderer renderer;
    private FontMetrics fontMetrics;
    private int textMargin;

    public ColumnConfigurator(TableCellRenderer renderer) {
        super(ViewItem.nameOrder.getName());
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt table, ColumnContext context) {
        fontMetrics = context.getTable().getFontMetrics(ThemeConstants.FONT_BOLD_SMALL);
        int tableMargin = context.getTable().getColumnModel().getColumnMargin();
        Insets insets = ((JComponent)renderer).getInsets();
        // This is the space the text cannot use. For example, a column margin of 1 and renderer
        // insets of 4 and 4 give 1 + 4 + 4 + 2 = 11.
        textMargin = tableMargin + insets.left + insets.right + 2;

        table.setPreferredWidth(DpiScaler.scale(200));
        table.setComparator(ViewItem.nameOrder);
        table.setCellRenderer(renderer);
        table.setIdentifier(ViewItem.nameOrder.getName());
        table.setHideable(false);
    }

    @Override
    public Object getValue(ViewItem item, int column) {
        // The column argument serves as the available width. For example, 200 minus a margin of 11
        // leaves 189 pixels for the ellipsized name.
        return TextEllipsis.ellipsize(item.getFileName(), fontMetrics, column - textMargin);
    }
}
