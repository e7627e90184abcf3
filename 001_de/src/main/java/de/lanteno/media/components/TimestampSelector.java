/*
 * Pipeline element that turns a sequence of requested times into one frame each. For each
 * timestamp from the builder's timestampSource, it initialises the pipeline, seeks the source node
 * to the adjusted time and passes on the next buffer it gets from upstream. currentTimestamp and
 * seekPending carry state between produce calls, so one seek is issued per timestamp and the state
 * is cleared once a frame is delivered. When the iterator is exhausted, it emits end of stream on
 * its selected stream.
 */
package de.lanteno.media.components;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.TraversalOrder;
import de.lanteno.media.av.pipeline.Visitors;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;

import java.util.Iterator;

class TimestampSelector extends AVElement {

    /**
     * The iterator is taken once in the constructor, so each requested timestamp is visited at
     * most once.
     */
    Iterator<TimeValue> timestamps;
    /**
     * Null means no timestamp is in progress, and the next produce call takes a new one from the
     * iterator.
     */
    TimeValue currentTimestamp;
    /**
     * True between issuing a seek and delivering its frame, so a later produce call for the same
     * timestamp does not seek again.
     */
    boolean seekPending;
    VideoStream stream;
    final FrameExtractorBuilder builder;
    final TimeBase timeBase;
    final VideoStream videoStream;
    final PipelineNode source;
    final VideoFramePipeline owner;

    TimestampSelector(VideoFramePipeline owner, FrameExtractorBuilder builder, TimeBase timeBase, VideoStream videoStream, PipelineNode source) {
        super();
        this.owner = owner;
        this.builder = builder;
        this.timeBase = timeBase;
        this.videoStream = videoStream;
        this.source = source;
        timestamps = builder.timestampSource.iterator();
        currentTimestamp = null;
    }

    @Override
    protected void linkSelectors() {
        StreamGraph view = getStreamView();
        stream = (VideoStream) filteredStreams().get(0);
        view.passThrough(stream);
    }

    @Override
    protected MediaBuffer produce() {
        if (currentTimestamp == null) {
            if (timestamps.hasNext()) {
                currentTimestamp = timestamps.next();
                owner.log.debug("taking next timestamp from list {}", currentTimestamp);
            }
            else {
                owner.log.debug("no more timestamps, signaling EOS");
                return FlowControl.eos(stream);
            }
        }
        // Timestamps are converted to the stream time base and offset by the stream start time,
        // the same adjustment used for the in point (the start time through getDuration(), as
        // DefaultStream answers it).
        TimeValue fileOffsetMatchAdjustedInPoint = currentTimestamp.convertTo(timeBase).plus(videoStream.getDuration());
        if (!seekPending) {
            owner.log.debug("next timestamp is {}, seeking video stream to {}", currentTimestamp, fileOffsetMatchAdjustedInPoint + " (" + fileOffsetMatchAdjustedInPoint.getSeconds() + ")");
            // The pipeline is initialised first to last before the seek, in the same order
            // VideoFramePipeline uses for the in point.
            getPipeline().apply(Visitors.initVisitor(), TraversalOrder.FIRST_TO_LAST);
            source.seek(fileOffsetMatchAdjustedInPoint);
            seekPending = true;
        }
        final MediaBuffer nextBuffer = findUpstream().getBuffer();
        FlowControl flow = nextBuffer.getMetadata(FlowControl.class);
        owner.log.debug("got next buffer {}", nextBuffer);
        // An end-of-stream buffer is returned as is, and currentTimestamp and seekPending are left
        // set.
        if (flow == FlowControl.EOS) {
            owner.log.debug("passing back eom buffer {} from {}", nextBuffer, findUpstream());
            return nextBuffer;
        }
        FrameParameters fp = nextBuffer.getMetadata(FrameParameters.class);
        owner.log.debug("got next frame {}", fp);
        // Exact pts equality only chooses between the debug and warn logs; a frame that does not
        // match is still returned. Example: a request of 10.0 s answered by a frame at 9.96 s logs
        // a difference of -0.04 s.
        if (nextBuffer.getPts().equals(fileOffsetMatchAdjustedInPoint)) {
            owner.log.debug("match for pts {}, container timestamp {}", fileOffsetMatchAdjustedInPoint, currentTimestamp);
        }
        else {
            owner.log.warn(
                "inaccurate frame timestamp match. requested " + fileOffsetMatchAdjustedInPoint +
                    ", actual " + nextBuffer.getPts() + ", difference " + nextBuffer.getPts().minus(fileOffsetMatchAdjustedInPoint)
            );
        }
        // Clearing both fields makes the next produce call take the next timestamp and seek again.
        currentTimestamp = null;
        seekPending = false;
        return nextBuffer;
    }

    @Override
    public String toString() {
        return "FrameExtractor timestamp selector";
    }
}
