/*
 * Report section whose value for a media container is the frame rate of its main video stream.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;

class TrackMetadataSource extends ReportSection<MediaContainer, FrameRate> {

    final ReportStatistics owner;

    TrackMetadataSource(ReportStatistics owner, String title) {
        super(title);
        this.owner = owner;
    }

    @Override
    protected FrameRate extractValue(MediaContainer data) {
        VideoStream videoStream = data.getMainVideoStream();
        // A container without a main video stream yields null rather than failing.
        if (videoStream == null) {
            return null;
        }

        return videoStream.getFrameRate();
    }
}
