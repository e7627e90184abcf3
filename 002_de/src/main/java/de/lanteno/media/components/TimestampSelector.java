/*
 * Delivers one decoded frame per timestamp from the builder's timestamp list, seeking the source
 * before each one. When no timestamp is current, a call takes the next one and converts it into
 * the track clock plus the start offset. It then starts the pipeline, seeks once and returns the
 * first buffer upstream delivers. currentTimestamp and seekPending carry this state between calls,
 * and both are reset only after a frame is returned.
 */
package de.lanteno.media.components;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.media.av.pipeline.ElementVisitors;
import de.lanteno.media.av.pipeline.FilterControl;
import de.lanteno.media.av.pipeline.FlowOrder;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.util.Iterator;

/**
 * Explicit extraction of frames based on a list of timestamps.
 */
class TimestampSelector extends AbstractAVElement {
    /**
     * Drawn from the builder's list, with the iterator taken at construction; when it runs dry,
     * the element ends the stream.
     */
    Iterator<Timestamp2> timestamps;
    Timestamp2 currentTimestamp;
    /**
     * Set once a seek is issued, so that a repeated call for the same timestamp does not seek
     * again.
     */
    boolean seekPending;
    VideoTrack stream;
	final FrameExtractorBuilder builder;
	final TimeBase timeBase;
	final VideoTrack videoStream;
	final FilterControl source;
	final FrameExtractor extractor;

    TimestampSelector(FrameExtractor frameExtractor, FrameExtractorBuilder builder, TimeBase timeBase, VideoTrack videoStream, FilterControl source) {
        super();
        this.extractor = frameExtractor;
		this.builder = builder;
		this.timeBase = timeBase;
		this.videoStream = videoStream;
		this.source = source;
        this.timestamps = builder.timestampSource.iterator();
        this.currentTimestamp = null;
    }

    @Override
    protected void onStart() {
        StreamGraph elementStreams = this.getElementStreams();
        this.stream = (VideoTrack) this.selectedElements().get(0);
        elementStreams.applyInPlace(this.stream);
    }

    @Override
	protected MediaBuffer produceBuffer() {
        Timestamp2 nextTimestamp;

        // select next timestamp
        if (currentTimestamp == null) {
            if (!timestamps.hasNext()) {
                extractor.logger.debug("no more timestamps, signaling EOS");
                return FlowControl.createEos(this.stream);
            }
            currentTimestamp = timestamps.next();
            extractor.logger.debug("taking next timestamp from list {}", currentTimestamp);
        }
        
        // Recomputed on every call, including while a seek is pending, so it matches the target of
        // the seek already issued.
        nextTimestamp = currentTimestamp.convert(this.timeBase).plus(videoStream.getStartOffset());

        // seek to next timestamp if seeking to current has already finished
        if (!seekPending) {
            extractor.logger.debug("next timestamp is {}, seeking video stream to {}", currentTimestamp, nextTimestamp + " (" + nextTimestamp.getSeconds() + ")");
            // The start visitor runs over the whole pipeline before each seek, as in the extractor
            // constructor.
            this.getPipeline().traverse(ElementVisitors.startVisitor(), FlowOrder.FIRST_TO_LAST);
            this.source.applyAction(nextTimestamp, videoStream);
            seekPending = true;
        }
        
        MediaBuffer nextBuffer = findUpstream().nextBuffer();
        FlowControl flow = nextBuffer.get(FlowControl.class);
        extractor.logger.debug("got next buffer {}", nextBuffer);

        // An upstream end-of-stream is returned as is, and the current timestamp and pending flag
        // stay set.
        if (flow == FlowControl.EOS) {
            extractor.logger.debug("passing back eom buffer {} from {}", nextBuffer, findUpstream());
            return nextBuffer;
        }
        
        extractor.logger.debug("got next frame {}", (Object) nextBuffer.get(FrameParams.class));
        // The first buffer after the seek is returned whether or not its pts equals the target; a
        // mismatch is only logged, together with the difference.
        if (nextBuffer.getPts().equals(nextTimestamp)) {
            extractor.logger.debug("match for pts {}, container timestamp {}", nextTimestamp, currentTimestamp);
        } else {
            extractor.logger.warn("inaccurate frame timestamp match. " + 
                    "requested " + nextTimestamp + ", " +
                    "actual " + nextBuffer.getPts() + ", " +
                    "difference " + nextBuffer.getPts().minus(nextTimestamp));
        }
        // Clearing both fields makes the next call take a new timestamp and seek again.
        currentTimestamp = null;
        seekPending = false;
        return nextBuffer;
    }

    @Override
    public String toString() {
        return "FrameExtractor timestamp selector";
    }
}
