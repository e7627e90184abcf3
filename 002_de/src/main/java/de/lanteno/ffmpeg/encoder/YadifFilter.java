/*
 * Deinterlaces video through an FFmpeg filter graph, appending a yadif step built from the mode
 * and parity values to the graph it inherits. The output track copies the linked input but is
 * marked progressive, and transformStream reuses that same derivation. When the enable attribute
 * is false, process skips the graph. It then only rewrites each frame's track, frame params, pts
 * and duration to match the output track and its time base.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.pipeline.BufferSinkFilter;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

/**
 * Deinterlaces video with ffmpeg's {@code yadif} filter.
 *
 * <p>When disabled, frames pass through unchanged apart from their timing, which is converted
 * to the output stream.</p>
 */
public class YadifFilter extends BufferSinkFilter
{
    private final DeinterlaceMode  mode;
    private final FieldParity 	   parity;
    /**
     * Read on every process call, so it can be switched while running.
     */
    private final Attribute2<Boolean> enabled = AttributeFactory.create("enable", Boolean.TRUE, false, Boolean.class, this);

    public YadifFilter(DeinterlaceMode mode, FieldParity parity) {
        Preconditions.checkNotNull(mode, "mode is null");
        Preconditions.checkNotNull(parity, "parity is null");
        this.mode = mode;
        this.parity = parity;
        // Example: FRAME_FOR_EACH_FIELD with AUTODETECT appends "yadif=1:-1".
        getGraph().append("yadif=" + mode.getValue() + ":" + parity.getValue());
    }
    
    @Override
    protected VideoStream buildConfigFromLink(VideoStream stream)
    {
        VideoStream outputStream = super.buildConfigFromLink(stream);
        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.fromVideoStream(outputStream);
        // The yadif output is no longer interlaced, so the track is marked progressive.
        builder.setFieldOrder(ScanType.PROGRESSIVE);
        return builder.buildVideoStream();
    }

    @Override
    public synchronized MediaBuffer process(MediaBuffer frame) {
        if (!enabled.getValue()) {
            // In bypass, a null input yields null and nothing is drained from the graph.
            if (frame == null) {
                return null;
            }

            FrameParameters resultFrameParams = frame.getMetadata(FrameParameters.class);
            VideoStream resultStream = (VideoStream) frame.getMetadata(Stream2.class);

            TimeValue duration = frame.getDuration();
            // The duration is optional; the pts is converted unconditionally.
            if (duration != null) {
                duration = duration.convertTo(((VideoStream) getOutput()).getTimeBase());
            }
            TimeValue pts = frame.getPts().convertTo(((VideoStream) getOutput()).getTimeBase());
            VideoFrameBuilder frameParamsBuilder = new VideoFrameBuilder().setFrame(resultFrameParams).setDuration(duration)
                .setPts(pts);
            // Copies the frame's metadata, then overrides the track and frame params with the
            // output versions.
            MediaBufferBuilder builder = MediaBufferBuilder.from(frame, MetadataMode.PROPAGATE);
            builder.setMetadata(Stream2.class, getOutput());
            builder.setMetadata(FrameParameters.class, frameParamsBuilder.build());
            builder.setPts(pts);
            builder.setDuration(duration);
            return builder.create();
        }

        // When enabled, frames go through the filter graph.
        return super.process(frame);
    }

    @Override
    protected Stream2 transformStream(Stream2 stream) {
        return buildConfigFromLink((VideoStream) stream);
    }

    public Attribute2<Boolean> getEnabled() {
        return enabled;
    }
}
