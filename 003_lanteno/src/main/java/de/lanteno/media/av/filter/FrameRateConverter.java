/*
 * Resamples a video track to a target frame rate. It drops input frames that arrive too early for
 * the next output slot, and it re-emits a retained input frame when that frame also covers the
 * following slot. configure must run first, because it builds the output track and the output
 * frame duration that process relies on. process is called once per input buffer; with a null or
 * end-of-stream buffer it keeps draining the retained frame. getSourceFramePresentationTime maps
 * an output pts to the input pts that should supply it, and process compares that result with the
 * incoming pts.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.filter.FrameFilter.Decision;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import de.lanteno.attribute.Attribute;
import de.lanteno.attribute.Attributes;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoFrame;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.math.MathUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameRateConverter extends BaseFilter {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private Attribute<FrameRate> targetFrameRate;
    private Attribute<TimeBase> targetTimebase;
    /**
     * Allowed gap, in seconds, between an input pts and the pts required for the current output
     * slot; the default is 1/10000.
     */
    private Attribute<Double> timestampTolerance = Attributes.create("timestampTolerance", 1/10_000d, false, Double.class, this);

    private VideoTrack outputStream;
    private VideoTrack inputStream;

    /**
     * Pts of the first input buffer; getSourceFramePresentationTime refuses to run until the first
     * process call has set it.
     */
    private RationalTime inStreamStartTime = null;
    private RationalTime outStreamStartTime = null;
    /**
     * One frame at the output rate, set in configure; it steps from slot to slot and becomes each
     * output buffer's duration.
     */
    private RationalTime frameDuration = null;

    /**
     * Pts of the most recently emitted output frame, so the slot being filled is this plus
     * frameDuration; it stays null until the first buffer.
     */
    private RationalTime nextOutputTime = null;

    /**
     * Input buffer retained because it also supplies the next slot; it is emitted again on later
     * calls and released once the mapping moves on.
     */
    private MediaBuffer repeatBuffer;

    public FrameRateConverter() {
        targetFrameRate = Attributes.create("targetFrameRate", null, false, FrameRate.class, this);
        targetTimebase = Attributes.create("targetTimebase", null, false, TimeBase.class, this);
    }

    public Attribute<FrameRate> getTargetFrameRate() {
        return targetFrameRate;
    }

    public Attribute<TimeBase> getTargetTimebase() {
        return targetTimebase;
    }

    public Attribute<Double> getTimestampTolerance() {
        return timestampTolerance;
    }

    @Override
    public Decision configure(Track stream) {
        Preconditions.checkState(stream instanceof VideoTrack, getClass().getSimpleName() + " used with non-video stream " + stream);
        Preconditions.checkState(targetFrameRate.getValue() != null, "Required attribute targetFrameRate not set");

        inputStream = (VideoTrack)stream;

        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.copyFrom(inputStream);
        builder.setFrameRate(targetFrameRate.getValue());

        TimeBase timebase = resolveTimebase();

        logger.debug("Input frame rate {}, timebase {}", inputStream.getFrameRate(), inputStream.getTimeBase());
        logger.debug("Target frame rate {}, timebase {}", targetFrameRate.getValue(), timebase);

        builder.setTimeBase(timebase);

        outputStream = builder.build();

        this.frameDuration = RationalTime.ofFrameRate(1L, outputStream.getFrameRate());

        return Decision.of(outputStream, Action.APPLY, Delivery.INSERT);
    }

    @Override
    public MediaBuffer process(MediaBuffer inBuffer) {
        // End of stream is treated like missing input, so a retained frame can still be flushed;
        // with nothing retained the call returns null.
        if (FlowControl.isEos(inBuffer)) {
            inBuffer = null;
        }

        if (inBuffer == null && this.repeatBuffer == null) {
            return null;
        }

        logger.trace("Processing in buffer {}", inBuffer);
        Preconditions.checkArgument(inBuffer == null || !inBuffer.getPts().equals(RationalTime.INVALID), "Input buffer with invalid PTS: %s", inBuffer);

        MediaBuffer outBuffer = null;

        RationalTime inPts = inBuffer != null ? inBuffer.getPts() : null;
        RationalTime outPts = nextOutputTime != null ? nextOutputTime.plus(frameDuration) : null;

        // The first non-null buffer is always emitted and anchors the mapping: its pts, rescaled
        // to the output timebase, becomes the first output pts.
        if (nextOutputTime == null) {
            outBuffer = inBuffer;

            this.inStreamStartTime = outBuffer.getPts();
            this.outStreamStartTime = inStreamStartTime.rescale(outputStream.getTimeBase());

            outPts = this.outStreamStartTime;

            logger.debug("Using first in-frame at {} for out frame at {}", inPts, outPts);
        } else if (this.repeatBuffer != null) {
            logger.debug("Repeating in-frame at {} as out frame at {}", this.repeatBuffer.getPts(), outPts);

            outBuffer = this.repeatBuffer;
        } else {
            // check if in frame pts is close enough
            RationalTime requiredInPts = getSourceFramePresentationTime(outPts, inBuffer);

            // An input earlier than the required pts is dropped and the call returns null; a later
            // one throws. E.g. 50 fps in, 25 fps out: after frame 0 the slot is 0.04, input 0.02
            // maps to required 0.04 and is skipped, and input 0.04 matches.
            if (isWithinTolerance(inPts, requiredInPts)) {
                logger.debug("Using in-frame at {} as out frame at {}", inPts, outPts);

                outBuffer = inBuffer;
            } else if (inPts.isBefore(requiredInPts)) {
                logger.debug("skipping in-frame at {}, too early for out frame at {}", inPts, outPts); 
            } else {
                throw new IllegalStateException("in-buffer at " + inPts + " after next expected presentation time " + outPts);
            }
        }

        boolean clearRepeatBuffer = false;

        if (outBuffer != null) {
            RationalTime nextOutPts = outPts.plus(frameDuration);
            logger.trace("Next output frame pts: {}", nextOutPts);

            // Mapping both this slot and the next through the same buffer tells whether it must be
            // shown again. E.g. 25 fps in, 50 fps out: frame 0 maps slots 0 and 0.02 to pts 0, so
            // it is kept; at slot 0.02 the next slot maps to 0.04, so it is released.
            RationalTime nextRequiredInPts = getSourceFramePresentationTime(nextOutPts, outBuffer);
            RationalTime requiredInPts = getSourceFramePresentationTime(outPts, outBuffer);

            logger.trace("Required source frame pts: {}", requiredInPts);
            logger.trace("Next output frame's required source frame pts: {}", nextRequiredInPts);

            if (nextRequiredInPts.equals(requiredInPts)) { 
                logger.trace(
                    "Buffer at {}, now used to output frame at {} will also map to next output frame at {}, keeping it for repetition", 
                    outBuffer.getPts(),
                    outPts,
                    nextOutPts
                );

                // Retain only once; emitting the same retained buffer again must not add another
                // reference.
                if (this.repeatBuffer != outBuffer) {
                    this.repeatBuffer = outBuffer;

                    logger.trace("Storing current buffer to publish as repeated frame {}", this.repeatBuffer);
                    this.repeatBuffer.retain();
                }
            } else if (this.repeatBuffer != null) {
                // Release waits until the output is built, because outBuffer may be the retained
                // buffer itself.
                clearRepeatBuffer = true;
            }

            nextOutputTime = outPts;

            logger.trace("Going to emit buffer from source at {} for target at {}, {}", outBuffer.getPts(), outPts, outBuffer);

            // The output carries the source data and propagated metadata, restamped with the
            // output track, the slot's pts and one output frame duration in the output timebase.
            MediaBufferBuilder builder = MediaBufferBuilder.from(outBuffer, MetadataMode.PROPAGATE);
            builder.setMetadata(Track.class, outputStream);

            VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
            frameBuilder.copyFrom(outBuffer.getExtension(VideoFrame.class));

            RationalTime framePts = outPts.rescale(outputStream.getTimeBase());
            frameBuilder.setPts(framePts);

            RationalTime frameDur = frameDuration.rescale(outputStream.getTimeBase());
            frameBuilder.setDuration(frameDur);
            builder.setDuration(frameDur);

            builder.setMetadata(VideoFrame.class, frameBuilder.build());
            builder.setPts(framePts);

            outBuffer = builder.create();

            if (clearRepeatBuffer) {
                logger.trace("Releasing repeated frame {}", this.repeatBuffer);
                this.repeatBuffer.release();
                this.repeatBuffer = null;
            }

            logger.trace("Returning buffer {}", outBuffer);
            return outBuffer;
        } else {
            return null;
        }
    }

    /**
     * Compares seconds rather than ticks, so pts in different timebases can still match.
     */
    private boolean isWithinTolerance(RationalTime a, RationalTime b) {
        return MathUtil.withinTolerance(
            a.toSeconds(),
            b.toSeconds(), 
            timestampTolerance.getValue());

    }

    /**
     * Picks the input pts for slot outPts against one frame. If the slot lies inside the frame, or
     * within half a frame duration of its start, it returns the frame's pts. If the slot lies
     * before that window, it returns NEG_INFINITY. Otherwise it returns the frame's end, meaning a
     * later frame is needed.
     */
    private RationalTime getSourceFramePresentationTime(RationalTime outPts, MediaBuffer frame) {
        Preconditions.checkState(inStreamStartTime != null, "getSourceFramePresentationTime called before inStreamStartTime has been set");

        RationalTime inToleranceBuffer = withDoubledTimebase(frame.getDuration());

        RationalTime relativeInPts = frame.getPts();

        Range<RationalTime> inRange = Range.closedOpen(
            frame.getPts(),
            frame.getPts().plus(frame.getDuration()));

        Range<RationalTime> shiftedInRange = Range.closedOpen(
            frame.getPts().minus(inToleranceBuffer),
            frame.getPts().plus(inToleranceBuffer));

        if (inRange.encloses(Range.closedOpen(outPts, outPts.plus(frameDuration)))) {
            return relativeInPts;
        } else if (shiftedInRange.contains(outPts)) {
            // mapped into existing frame, repeat
            return relativeInPts;
        } else if (outPts.isBefore(shiftedInRange.upperEndpoint())) {
            // mapped between frames, not flowing forward yet
            return RationalTime.NEG_INFINITY;
        } else {
            // fetch another frame, flowing forward
            return relativeInPts.plus(frame.getDuration());
        }
    }

    // same ticks over a doubled denominator, i.e. half of the given duration
    private RationalTime withDoubledTimebase(RationalTime duration) {
        return RationalTime.of(duration.ticks, TimeBase.of(duration.timebase.getNumerator(), duration.timebase.getDenominator() * 2L));
    }

    /**
     * Uses the configured timebase when set, otherwise one derived from the target frame rate's
     * rational value.
     */
    private TimeBase resolveTimebase() {
        return targetTimebase.getValue() != null ? 
            targetTimebase.getValue() :
            TimeBase.fromRational(targetFrameRate.getValue().getRational());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("targetFrameRate", targetFrameRate.getValue())
            .add("targetTimebase", targetTimebase.getValue())
            .omitNullValues()
            .toString();
    }
}
