/*
 * Builds the output stream description for the telecine filter. It copies the stream derived by
 * the base class and marks it interlaced with the field order set by the configured first field:
 * TOP gives top field first and BOTTOM gives bottom field first.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.pipeline.BufferSinkFilter;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;

final class TelecineFilter extends BufferSinkFilter {
    final TelecineField field;

    TelecineFilter(TelecineField field) {
        this.field = field;
    }

    @Override
    protected VideoStream buildConfigFromLink(VideoStream builder) {
        VideoStream result = super.buildConfigFromLink(builder);
        VideoStreamBuilder frameBuilder = new VideoStreamBuilder();
        frameBuilder.fromVideoStream(result);
        switch (field) {
            case TOP:
                frameBuilder.setFieldOrder(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            case BOTTOM:
                frameBuilder.setFieldOrder(ScanType.INTERLACED_BOTTOM_FIELD_FIRST);
                break;
            default:
                // Reachable only if a TelecineField constant has no case here.
                throw new IllegalStateException("unsupported field type " + field);
        }
        return frameBuilder.buildVideoStream();
    }

    @Override
    protected Stream2 convertStream(Stream2 track) {
        // The cast means a stream that is not video fails with ClassCastException.
        return buildConfigFromLink((VideoStream) track);
    }
}
