/*
 * Wraps one stream of an ffmpeg format context, copies the stream's metadata dictionary into a map
 * when it is constructed, and turns the stream into a track. For data streams whose codec tag is
 * tmcd or rtmd, buildStream returns null, so callers get no track. Every other stream is built by
 * a DataStreamBuilder that the inherited populateBuilder fills.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.content.InputSource2;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.pipeline.demux.StreamIndex;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.DataStreamBuilder;

import java.util.Map;

public class DataStream extends MediaStreamReader
{
    static final FourCC TIMECODE_TAG = FourCC.fromString("tmcd");
    static final FourCC RTMD_TAG = FourCC.fromString("rtmd");

    final Map<String, String> metadata;

    DataStream(InputSource2 input, AVFormatContext formatContext, AVStream stream, StreamIndex streamIndex)
    {
        super(input, formatContext, stream, streamIndex);
        metadata = AVDictionary.avDictToMap(stream.metadata());
    }

    @Override
    public Track buildStream()
    {
        // no stream for "tmcd" and "rtmd" data streams
        if (mediaType == AVMediaType.AVMEDIA_TYPE_DATA)
        {
            // The tags are checked only for data streams, so a stream of another media type with
            // either tag still gets a track.
            if (TIMECODE_TAG.equals(codecTag) || RTMD_TAG.equals(codecTag))
            {
                return null;
            }
        }

        final DataStreamBuilder builder = new DataStreamBuilder();
        populateBuilder(builder);

        return builder.buildDataStream();
    }
}
