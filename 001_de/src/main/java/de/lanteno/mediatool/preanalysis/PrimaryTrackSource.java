/*
 * Report section whose value for a media container is the codec type of the first stream that has
 * neither a video codec nor a stream codec.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;

class PrimaryTrackSource extends ReportSection<MediaContainer, Codec2> {

    final ReportStatistics owner;

    PrimaryTrackSource(ReportStatistics owner, String title) {
        super(title);
        this.owner = owner;
    }

    @Override
    protected Codec2 extractValue(MediaContainer data) {
        // Streams are checked in container order, and null is returned when every stream is
        // skipped or there are none.
        for (Stream2 s : data.getStreams()) {
            Codec2 codec = s.getCodecType();
            if (codec instanceof VideoCodec || codec instanceof StreamCodec) {
                continue;
            }

            return codec;
        }

        return null;
    }
}
