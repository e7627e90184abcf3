/*
 * Maps each Packet to ten table columns: number, stream index and name, pts, dts, duration, size,
 * time, flags and position. Any other column index throws.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.analysis.Packet;
import de.lanteno.swing.ColumnTableModel;

class PacketTableModel extends ColumnTableModel<Packet> {

	PacketTableModel(MediaPanel parent, String... columnNamesp) {
		super(columnNamesp);
	}

	@Override
	protected Object getColumnValue(Packet packet, int rowIndex, int columnIndex) {
		Object value;
		switch (columnIndex) {
		case 0:
			// Shown starting at 1, so packet number 0 appears as 1.
			value = packet.getNumber() + 1;
			break;
		case 1:
			value = packet.getStream().getIndex();
			break;
		case 2:
			value = packet.getStream().getName();
			break;
		case 3:
			value = packet.getMetadata().getPts();
			break;
		case 4:
			value = packet.getMetadata().getDts();
			break;
		case 5:
			value = packet.getMetadata().getDuration();
			break;
		case 6:
			value = packet.getSize();
			break;
		case 7:
			// Integer division truncates, e.g. 2500 becomes 2.
			value = packet.getTime() / 1000L;
			break;
		case 8:
			value = packet.getMetadata().getFlags();
			break;
		case 9:
			value = packet.getMetadata().getPosition();
			break;
		default:
			throw new IllegalArgumentException("Invalid column " + columnIndex);
		}
		return value;
	}

}
