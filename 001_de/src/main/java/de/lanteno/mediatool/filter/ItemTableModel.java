/*
 * Supplies cell values for a table of media samples, one row per sample, picking the attribute by
 * column index; only video frames fill the keyframe and picture-type columns.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.analysis.MediaSample;
import de.lanteno.media.av.analysis.VideoFrame;
import de.lanteno.swing.ArrayTableModel;

class ItemTableModel extends ArrayTableModel<MediaSample> {

    final AVMetaDataPanel owner;

    ItemTableModel(AVMetaDataPanel owner, String... columnNames) {
        super(columnNames);
        this.owner = owner;
    }

    @Override
    protected Object getCellValue(MediaSample item, int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                // Shows the zero-based sample index as one-based, so index 0 appears as 1.
                return item.getIndex() + 1;
            case 1:
                return item.getStream().getTrackId();
            case 2:
                return item.getStream().getMediaType();
            case 3:
                return item.getTimebase();
            case 4:
                // The keyframe flag and picture type exist only on video frames, so other samples leave these cells
                // null.
                return item instanceof VideoFrame ? ((VideoFrame) item).getMetadata().isKeyFrame() : null;
            case 5:
                return item instanceof VideoFrame ? ((VideoFrame) item).getMetadata().getFrameType() : null;
            case 6:
                return item.getTimestamp();
            default:
                // Any index outside 0 to 6 throws instead of showing an empty cell, so the header
                // names passed in must match these cases.
                throw new IllegalArgumentException("Invalid column index " + columnIndex);
        }

    }
}
