/*
 * Drops data buffers on selected tracks after a SKIP message, until a buffer reaches the skip
 * target time. produce() pulls from upstream in a loop. CANCEL messages, unfiltered tracks and EOS
 * are returned at once, and SKIP stores the per-track target and keeps pulling. DATA buffers are
 * released while they end at or before the target. skipTargets is the only state, with one entry
 * per track that is currently skipping.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Skips all {@link MediaBuffer} buffers from the stream marked with
 * {@link FlowControl#SKIP} until
 * data after a given {@link RationalTime} is encountered.
 *
 */
public class SkipElement extends PipelineElement {

    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Per-track skip target; an entry exists from a SKIP message until the first kept DATA buffer
     * or EOS on that track.
     */
    private Map<Track, RationalTime> skipTargets = new ConcurrentHashMap<>();

    @Override
    protected void prepare() {
        // Keeps every filtered stream, undoing the IGNORE set by the configure visitor, so this
        // element is not removed as unused.
        StreamConfigurator view = getStreamView();
        for (Track track : getFilteredStreams()) {
            view.keepStream(track);
        }
    }

    @Override
    protected MediaBuffer produce() {
        FlowControl flow;
        Track track;
        MediaBuffer frame;
        do {
            frame = findUpstream().pullFrame();
            flow = frame.getMetadata(FlowControl.class);
            if (flow == FlowControl.CANCEL) {
                //pass up
                return frame;
            }
            track = frame.getMetadata(Track.class);
            if (!getStreamFilter().getValue().apply(track)) {
                //stream is not handled
                return frame;
            }
            if(flow==FlowControl.EOS) {
                //remove skip target, eos reached
                if(skipTargets.remove(track)!=null) {
                    log.debug("Stopped skipping {} at EOS", track.getTitle());
                }
                return frame;
            }
            if (flow == FlowControl.SKIP) {
                //track skip
                RationalTime skipTarget = frame.getMetadata(RationalTime.class);
                // A later SKIP on the same track overwrites the earlier target.
                skipTargets.put(track, skipTarget);
                log.debug("Started skipping {} to pts {}", track.getTitle(), skipTarget);
                continue;
            }
            // Any flow other than CANCEL, EOS, SKIP or DATA that reaches this point fails with
            // IllegalStateException.
            Preconditions.checkState(flow == FlowControl.DATA);
            //buffer must be data
            RationalTime skipUntil = skipTargets.get(track);
            //only skip if pts is maxtime or before given position
            if (skipUntil == null || (!frame.getPts().isPositiveInfinity() && !isBeforeSkipTarget(frame, skipUntil))) {
                // A buffer is kept when its track has no target, or when its pts is finite and the
                // buffer does not end at or before the target; a buffer with positive-infinity pts
                // is dropped while a target exists.
                break;
            }
            if(log.isTraceEnabled()) {
            	log.trace("Skipped {} pts {}", track.getTitle(), frame.getPts());
            }
            // Dropped buffers are released here because they are never handed downstream.
            frame.release();
        } while (true);
        // Reaching this point means a DATA buffer was kept, so skipping ends for its track.
        if(skipTargets.remove(track)!=null) {
            log.debug("Stopped skipping {} at pts {} ", track.getTitle(), frame.getPts());
        }
        return frame;
    }

    private boolean isBeforeSkipTarget(MediaBuffer buffer, RationalTime skipTarget) {
        // With a duration, the buffer counts as before the target only if pts plus duration is at
        // or before it. For pts 10, duration 2 and target 12 the end is 12, so the buffer is
        // skipped; a target of 11.5 lies inside the buffer, so it is kept.
        RationalTime pts = RationalTime.of(buffer.getPts());
        TimeValue duration = buffer.getDuration();
        // Without a duration only the start time is compared: pts 10 is before target 12, while
        // pts 12 is not.
        if (duration == null) {
            return pts.isBefore(skipTarget);
        }
        //check if next sample time is at or before skip target
        return !skipTarget.isBefore(pts.plus(RationalTime.of(duration)));
    }

}
