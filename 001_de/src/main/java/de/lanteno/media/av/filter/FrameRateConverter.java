package de.lanteno.media.av.filter;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.math.MathUtil;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a video stream to a target frame rate by repeating or skipping input frames.
 */
public class FrameRateConverter extends BaseFilter {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private Attribute2<FrameRate> targetFrameRate;
    private Attribute2<TimeBase> targetTimebase;
    private Attribute2<Double> timestampTolerance = AttributeFactory.create("timestampTolerance", 0.0001, false, Double.class, this);

    private TimeValue inStreamStartTime = null;
    private TimeValue firstOutFramePts = null;

    private TimeValue frameDuration = null;
    private TimeValue nextOutputPts = null;
    private VideoStream outputStream;
    private VideoStream inputStream;

    private MediaBuffer repeatedBuffer;

    public FrameRateConverter() {
        targetFrameRate = AttributeFactory.create("targetFrameRate", null, false, FrameRate.class, this);
        targetTimebase = AttributeFactory.create("targetTimebase", null, false, TimeBase.class, this);
    }

    public Attribute2<FrameRate> getTargetFrameRate() {
        return targetFrameRate;
    }

    public Attribute2<TimeBase> getTargetTimebase() {
        return targetTimebase;
    }

    /**
     * @return tolerance used when comparing presentation timestamps
     */
    public Attribute2<Double> getTimestampTolerance() {
        return timestampTolerance;
    }

    @Override
    public StageResult configure(Stream2 stream) {

        Preconditions.checkState(stream instanceof VideoStream, getClass().getSimpleName() + " used with non-video stream " + stream);
        Preconditions.checkState(targetFrameRate.getValue() != null, "Required attribute targetFrameRate not set");

        inputStream = ((VideoStream) stream);

        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.fromVideoStream(inputStream);
        builder.setFrameRate(targetFrameRate.getValue());

        TimeBase timebase = resolveTargetTimebase();

        logger.debug("Input frame rate {}, timebase {}", inputStream.getFrameRate(), inputStream.getTimeBase());
        logger.debug("Target frame rate {}, timebase {}", targetFrameRate.getValue(), timebase);

        builder.setTimeBase(timebase);

        outputStream = builder.buildVideoStream();
        frameDuration = TimeValue.ofRate(1L, outputStream.getFrameRate());

        return StageResult.of(outputStream, FrameFilter.Action.APPLY, FrameFilter.Delivery.INSERT);
    }

    @Override
    public MediaBuffer process(MediaBuffer buffer) {

        // End of stream is handled like a missing input, so a buffer still held for repetition can
        // be emitted on this call.
        if (FlowControl.isEos(buffer)) {
            buffer = null;
        }

        if (buffer == null && repeatedBuffer == null) {
            // No buffer from input nor one waiting to be repeated, nothing to do
            return null;
        }

        logger.trace("Processing in buffer {}", buffer);

        // Every real input needs a valid PTS because it is mapped onto the output time grid.
        Preconditions.checkArgument(buffer == null || !buffer.getPts().equals(TimeValue.INVALID), "Input buffer with invalid PTS: %s", buffer);

        MediaBuffer outBuffer = null;

        // The presentation time of the in-buffer as it was given to us from upstream filter
        TimeValue inPts = buffer != null ? buffer.getPts() : null;

        // The buffer presentation time we are going to output
        TimeValue outPts = nextOutputPts != null ? nextOutputPts.plus(frameDuration) : null;

        // Each out-frame pts is mapped to an in-frame; a stored buffer is repeated while it still maps to the next out-frame
        if (nextOutputPts == null) {
            // First call: Consume the absolutely first in buffer to output the absolutely first out buffer
            outBuffer = buffer;
            // nextOutputPts and repeatedBuffer are only set together further down, so on the first
            // call repeatedBuffer is null and the early return guarantees a non-null buffer.
            inStreamStartTime = outBuffer.getPts();
            // This anchors the output grid: every later out PTS is this value plus whole multiples
            // of frameDuration.
            firstOutFramePts = inStreamStartTime.convertTo(outputStream.getTimeBase()); // first output PTS equals first timestamp
            outPts = firstOutFramePts;
            logger.debug("Using first in-frame at {} for out frame at {}", inPts, outPts);
        } else if (repeatedBuffer != null) {
            // Output next frame by repeating the buffer we used for the previous output, still sitting in repeatedBuffer
            logger.debug("Repeating in-frame at {} as out frame at {}", repeatedBuffer.getPts(), outPts);
            outBuffer = repeatedBuffer;
        } else {

            // This is the normal case: select the in buffer to use for output
            TimeValue nextPts = getSourceFramePts(outPts, buffer);

            // repeatedBuffer is null here, so the early return guarantees that buffer and inPts
            // are non-null.
            if (isWithinTolerance(inPts, nextPts)) {
                // The current in buffer serves as the next out frame
                logger.debug("Using in-frame at {} as out frame at {}", inPts, outPts);
                outBuffer = buffer;
            } else if (inPts.isLessThan(nextPts)) {
                // We just drop the frame, too early
                logger.debug("skipping in-frame at {}, too early for out frame at {}", inPts, outPts);
            } else {
                throw new IllegalStateException("in-buffer at " + inPts + " after next expected presentation time " + outPts);
            }
        }

        boolean releaseRepeated = false;

        if (outBuffer != null) {

            // let's check if the output buffer can be reused to output another frame
            TimeValue nextOutPts = outPts.plus(frameDuration);
            logger.trace("Next output frame pts: {}", nextOutPts);

            // Which frame should we use for next
            TimeValue nextRequiredSrc = getSourceFramePts(nextOutPts, outBuffer);
            // Which frame do we currently use
            TimeValue requiredSrc = getSourceFramePts(outPts, outBuffer);

            logger.trace("Required source frame pts: {}", requiredSrc);
            logger.trace("Next output frame's required source frame pts: {}", nextRequiredSrc);
            // Equal source times for this and the next out PTS mean the same in-frame also serves
            // the next output, so it is held instead of waiting for new input.
            if (nextRequiredSrc.equals(requiredSrc)) {
                // So we can reuse this frame next call to output another out frame
                logger.trace("Buffer at {}, now used to output frame at {} will also map to next output frame at {}, keeping it for repetition", outBuffer.getPts(), outPts, nextOutPts);
                // Retain only when a different buffer is stored, so a buffer kept across several
                // repeats holds one reference, balanced by the single release below.
                if (repeatedBuffer != outBuffer) {
                    repeatedBuffer = outBuffer;
                    logger.trace("Storing current buffer to publish as repeated frame {}", repeatedBuffer);
                    repeatedBuffer.retain();
                }
            } else if (repeatedBuffer != null) {
                // The stored buffer is released after the new buffer has been created
                releaseRepeated = true;
            }

            // Holds the PTS just emitted; the next call gets its out PTS by adding frameDuration
            // to it.
            nextOutputPts = outPts;

            logger.trace("Going to emit buffer from source at {} for target at {}, {}", outBuffer.getPts(), outPts, outBuffer);

            MediaBufferBuilder bufferBuilder = MediaBufferBuilder.from(outBuffer, MetadataMode.PROPAGATE);
            bufferBuilder.setMetadata(Stream2.class, outputStream);

            VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
            frameBuilder.setFrame(outBuffer.getMetadata(FrameParameters.class));
            // Convert to the output time base
            TimeValue pts = outPts.convertTo(outputStream.getTimeBase());
            frameBuilder.setPts(pts);
            TimeValue duration = frameDuration.convertTo(outputStream.getTimeBase());
            frameBuilder.setDuration(duration);
            bufferBuilder.setDuration(duration);
            bufferBuilder.setMetadata(FrameParameters.class, frameBuilder.build());
            bufferBuilder.setPts(pts);

            MediaBuffer result = bufferBuilder.create();

            // The release comes after create so the stored buffer keeps its reference while the
            // result is built from it. releaseRepeated is only set when outBuffer is
            // repeatedBuffer.
            if (releaseRepeated) {
                logger.trace("Releasing repeated frame {}", repeatedBuffer);
                repeatedBuffer.release();
                repeatedBuffer = null;
            }

            logger.trace("Returning buffer {}", result);

            return result;
        }
        // No output when the in-frame was skipped as too early.
        return null;
    }

    /**
     * Absolute tolerance in seconds; the default is 0.0001 s.
     */
    private boolean isWithinTolerance(TimeValue first, TimeValue second) {
        return MathUtil.withinTolerance(first.getSeconds(), second.getSeconds(), timestampTolerance.getValue().doubleValue());
    }

    /**
     * Maps an out PTS onto the buffer's time span. The result is the buffer's own PTS if the out
     * frame lies inside its span or within half a duration of its PTS. It is the buffer's end time
     * if the out PTS is at or past that half-duration mark, and NEGATIVE_INFINITY if it is
     * earlier. Example: PTS 1.00 s with duration 0.04 s gives 1.00 for 1.01, 1.04 for 1.03 and
     * NEGATIVE_INFINITY for 0.97.
     */
    private TimeValue getSourceFramePts(TimeValue inPts, MediaBuffer buffer) {
        Preconditions.checkState(inStreamStartTime != null, "getSourceFramePresentationTime called before inStreamStartTime has been set");

        // Half the buffer duration, used as the window on each side of the buffer PTS.
        TimeValue shift = withDoubledTimebase(buffer.getDuration());

        TimeValue pts = buffer.getPts();

        Range frameRange = Range.closedOpen(buffer.getPts(), buffer.getPts().plus(buffer.getDuration()));
        Range toleranceRange = Range.closedOpen(buffer.getPts().minus(shift), buffer.getPts().plus(shift));

        if (frameRange.encloses(Range.closedOpen(inPts, inPts.plus(frameDuration)))) {
            return pts;
        }

        if (toleranceRange.contains(inPts)) {
            return pts;
        }

        // Reaching here means inPts lies outside the half-duration window, either at or after its
        // upper end or before its lower end.
        if (!inPts.isLessThan((TimeValue) toleranceRange.upperEndpoint())) {
            return pts.plus(buffer.getDuration());
        }

        return TimeValue.NEGATIVE_INFINITY;
    }

    // Same ticks at a time base with doubled denominator, i.e. half the value
    private TimeValue withDoubledTimebase(TimeValue value) {
        // Example: 3 ticks at 1/25 s, which is 0.12 s, become 3 ticks at 1/50 s, which is 0.06 s.
        return TimeValue.of(value.ticks, TimeBase.of(value.timebase.getNumerator(), value.timebase.getDenominator() * 2L));
    }

    private TimeBase resolveTargetTimebase() {
        // Without an explicit targetTimebase, the output time base is derived from the target
        // frame rate's own time base.
        return targetTimebase.getValue() != null ? targetTimebase.getValue() : targetFrameRate.getValue().getTimeBase();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("targetFrameRate", targetFrameRate.getValue()).add("targetTimebase", targetTimebase.getValue()).omitNullValues().toString();
    }
}
