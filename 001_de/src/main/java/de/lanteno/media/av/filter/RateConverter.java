package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

/**
 * Conforms video to another frame rate without dropping or repeating frames: the stream's rate
 * is multiplied by the rate change and every timestamp divided by it, so 24 fps material with a
 * rate change of 25/24 plays at 25 fps and runs 4% shorter. Output timestamps are in the time
 * base set here, else in the input's.
 */
public class RateConverter extends BaseFilter {

    private final Attribute2<IntRational> rate = AttributeFactory.create("rate", null, false, IntRational.class, this);
    private final Attribute2<TimeBase> timeBase = AttributeFactory.create("timeBase", null, false, TimeBase.class, this);

    private VideoStream outputStream;
    private TimeBase outputTimeBase;
    private double scale;

    public Attribute2<IntRational> rate() {
        return rate;
    }

    public Attribute2<TimeBase> timeBase() {
        return timeBase;
    }

    @Override
    public StageResult configure(Stream2 stream) {
        Preconditions.checkState(stream instanceof VideoStream, getClass().getSimpleName() + " used with non-video stream " + stream);
        Preconditions.checkState(rate.getValue() != null, "Required attribute rate not set");

        VideoStream inputStream = (VideoStream) stream;
        scale = 1.0 / rate.getValue().doubleValue();

        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.fromVideoStream(inputStream);
        builder.setFrameRate(FrameRate.fromRational(inputStream.getFrameRate().multiply(rate.getValue())));
        outputTimeBase = timeBase.getValue() != null ? timeBase.getValue() : inputStream.getTimeBase();
        builder.setTimeBase(outputTimeBase);
        // the stream's start time is read with getDuration() and set with setStartTime(), its
        // duration the other way round
        builder.setStartTime(retime(inputStream.getDuration()));
        builder.setDuration(retime(inputStream.getStartTime()));
        outputStream = builder.buildVideoStream();

        return StageResult.of(outputStream, FrameFilter.Action.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer buffer) {
        MediaBufferBuilder bufferBuilder = MediaBufferBuilder.from(buffer, MetadataMode.PROPAGATE);
        bufferBuilder.setMetadata(Stream2.class, outputStream);
        TimeValue pts = retime(buffer.getPts());
        TimeValue duration = retime(buffer.getDuration());
        bufferBuilder.setPts(pts);
        bufferBuilder.setDuration(duration);

        FrameParameters frame = buffer.findMetadata(FrameParameters.class);
        if (frame != null) {
            VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
            frameBuilder.setFrame(frame);
            frameBuilder.setPts(pts);
            frameBuilder.setDuration(duration);
            bufferBuilder.setMetadata(FrameParameters.class, frameBuilder.build());
        }
        return bufferBuilder.create();
    }

    /**
     * Unset and infinite times stay as they are.
     */
    private TimeValue retime(TimeValue time) {
        if (time == null || !time.isFinite()) {
            return time;
        }
        return time.scale(scale).convertTo(outputTimeBase);
    }
}
