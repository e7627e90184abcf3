/*
 * Table cell renderer for time rows. Model column 0 shows the row index. Model column 1 turns the
 * Long timestamp into a TimeValue in the given timebase and formats it through the formatter
 * function. Every other column passes null to the superclass.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Function;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.swing.table.FocusTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

class TimeCellRenderer extends FocusTableCellRenderer {
    final Function formatter;
    final TimeBase timeBase;
    final AVMetaDataPanel owner;

    TimeCellRenderer(AVMetaDataPanel owner, Function formatter, TimeBase timeBase) {
        this.owner = owner;
        this.formatter = formatter;
        this.timeBase = timeBase;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Branching on the model index keeps the right content even after the user reorders
        // columns.
        int modelColumn = table.convertColumnIndexToModel(column);

        // The cast expects a Long cell value in every column, including those that end up ignoring
        // it.
        Long timestamp = (Long)value;
        String material = null;
        if(modelColumn == 0) {
            // row is the view row, so this number follows the table's current sort order.
            material = String.valueOf(row);
        }
        else if(modelColumn == 1) {
            material = (String)formatter.apply(TimeValue.of(timestamp, timeBase));
        }

        return super.getTableCellRendererComponent(table, material, isSelected, hasFocus, row, column);
    }
}
