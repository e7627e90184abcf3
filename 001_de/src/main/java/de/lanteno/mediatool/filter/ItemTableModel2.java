/*
 * Table model that maps each analysed packet to ten columns: a one-based index, stream track and
 * media type, codec timing, packet timestamp and duration, the key frame flag, and a fixed -1.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.analysis.Packet;
import de.lanteno.swing.ArrayTableModel;

class ItemTableModel2 extends ArrayTableModel<Packet> {
	final AVMetaDataPanel owner;
	
	ItemTableModel2(AVMetaDataPanel owner, String... columnNames) {
		super(columnNames);
		this.owner = owner;
	}		

	@Override
	protected Object getCellValue(Packet packet, int rowIndex, int columnIndex) {
		switch(columnIndex) {
		// The packet index is shown one-based, so index 0 appears as 1.
		case 0: return packet.getIndex() + 1;
		case 1: return packet.getStream().getTrackId();
		case 2: return packet.getStream().getMediaType();
		case 3: return packet.getCodec().getPresentationTime();
		case 4: return packet.getCodec().getDecodeTime();
		case 5: return packet.getCodec().getDurationValue();
		case 6: return packet.getTimestamp();
		// Integer division by 1000, so a duration of 2500 shows as 2.
		case 7: return (packet.getDuration() / 1000L);
		case 8: return packet.getCodec().isKeyFrame();
		// The packet's file offset is not part of the analysed packet; -1 shows as "-".
		case 9: return -1L;
		// Any other column index throws, so the model must not be given more than ten column
		// names.
		default: throw new IllegalArgumentException("Invalid column " + columnIndex);
		}
	}
}
