package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MetadataMode;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.VideoFrameBuilder;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

/**
 * Deinterlaces video with ffmpeg's {@code yadif} filter.
 *
 * <p>When disabled, frames pass through unchanged apart from their timing, which is converted
 * to the output stream.</p>
 */
public class YadifFilter extends VideoSinkFilter
{
    private final DeinterlaceMode  mode;
    private final FieldParity 	   parity;
    private final Attribute2<Boolean> enabled = AttributeFactory.create("enable", Boolean.TRUE, false, Boolean.class, this);

    /**
     * Both arguments are required, and the filter graph is fixed here. For example,
     * FRAME_FOR_EACH_FIELD with TOP_FIELD_FIRST gives "yadif=1:0".
     */
    YadifFilter(DeinterlaceMode mode, FieldParity parity) {
        Preconditions.checkNotNull(mode, "mode is null");
        Preconditions.checkNotNull(parity, "parity is null");
        this.mode = mode;
        this.parity = parity;
        getFilterGraph().set("yadif=" + mode.getValue() + ":" + parity.getValue());
    }
    
    @Override
    protected VideoTrack buildOutputStream(VideoTrack stream)
    {
        VideoTrack outputStream = super.buildOutputStream(stream);
        FrameContextBuilder builder = new FrameContextBuilder();
        builder.from(outputStream);
        // Output is marked progressive, since yadif removes the interlacing.
        builder.scanType(ScanType.PROGRESSIVE);
        return builder.build();
    }

    @Override
    public synchronized MediaBuffer apply(MediaBuffer frame) {
        // Checked on every call, so toggling takes effect on the next frame. When disabled, the
        // frame skips yadif but is retimed to the output track and tagged with it.
        if (!enabled.getValue()) {
            if (frame == null) {
                return null;
            }

            FrameParams resultFrameParams = frame.get(FrameParams.class);
            VideoTrack resultStream = (VideoTrack) frame.get(MediaTrack.class);

            Timestamp2 duration = frame.getDuration();
            // A duration may be absent, while pts is converted unconditionally.
            if (duration != null) {
                duration = duration.convert(((VideoTrack) getOutputStream()).getMetadata());
            }
            Timestamp2 pts = frame.getPts().convert(((VideoTrack) getOutputStream()).getMetadata());
            VideoFrameBuilder frameParamsBuilder = new VideoFrameBuilder().from(resultFrameParams).duration(duration)
                .pts(pts);
            MediaBufferBuilder builder = MediaBufferBuilder.copyOf(frame, MetadataMode.PROPAGATE);
            builder.with(MediaTrack.class, getOutputStream());
            builder.with(FrameParams.class, frameParamsBuilder.build());
            builder.pts(pts);
            builder.duration(duration);
            return builder.build();
        }

        return super.apply(frame);
    }

    @Override
    protected MediaTrack adaptStream(MediaTrack stream) {
        // Stream changes go through the same progressive output track building.
        return buildOutputStream((VideoTrack) stream);
    }

    public Attribute2<Boolean> getEnabled() {
        return enabled;
    }
}
