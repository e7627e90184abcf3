/*
 * Table cell renderer that aligns content to the top and shows each value's text as HTML after
 * escaping it, so characters such as < or & appear literally instead of being read as markup. A
 * null value is passed on as null.
 */
package de.lanteno.mediatool.browse;

import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import de.lanteno.swing.table.FocusTableCellRenderer;

class HtmlEscapingRenderer extends FocusTableCellRenderer {

    private final Escaper escaper;

    HtmlEscapingRenderer() {
        super();
        setVerticalAlignment(SwingConstants.NORTH);
        setAlignmentY(TOP_ALIGNMENT);
        escaper = HtmlEscapers.htmlEscaper();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return super.getTableCellRendererComponent(table,
            value != null ? "<html>" + escaper.escape(value.toString()) + "</html>" : null,
            isSelected,
            hasFocus,
            row,
            column);
    }
}
