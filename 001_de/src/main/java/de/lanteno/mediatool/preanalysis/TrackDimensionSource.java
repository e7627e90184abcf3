/*
 * Report section whose value for a media container is the display width and height of its main
 * video stream, as a resolution.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;

class TrackDimensionSource extends ReportSection<MediaContainer, Resolution> {

    final ReportStatistics owner;

    TrackDimensionSource(ReportStatistics owner, String title) {
        super(title);
        this.owner = owner;
    }

    @Override
    protected Resolution extractValue(MediaContainer data) {
        VideoStream videoStream = data.getMainVideoStream();
        // A container without a main video stream yields null rather than failing.
        if (videoStream == null) {
            return null;
        }

        return Resolution.of(videoStream.getDisplayWidth(), videoStream.getDisplayHeight());
    }
}
