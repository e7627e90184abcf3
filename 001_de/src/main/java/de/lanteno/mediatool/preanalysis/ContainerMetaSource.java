/*
 * Report section whose value for a media container is the channel layout of the container's main
 * audio stream.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;

class ContainerMetaSource extends ReportSection<MediaContainer, ChannelLayout> {

    final ReportStatistics owner;

    ContainerMetaSource(ReportStatistics owner, String title) {
        super(title);
        this.owner = owner;
    }

    @Override
    protected ChannelLayout extractValue(MediaContainer data) {
        AudioStream audioStream = data.getMainAudioStream();
        // A container without a main audio stream yields null rather than failing.
        if (audioStream == null) {
            return null;
        }

        return audioStream.getChannelLayout();
    }
}
