/*
 * Report section whose value for a media container is the display aspect ratio of its main video
 * stream.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;

class TrackInfoSource extends ReportSection<MediaContainer, AspectRatio> {

    final ReportStatistics owner;

    TrackInfoSource(ReportStatistics owner, String title) {
        super(title);
        this.owner = owner;
    }

    @Override
    protected AspectRatio extractValue(MediaContainer data) {
        VideoStream videoStream = data.getMainVideoStream();
        // A container without a main video stream yields null rather than failing.
        if (videoStream == null) {
            return null;
        }

        return videoStream.getDisplayAspectRatio();
    }
}
