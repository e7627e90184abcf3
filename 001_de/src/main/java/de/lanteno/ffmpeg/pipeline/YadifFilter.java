package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;

/**
 * Deinterlaces with ffmpeg yadif. While disabled, frames bypass it but still get this stage's
 * metadata.
 */
public class YadifFilter extends BufferSinkFilter {
    
    private final YadifMode mode;
    private final FieldParity parity;
    private final Attribute2<Boolean> enabled;

    YadifFilter(YadifMode mode, FieldParity parity) {
        // Enabled by default. The flag is read on every process call, so it can change mid-stream.
        enabled = AttributeFactory.create("enable", true, false, Boolean.class, this);

        Preconditions.checkNotNull(mode, "mode is null");
        Preconditions.checkNotNull(parity, "parity is null");

        this.mode = mode;
        this.parity = parity;

        // Example: FRAME_FOR_EACH_FIELD with AUTODETECT gives "yadif=1:-1".
        getGraph().append("yadif=" + mode.getValue() + ":" + parity.getValue());
    }

    @Override
    protected VideoStream buildConfigFromLink(VideoStream stream) {
        VideoStream s = super.buildConfigFromLink(stream);

        VideoStreamBuilder copy = new VideoStreamBuilder();
        copy.fromVideoStream(s);
        // Output is always described as progressive, even while disabled.
        copy.setFieldOrder(ScanType.PROGRESSIVE);

        return copy.buildVideoStream();
    }

    @Override
    public synchronized MediaBuffer process(MediaBuffer input) {
        // The bypass path converts pts and duration to this stage's stream time base. It swaps in
        // this stage's stream metadata, so downstream sees consistent values either way.
        if (!enabled.getValue()) {
            if (input == null) {
                return null;
            }

            FrameParameters fp = input.getMetadata(FrameParameters.class);
            VideoStream st = (VideoStream) input.getMetadata(Stream2.class);

            TimeValue d = input.getDuration();
            // A missing duration stays null.
            if (d != null) {
                d = d.convertTo(((VideoStream) getOutput()).getLanguage());
            }

            TimeValue pts = input.getPts().convertTo(((VideoStream) getOutput()).getLanguage());

            VideoFrameBuilder frame = new VideoFrameBuilder()
                    .setFrame(fp)
                    .setDuration(d)
                    .setPts(pts);

            input = MediaBufferBuilder.from(input, MetadataMode.PROPAGATE)
                    .setMetadata(Stream2.class, getOutput())
                    .setMetadata(FrameParameters.class, frame.build())
                    .setPts(pts)
                    .setDuration(d)
                    .create();

            return input;
        }
        return super.process(input);
    }

    public Attribute2<Boolean> getEnabled() {
        return enabled;
    }

    @Override
    protected Stream2 transformStream(Stream2 stream) {
        return buildConfigFromLink((VideoStream) stream);
    }
}
