/*
 * Turns a container stream into a data stream descriptor, except for data streams tagged "tmcd",
 * which produce none.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.io.MediaSource;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.info.StreamDescriptor;
import de.lanteno.media.av.info.builder.DataStreamBuilder;

public class TimecodeStream extends MediaStream {

    private static final FourCC TIMECODE_TAG = FourCC.of("tmcd");

    TimecodeStream(MediaSource info, AVFormatContext formatContext, AVStream stream) {
        super(info, formatContext, stream);
    }

    @Override
    public StreamDescriptor toStream() {
        // Data streams with the timecode tag return null; every other stream is filled in through
        // populate and built as a data stream.
        if (mediaType == AVMediaType.AVMEDIA_TYPE_DATA && TIMECODE_TAG.equals(codecTag)) {
            return null;
        }
        DataStreamBuilder builder = new DataStreamBuilder();
        populate(builder);
        return builder.build();
    }
}
