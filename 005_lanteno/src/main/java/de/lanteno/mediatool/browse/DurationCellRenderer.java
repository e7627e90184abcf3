/*
 * Renders a table cell as text. Model column 0 shows the row number, model column 1 shows the Long
 * value as a MediaValue in the given time base passed through the formatter, and every other
 * column renders empty.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Function;

import de.lanteno.media.av.timecode.MediaValue;
import de.lanteno.media.av.timecode.TimeBase;
import de.lanteno.swing.table.FocusTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

class DurationCellRenderer extends FocusTableCellRenderer {

	final Function<MediaValue, String> indexFormatter;
	final TimeBase timeBase;

	DurationCellRenderer(MediaPanel parent, Function<MediaValue, String> indexFormatterp,
			TimeBase timeBasep) {
		this.indexFormatter = indexFormatterp;
		this.timeBase = timeBasep;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// The branch uses the model index, so the output stays tied to the data even if the user
		// reorders columns.
		int modelColumn = table.convertColumnIndexToModel(column);
		// The cast requires every value in this column to be a Long or null.
		Long ms = (Long) value;
		String text = null;
		if (modelColumn == 0) {
			// This is the view row, so after sorting it numbers the rows as displayed, starting at
			// 0.
			text = String.valueOf(row);
		} else if (modelColumn == 1) {
			text = indexFormatter.apply(MediaValue.of(ms, timeBase));
		}
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}
}
