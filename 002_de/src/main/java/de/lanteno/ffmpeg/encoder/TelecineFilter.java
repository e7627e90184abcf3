package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;

/**
 * Reports the output as interlaced, with the dominance taken from the telecine first field.
 */
final class TelecineFilter extends VideoSinkFilter {
    final TelecineField field;

    TelecineFilter(TelecineField field) {
        this.field = field;
    }

    @Override
    protected VideoTrack buildOutputStream(VideoTrack builder) {
        VideoTrack result = super.buildOutputStream(builder);
        FrameContextBuilder frameBuilder = new FrameContextBuilder();
        frameBuilder.from(result);
        switch (field) {
            case TOP:
                frameBuilder.setScanType(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            case BOTTOM:
                frameBuilder.setScanType(ScanType.INTERLACED_BOTTOM_FIELD_FIRST);
                break;
            // A constant added to TelecineField without a case here fails rather than keeping the
            // input scan type.
            default:
                throw new IllegalStateException("unsupported field type " + field);
        }
        return frameBuilder.build();
    }

    @Override
    protected MediaTrack adaptStream(MediaTrack track) {
        // The cast requires a video track.
        return buildOutputStream((VideoTrack) track);
    }
}
