/*
 * Report section whose value for a media container is the codec of the container's main video
 * stream.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;

class AudioTrackSource extends ReportSection<MediaContainer, VideoCodec> {

    final ReportStatistics owner;

    AudioTrackSource(ReportStatistics owner, String title) {
        super(title);
        this.owner = owner;
    }

    @Override
    protected VideoCodec extractValue(MediaContainer data) {
        VideoStream videoStream = data.getMainVideoStream();
        // A container without a main video stream yields null rather than failing.
        if (videoStream == null) {
            return null;
        }

        return videoStream.getCodec();
    }
}
