/*
 * Builds the output stream description for the tinterlace filter. It copies the stream derived by
 * the base class and sets its field order from the configured field mode. INTERLEAVE_BOTTOM gives
 * bottom field first, and every other mode listed in the switch gives top field first.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.pipeline.BufferSinkFilter;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;

final class TinterlaceFilter extends BufferSinkFilter {
    final FieldMode mode;

    TinterlaceFilter(FieldMode mode) {
        this.mode = mode;
    }

    @Override
    protected VideoStream buildConfigFromLink(VideoStream builder) {
        VideoStream result = super.buildConfigFromLink(builder);
        VideoStreamBuilder frameBuilder = new VideoStreamBuilder();
        frameBuilder.fromVideoStream(result);
        // A mode without a case keeps the field order copied from the base stream.
        switch (mode) {
            case MERGE:
                frameBuilder.setFieldOrder(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            case DROP_ODD:
            case DROP_EVEN:
                frameBuilder.setFieldOrder(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            // PAD sets the order and then continues into the INTERLEAVE_TOP case, which sets the
            // same order again.
            case PAD:
                frameBuilder.setFieldOrder(ScanType.INTERLACED_TOP_FIELD_FIRST);
            case INTERLEAVE_TOP:
                // lines are interlaced, top field first
                frameBuilder.setFieldOrder(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            case INTERLEAVE_BOTTOM:
                // lines are interlaced, bottom field first
                frameBuilder.setFieldOrder(ScanType.INTERLACED_BOTTOM_FIELD_FIRST);
                break;
            case INTERLEAVEX2:
                frameBuilder.setFieldOrder(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            default:
                // never reached
                break;
        }
        return frameBuilder.buildVideoStream();
    }


    @Override
    protected Stream2 convertStream(Stream2 track) {
        // The cast means a stream that is not video fails with ClassCastException.
        return buildConfigFromLink((VideoStream) track);
    }

}
