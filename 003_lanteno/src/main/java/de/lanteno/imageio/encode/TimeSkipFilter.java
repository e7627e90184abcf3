/*
 * Lets through only frames at or just before a list of target times, requesting a pipeline seek
 * for each target. reset2 loads the targets from timeValues into a queue and takes the first one.
 * process2 drops frames earlier than the current target minus threshold, accepts the first frame
 * at or past that point and then moves on to the next target. Once the queue is empty the filter
 * returns end of stream; with no targets at all it passes every buffer through.
 */
package de.lanteno.imageio.encode;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.pipeline.AVPipeline;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineVisitors;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSkipFilter extends BaseFilter {

    private final static Logger logger = LoggerFactory.getLogger(TimeSkipFilter.class);

    /**
     * Target times, taken in iteration order; an empty list leaves the filter inactive.
     */
    private final Attribute2<TimeValues> timeValues = Attributes2.create("timeValues", TimeValues.empty(), false, Iterable.class, this);
    /**
     * Tolerance subtracted from each target: with a target of 5 s and a threshold of 0.5 s, a
     * frame at 4.6 s is accepted and one at 4.2 s is dropped.
     */
    private final Attribute2<RationalTime> threshold = Attributes2.create("threshold", RationalTime.ZERO, false, RationalTime.class, this);

    private final Pipeline pipeline;

    private Track currentInput;
    private Queue<RationalTime> pendingThresholds;
    private boolean exhausted;
    private boolean inactive;
    private RationalTime skipTarget;

    public TimeSkipFilter(final Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    public Attribute2<TimeValues> getTimeValues() {
        return timeValues;
    }

    public Attribute2<RationalTime> getThreshold() {
        return threshold;
    }

    @Override
    public FrameFilter.Decision configure(final Track stream) {
        Preconditions.checkArgument(stream instanceof VideoTrack);
        this.currentInput = stream;
        // Calling reset2 here means each configured input track restarts the target list from the
        // beginning.
        reset2();
        return FrameFilter.Decision.of(FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY, FlowControl.SKIP);
    }

    public void reset2() {
        pendingThresholds = new LinkedBlockingQueue<>();
        timeValues.getValue().forEach(pendingThresholds::add);
        exhausted = false;
        // skipTarget is assigned only when there is at least one target; the inactive path in
        // process2 never reads it.
        inactive = pendingThresholds.isEmpty();
        if (!inactive) {
            skipTarget = nextSkipTarget();
        }
    }

    @Override
    public MediaBuffer process2(final MediaBuffer buffer) {
        logger.debug("buffer:[{}], currentSkipTarget: [{}], inactive: [{}]", buffer != null ? buffer.getPts() : null, skipTarget, inactive);

        if (inactive) {
            // retain is used because the same buffer is handed on; a null input is passed on as
            // null.
            return buffer != null ? buffer.retain() : null;
        }
        if (exhausted) {
            // After the last target has been taken or the input has ended, every further call
            // returns an end-of-stream flow-control buffer for the input track.
            return FlowControl.createEos(currentInput);
        }
        if (buffer == null) {
            exhausted = true;
            return null;
        }

        // Skip flow-control buffers are consumed here and not forwarded.
        if (FlowControl.isSkip(buffer)) {
            logger.debug("Removing skip flow-control [{}]", buffer.getMetadata(RationalTime.class).toSeconds());
            return null;
        }

        if (skipTarget != null && RationalTime.of(buffer.getPts()).compareValue(skipTarget.minus(threshold.getValue())) < 0) {
            logger.debug("Skipping [{}]", buffer.getPts().toSeconds());
            return null;
        }

        // Taking the next target right after accepting a frame triggers the next seek. When none
        // is left, nextSkipTarget marks the filter exhausted, so the following call returns end of
        // stream.
        skipTarget = nextSkipTarget();
        logger.debug("Accepting buffer [{}]", buffer.getPts());
        return buffer.retain();
    }

    private RationalTime nextSkipTarget() {
        final RationalTime next = pendingThresholds.poll();
        if (next == null) {
            exhausted = true;
            return null;
        }

        // Before each new seek, every pipeline element is visited with a release visitor, from
        // first to last.
        pipeline.getPipeline().visitElements(PipelineVisitors.createReleaseVisitor(), AVPipeline.Order2.FIRST_TO_LAST);
        pipeline.setPendingSeek(next);

        return next;
    }
}
