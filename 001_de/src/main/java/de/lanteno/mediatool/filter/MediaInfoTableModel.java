/*
 * Table model with one row per StreamStats. It shows the track id counted from 1, the media type,
 * the timebase, and the average bitrate and minimum and maximum durations, each divided by 1000.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.analysis.StreamStats;
import de.lanteno.swing.ArrayTableModel;

class MediaInfoTableModel extends ArrayTableModel<StreamStats> {
    final AVMetaDataPanel owner;

    MediaInfoTableModel(AVMetaDataPanel owner, String... columnHeaders) {
        super(columnHeaders);
        this.owner = owner;
    }

    @Override
    protected Object getCellValue(StreamStats r, int rowIndex, int columnIndex) {
        switch(columnIndex) {
        case 0: return r.getStream().getTrackId() + 1;
        case 1: return r.getStream().getMediaType();
        case 2: return r.getTimebase();
        // Long division truncates. For example, 128500 shows as 128.
        case 3: return r.getAverageBitrate() / 1000L;
        case 4: return r.getMinDuration() / 1000L;
        case 5: return r.getMaxDuration() / 1000L;
        default:
            // Any column index other than 0 to 5 throws.
            throw new IllegalArgumentException("Invalid column index " + columnIndex);
        }
    }
}
