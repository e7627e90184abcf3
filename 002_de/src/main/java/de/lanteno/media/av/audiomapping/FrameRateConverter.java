/*
 * Converts a video track to a constant output frame rate by deciding, for each output slot, which
 * input frame covers it. configure builds the output track and the fixed output frame duration,
 * and must run before process, which relies on both. process walks output slots one frame duration
 * apart, starting at the first input PTS. An input frame matching the current slot is emitted,
 * earlier ones are dropped, and a frame that also covers the next slot is retained and emitted
 * again on later calls. Each emitted buffer is built from the chosen frame with the slot's PTS and
 * the output frame duration.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import de.lanteno.math.MathUtils;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MetadataMode;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.VideoFrameBuilder;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * This filter converts a video track to a fixed output frame rate. Input frames are repeated or skipped depending on
 * their presentation times and durations; in-frames need to have valid PTS values.
 */
public class FrameRateConverter extends BaseFilter
{
    private Logger logger = LoggerFactory.getLogger(getClass());

    private Attribute2<FrameRate> targetFrameRate;
    private Attribute2<TimeBase> targetTimebase;
    /**
     * How much diff two timestamps (in seconds) may have and still considered equal.
     */
    private Attribute2<Double> timestampTolerance = AttributeFactory
            .create("timestampTolerance", 0.0001, false, Double.class, this);

    // PTS of the first input frame
    private Timestamp2 inStreamStartTime = null;
    /**
     * The first input PTS expressed in the output track's timebase; it becomes the first output
     * slot.
     */
    private Timestamp2 firstOutputPts = null;
    /**
     * Length of one output slot, set by configure; each slot starts this far after the previous
     * one.
     */
    private Timestamp2 frameDuration = null;
    // keeps track of last value we returned
    private Timestamp2 lastOutputPts = null;
    private VideoTrack outStream;
    private VideoTrack inStream;
    /**
     * An input frame held under its own reference because it also covers the next output slot; it
     * is released once a following slot needs a different source frame.
     */
    private MediaBuffer repeatedFrame;

    public FrameRateConverter()
    {
        targetFrameRate = AttributeFactory
                .create("targetFrameRate", null, false, FrameRate.class, this);
        targetTimebase = AttributeFactory
                .create("targetTimebase", null, false, TimeBase.class, this);
    }

    public Attribute2<FrameRate> getTargetFrameRate()
    {
        return targetFrameRate;
    }

    public Attribute2<TimeBase> getTargetTimebase()
    {
        return targetTimebase;
    }

    public Attribute2<Double> getTimestampTolerance()
    {
        return timestampTolerance;
    }

    @Override
    public FilterResult configure(MediaTrack stream)
    {
        Preconditions
                .checkState(stream instanceof VideoTrack,
                        getClass().getSimpleName() + " " + "used with non-video stream " + stream);
        // Without a target frame rate neither the output track nor the slot length can be built,
        // so configure fails with IllegalStateException.
        Preconditions.checkState(targetFrameRate.getValue() != null,
                "Required attribute targetFrameRate not set");

        inStream = (VideoTrack) stream;
        // The output track starts as a copy of the input track, with only its frame rate and
        // timebase replaced.
        FrameContextBuilder b = new FrameContextBuilder();
        b.from(inStream);
        b.setFrameRate(targetFrameRate.getValue());
        final TimeBase targetClock = resolveTimebase();
        logger.debug("Input frame rate {}, timebase {}", inStream.getChromaLocation(), inStream.getMetadata());
        logger.debug("Target frame rate {}, timebase {}", targetFrameRate.getValue(), targetClock);
        b.setTimebase(targetClock);
        outStream = b.build();

        // Taken as one tick at the rate from outStream.getChromaLocation(), giving the spacing
        // between output slots.
        frameDuration = Timestamp2.ofTicksAtFrameRate(1L, outStream.getChromaLocation());
        return FilterResult.withStreamAndType(outStream, FilterAction.APPLY, ProtocolType.INSERT);
    }

    @Override
    public MediaBuffer process(MediaBuffer buf)
    {
        // An end-of-stream marker is treated like missing input, so remaining repeats of a held
        // frame are still emitted while draining.
        if (FlowControl.isEos(buf))
        {
            buf = null;
        }
        // With nothing held and no input there is nothing to emit, which is also the result for
        // EOS when no frame is held.
        if (buf == null && repeatedFrame == null)
        {
            return null;
        }

        logger.trace("Processing in buffer {}", buf);
        // An undefined input PTS throws IllegalArgumentException, because slot mapping compares
        // input times.
        Preconditions.checkArgument(buf == null || !buf.getPts()
                        .equals(Timestamp2.UNDEFINED),
                "Input buffer with invalid PTS: %s", buf);
        MediaBuffer out = null;
        Timestamp2 inTime = buf != null ? buf.getPts() : null;

        // The slot to fill now is one slot length after the last emitted one; on the first call it
        // is set below from the input PTS instead.
        Timestamp2 nextExpectedTime = lastOutputPts != null ? lastOutputPts.plus(frameDuration) : null;
        // first frame case
        if (lastOutputPts == null)
        {
            // Before the first output no frame can be held, so buf is non-null here; its PTS
            // anchors all later slots.
            out = buf;
            this.inStreamStartTime = out.getPts();
            this.firstOutputPts = inStreamStartTime.convert(outStream.getMetadata());
            nextExpectedTime = firstOutputPts;
            logger.debug("Using first in-frame at {} for out frame at {}", inTime, nextExpectedTime);
        }
        else
        // timespan, map to repeated frame
        if (repeatedFrame != null)
        {
            logger.debug("Repeating in-frame at {} as out frame at {}", repeatedFrame.getPts(), nextExpectedTime);
            // While a frame is held, that frame fills the slot.
            out = repeatedFrame;
        }
        else
        // subsequent case
        {
            // Asks which source time this buffer would stand for in the slot; if its own PTS
            // matches, it is the right source frame.
            Timestamp2 mappedInTime = getSourceFramePresentationTime(nextExpectedTime, buf);
            if (withinTolerance(inTime, mappedInTime))
            {
                logger.debug("Using in-frame at {} as out frame at {}", inTime, nextExpectedTime);
                out = buf;
            }
            else
            // incoming frame is earlier than the mapped source time, skip it
            if (inTime.isBefore(mappedInTime))
            {
                // out stays null, so the call returns null and the frame is dropped without being
                // held.
                logger.debug("skipping in-frame at {}, too early for out frame at {}", inTime, nextExpectedTime);
            }
            else
            {
                // A later input cannot fill this slot, so processing stops with
                // IllegalStateException.
                throw new IllegalStateException(
                        "in-buffer at " + inTime + " after next expected presentation time " + nextExpectedTime);
            }
        }

        boolean releaseRepeated = false;
        if (out != null)
        {
            // Checks whether the same frame also covers the following slot, by comparing the
            // source times it maps to for both slots.
            Timestamp2 theFrameAfterNextOutPts = nextExpectedTime.plus(frameDuration);
            logger.trace("Next output frame pts: {}", theFrameAfterNextOutPts);
            Timestamp2 mappedInTimeForTheFrameBehind = getSourceFramePresentationTime(theFrameAfterNextOutPts, out);
            Timestamp2 mappedInTimeForCurrentFrame = getSourceFramePresentationTime(nextExpectedTime, out);
            logger.trace("Required source frame pts: {}", mappedInTimeForCurrentFrame);
            logger.trace("Next output frame's required source frame pts: {}", mappedInTimeForTheFrameBehind);
            // With 40 ms input frames and 20 ms slots, a frame at 0 maps to 0 for both slot 0 and
            // slot 20, so it is held; when it fills slot 20, the next slot at 40 maps to 40, so
            // the hold ends.
            if (mappedInTimeForTheFrameBehind.equals(mappedInTimeForCurrentFrame))
            {
                logger.trace(
                        "Buffer at {}, now used to output frame at {} will also map to next output frame at {}, keeping it for repetition",
                        out.getPts(), nextExpectedTime, theFrameAfterNextOutPts);
                // Retains only when a new frame starts being held, so later calls that reuse the
                // same held frame add no extra references.
                if (repeatedFrame != out)
                {
                    repeatedFrame = out;
                    logger.trace("Storing current buffer to publish as repeated frame {}", repeatedFrame);
                    repeatedFrame.retain();
                }
            }
            else
            {
                // the repeated frame is no longer needed after this output
                if (repeatedFrame != null)
                {
                    releaseRepeated = true;
                }
            }

            lastOutputPts = nextExpectedTime;
            logger.trace("Going to emit buffer from source at {} for target at {}, {}",
                    out.getPts(), nextExpectedTime, out);
            // The output starts from the source buffer with metadata propagated; then track, frame
            // parameters, PTS and duration are overridden to describe the slot.
            MediaBufferBuilder outBuilder = MediaBufferBuilder.of(out, MetadataMode.PROPAGATE);
            outBuilder.setMetadata(MediaTrack.class, outStream);
            VideoFrameBuilder fb = new VideoFrameBuilder();
            fb.from(out.get(FrameParams.class));

            Timestamp2 newPts;
            newPts = nextExpectedTime.convert(outStream.getMetadata());
            fb.setPts(newPts);
            Timestamp2 dur = frameDuration.convert(outStream.getMetadata());
            fb.setDuration(dur);
            outBuilder.setDuration(dur);
            outBuilder.setMetadata(FrameParams.class, fb.build());
            outBuilder.setPts(newPts);
            MediaBuffer toReturn = outBuilder.build();
            // The release comes after build because out may be the held frame itself, which must
            // stay valid while the output is built.
            if (releaseRepeated)
            {
                logger.trace("Releasing repeated frame {}", repeatedFrame);
                repeatedFrame.release();
                repeatedFrame = null;
            }
            logger.trace("Returning buffer {}", toReturn);
            return toReturn;
        }

        return null;
    }

    private boolean withinTolerance(Timestamp2 a, Timestamp2 b)
    {
        // The tolerance is in seconds, so both times are compared as seconds.
        return MathUtils.equalsWithin(a.getSeconds(), b.getSeconds(), timestampTolerance.getValue());
    }

    /**
     * Determines the source frame time to use if the buffer {@code mediaBuffer} would serve a request for an output
     * frame at {@code out}.
     */
    private Timestamp2 getSourceFramePresentationTime(Timestamp2 out, MediaBuffer mediaBuffer)
    {
        Preconditions.checkState(inStreamStartTime != null,
                "getSourceFramePresentationTime called before inStreamStartTime has been set");
        // Half of the buffer's duration, produced by doubling the timebase denominator.
        Timestamp2 timeSpanBorder = doubleTimebase(mediaBuffer.getDuration());
        Timestamp2 pptsin = mediaBuffer.getPts();
        // The frame's covered span is [pts, pts+duration), and the border window reaches half a
        // duration either side of pts.
        Range<Timestamp2> realFrameSpan = Range.closedOpen(
                pptsin,
                pptsin.plus(mediaBuffer.getDuration()));
        Range<Timestamp2> timespanBorderForThisFrame = Range.closedOpen(
                pptsin.minus(timeSpanBorder),
                pptsin.plus(timeSpanBorder));
        // A slot lying fully inside the frame's span maps to the frame's own PTS; for example,
        // frame [0,40) ms covers slot [20,40).
        if (realFrameSpan.encloses(Range.closedOpen(out, out.plus(frameDuration))))
        {
            return pptsin;
        }
        else
        if (timespanBorderForThisFrame.contains(out))
        {
            // A slot that starts within half a frame of the PTS also uses this frame, even when it
            // runs past the frame's end: for a 40 ms frame at 0, a 30 ms slot at 15 gives [15,45),
            // which is not enclosed, but 15 lies in [-20,20).
            return pptsin;
        }
        // out frame after this buffers' last required out, so go with the next
        else
        {
            // A slot starting at or after PTS plus half a duration maps to the time where this
            // frame ends, the start of the next source frame; for frame [0,40), a slot at 40 maps
            // to 40.
            if (!out.isBefore(timespanBorderForThisFrame.upperEndpoint()))
            {
                return pptsin.plus(mediaBuffer.getDuration());
            }
        }
        // Only a slot starting more than half a duration before the PTS reaches this line.
        return Timestamp2.NEG_INFINITY;
    }

    /**
     * Returns an {@link Timestamp2} that has the same number of ticks as {@code a} but double the timebase
     * denominator. Can be used to calculate ranges around timestamps.
     */
    private Timestamp2 doubleTimebase(Timestamp2 a)
    {
        // For example, 1 tick at 1/25 becomes 1 tick at 1/50, which is 0.02 s instead of 0.04 s.
        return Timestamp2.ofTicksIn(a.ticks,
                TimeBase.of(a.timebase.getNumerator(),
                        a.timebase.getDenominator() * 2L));
    }

    /**
     * Returns the timebase to use for the target stream: {@link #targetTimebase} if set, otherwise a clock derived
     * from the target frame rate.
     */
    private TimeBase resolveTimebase()
    {
        // For example, a 25 fps target without a timebase gets a 1/25 clock, so each output frame
        // is one tick long.
        return targetTimebase.getValue() != null ? targetTimebase.getValue() :
                TimeBase.of(targetFrameRate.getValue().inverse());
    }

    @Override
    public String toString()
    {
        // Attributes whose value is null are left out of the text.
        return MoreObjects.toStringHelper(this)
                .add("targetFrameRate", targetFrameRate.getValue())
                .add("targetTimebase", targetTimebase.getValue()).omitNullValues().toString();
    }
}
