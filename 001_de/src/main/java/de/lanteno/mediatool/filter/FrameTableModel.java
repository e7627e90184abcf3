package de.lanteno.mediatool.filter;

import de.lanteno.media.av.analysis.MediaSample;
import de.lanteno.media.av.analysis.VideoFrame;
import de.lanteno.swing.ArrayTableModel;

/**
 * The decoded frames and audio samples of the detail panel's analysis: number, stream, type, pts,
 * keyframe flag, picture type and size. Audio samples have no keyframe flag or picture type.
 */
class FrameTableModel extends ArrayTableModel<MediaSample> {
	final AVMetaDataPanel owner;

	FrameTableModel(AVMetaDataPanel owner, String... columnHeaders) {
		super(columnHeaders);
		this.owner = owner;
	}

	MediaSample getFrame(int row) {
		return getElement(row);
	}

	@Override
	protected Object getCellValue(MediaSample sample, int rowIndex, int columnIndex) {
		VideoFrame frame = sample instanceof VideoFrame ? (VideoFrame) sample : null;
		switch (columnIndex) {
		case 0: return sample.getIndex() + 1;
		case 1: return sample.getStream().getTrackId() + 1;
		case 2: return sample.getStream().getMediaType();
		case 3: return frame != null ? frame.getMetadata().getPts() : sample.getTimebase();
		case 4: return frame != null ? frame.getMetadata().isKeyFrame() : null;
		case 5: return frame != null ? frame.getMetadata().getFrameType() : null;
		// The analysis keeps a sample's size in bytes as its timestamp.
		case 6: return sample.getTimestamp();
		default:
			throw new IllegalArgumentException("Invalid column index " + columnIndex);
		}
	}
}
