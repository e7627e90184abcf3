package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;

/**
 * Video filter whose output track reports the interlaced scan type that results from its
 * tinterlace mode.
 */
final class TinterlaceFilter extends VideoSinkFilter {
    final FieldMode mode;

    TinterlaceFilter(FieldMode mode) {
        this.mode = mode;
    }

    @Override
    protected VideoTrack buildOutputStream(VideoTrack builder) {
        VideoTrack result = super.buildOutputStream(builder);
        // The base result is copied into a builder so only the scan type changes.
        FrameContextBuilder frameBuilder = new FrameContextBuilder();
        frameBuilder.from(result);
        // Every listed mode except INTERLEAVE_BOTTOM ends up top field first; any other mode keeps
        // the base scan type.
        switch (mode) {
            case MERGE:
                frameBuilder.setScanType(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            case DROP_ODD:
            case DROP_EVEN:
                frameBuilder.setScanType(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            case PAD:
                frameBuilder.setScanType(ScanType.INTERLACED_TOP_FIELD_FIRST);
            case INTERLEAVE_TOP:
                // lines are interlaced, top field first
                frameBuilder.setScanType(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            case INTERLEAVE_BOTTOM:
                // lines are interlaced, bottom field first
                frameBuilder.setScanType(ScanType.INTERLACED_BOTTOM_FIELD_FIRST);
                break;
            case INTERLEAVEX2:
                frameBuilder.setScanType(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            default:
                // never reached
                break;
        }
        return frameBuilder.build();
    }


    @Override
    protected MediaTrack adaptStream(MediaTrack track) {
        // The cast requires a video track; any other track throws ClassCastException.
        return buildOutputStream((VideoTrack) track);
    }

}
