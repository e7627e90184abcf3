/*
 * Maps each StreamEntry to six columns: a stream number counted from 1, the name, the codec, and
 * the minimum, average and maximum bitrates divided by 1000. Any other column index throws.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.analysis.StreamEntry;
import de.lanteno.swing.ColumnTableModel;

class StreamTableModel extends ColumnTableModel<StreamEntry> {

	StreamTableModel(MediaPanel parent, String... columnNamesp) {
		super(columnNamesp);
	}

	@Override
	protected Object getColumnValue(StreamEntry entry, int rowIndex, int columnIndex) {
		Object value;
		switch (columnIndex) {
		case 0:
			value = entry.getStream().getIndex() + 1;
			break;
		case 1:
			value = entry.getStream().getName();
			break;
		case 2:
			value = entry.getCodec();
			break;
		case 3:
			// Integer division truncates, e.g. 128500 becomes 128.
			value = entry.getMinBitrate() / 1000L;
			break;
		case 4:
			value = entry.getAverageBitrate() / 1000L;
			break;
		case 5:
			value = entry.getMaxBitrate() / 1000L;
			break;
		default:
			throw new IllegalArgumentException("Invalid column index " + columnIndex);
		}
		return value;
	}

}
