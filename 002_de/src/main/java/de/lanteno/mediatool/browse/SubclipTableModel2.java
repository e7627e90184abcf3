/*
 * Exposes analyzed packets as table rows, mapping column indexes 0 to 9 to one packet property
 * each; the column names come from the constructor.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.analysis.Packet;
import de.lanteno.swing.ArrayTableModel;

class SubclipTableModel2 extends ArrayTableModel<Packet> {

	final AVMetaDataPanel owner;

	SubclipTableModel2(AVMetaDataPanel owner, String... columns) {
		super(columns);
		this.owner = owner;
	}

	@Override
	protected Object cellValue(Packet packet, int rowIndex, int columnIndex) {

		Object val;
		switch (columnIndex) {
		case 0:
			// Shown 1-based, so packet index 0 appears as 1.
			val = packet.getIndex() + 1;
			break;
		case 1:
			val = packet.getStream().getStreamFolder();
			break;
		case 2:
			val = packet.getStream().getTimebase();
			break;
		case 3:
			val = packet.getPacketInfo().getCodec();
			break;
		case 4:
			val = packet.getPacketInfo().getBitrate();
			break;
		case 5:
			val = packet.getPacketInfo().getSize();
			break;
		case 6:
			val = packet.getTimestamp();
			break;
		case 7:
			// Long division gives whole seconds, so 2999 ms shows as 2.
			val = packet.getDurationMillis()/1000L;
			break;
		case 8:
			val = packet.getPacketInfo().getPosition();
			break;
		case 9:
			val = packet.getPacketInfo().getFlags();
			break;
		default:
			// Any index outside 0 to 9 throws rather than yielding an empty cell.
			throw new IllegalArgumentException("Invalid column " + columnIndex);
		}
		return val;
	}
}
