package de.lanteno.mediatool.filter;

import de.lanteno.media.av.analysis.Packet;
import de.lanteno.swing.ArrayTableModel;

/**
 * The packets of the detail panel's analysis: number, stream, type, pts, dts, duration, size,
 * bitrate, keyframe flag and file offset.
 */
class PacketTableModel extends ArrayTableModel<Packet> {
	final AVMetaDataPanel owner;

	PacketTableModel(AVMetaDataPanel owner, String... columnHeaders) {
		super(columnHeaders);
		this.owner = owner;
	}

	Packet getPacket(int row) {
		return getElement(row);
	}

	@Override
	protected Object getCellValue(Packet packet, int rowIndex, int columnIndex) {
		switch (columnIndex) {
		// Packets and tracks are shown 1-based, as in the streams table.
		case 0: return packet.getIndex() + 1;
		case 1: return packet.getStream().getTrackId() + 1;
		case 2: return packet.getStream().getMediaType();
		case 3: return packet.getCodec().getPresentationTime();
		case 4: return packet.getCodec().getDecodeTime();
		case 5: return packet.getCodec().getDurationValue();
		// The analysis keeps a packet's size in bytes as its timestamp and its bits per second
		// as its duration.
		case 6: return packet.getTimestamp();
		case 7: return packet.getDuration();
		case 8: return packet.getCodec().isKeyFrame();
		// The packet's file offset is not part of the analysed packet; -1 shows as "-".
		case 9: return -1L;
		default:
			throw new IllegalArgumentException("Invalid column index " + columnIndex);
		}
	}
}
