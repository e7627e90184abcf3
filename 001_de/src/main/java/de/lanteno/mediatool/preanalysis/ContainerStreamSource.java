/*
 * Report section whose value for a media container is the stream codec of the container's main
 * audio stream.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;

class ContainerStreamSource extends ReportSection<MediaContainer, StreamCodec> {

    final ReportStatistics owner;

    ContainerStreamSource(ReportStatistics owner, String title) {
        super(title);
        this.owner = owner;
    }

    @Override
    protected StreamCodec extractValue(MediaContainer data) {
        AudioStream audioStream = data.getMainAudioStream();
        // A container without a main audio stream yields null rather than failing.
        if (audioStream == null) {
            return null;
        }

        return audioStream.getStreamCodec();
    }
}
