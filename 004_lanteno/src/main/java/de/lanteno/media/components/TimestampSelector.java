/*
 * A pipeline stage that turns a list of timestamps into one frame per timestamp. For each entry
 * from the Transform's list, process rescales it to the video stream's time base, adds the stream
 * start time, sends a flush through the pipeline, seeks the extractor stage there and returns the
 * next buffer from its input. The shared state is currentTimestamp, null while a new entry is
 * needed, and seekPending, set between issuing a seek and receiving a frame. When the list is
 * exhausted the stage emits an end-of-stream buffer, and an end-of-stream from upstream is passed
 * back as it came.
 */
package de.lanteno.media.components;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.Direction;
import de.lanteno.media.av.pipeline.FlushEvent;
import de.lanteno.media.av.pipeline.OutputStreams;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineStage;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.FrameInfo2;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;

import java.util.Iterator;

class TimestampSelector extends Pipeline {
    Iterator<AvMetadata> timestampIterator;
    AvMetadata currentTimestamp;
    boolean seekPending;
    MediaStream outputStream;
    final TimeBase timeBase;
    final MediaStream videoStream;
    final PipelineStage extractor;
    final Transform builder;
    final MediaPipeline owner;
    
    TimestampSelector(final MediaPipeline owner, 
        final Transform builder, final TimeBase timeBase,
        final MediaStream videoStream,
        final PipelineStage extractor) {
        this.owner = owner;
        this.builder = builder;
        this.timeBase = timeBase;
        this.videoStream = videoStream;
        this.extractor = extractor;
        // The iterator is taken once here, so the list is walked exactly once over this stage's
        // life.
        this.timestampIterator = builder.timestamps.iterator();
        this.currentTimestamp = null;
    }
    
    @Override
    protected void setUpOutputs() {
        OutputStreams out = outputs();
        // The single input stream is passed on unchanged as the only output.
        outputStream = (MediaStream) inputStreams().get(0);
        out.add(outputStream);
    }
    
    @Override
    protected MediaBuffer process() {
        if (currentTimestamp == null) {
            // take next timestamp
            if (timestampIterator.hasNext()) {
                currentTimestamp = timestampIterator.next();
                owner.logger.debug("taking next timestamp from list {}", currentTimestamp);
            } else {
                owner.logger.debug("no more timestamps, signaling EOS");
                return FlowControl.eosBuffer(outputStream);
            }
        }
        
        // Example: an entry that rescales to 100 ticks, with a stream start time of 12 ticks,
        // targets pts 112.
        AvMetadata timestamp = currentTimestamp.rescale(timeBase).plus(videoStream.startTime());
        
        // seekPending stays set only when an end-of-stream buffer was returned below, so the next
        // call reads again for the same timestamp without seeking a second time.
        if (! seekPending) {
            owner.logger.debug("next timestamp is {}, seeking video stream to {}", currentTimestamp, 
                timestamp + " (" + timestamp.value() + ")");
            pipeline().sendEvent(FlushEvent.create(), Direction.FIRST_TO_LAST);
            extractor.seek(timestamp);
            seekPending = true;
        }
        
        MediaBuffer inputBuffer = input().next();
        
        FlowControl inputFlow = inputBuffer.get(FlowControl.class);
        owner.logger.debug("got next buffer {}", inputBuffer);
        // An upstream end-of-stream is returned as it came; currentTimestamp stays set, so the
        // same entry is tried on the next call.
        if (inputFlow == FlowControl.EOS) {
            owner.logger.debug("passing back eom buffer {} from {}", inputBuffer, input());
            return inputBuffer;
        }
        owner.logger.debug("got next frame {}", (Object) inputBuffer.get(FrameInfo2.class));
        // A pts that differs from the target only logs a warning; the frame is still returned as
        // the match for this timestamp.
        if (! inputBuffer.pts().equals(timestamp)) {
            owner.logger.warn("inaccurate frame timestamp match. requested " + timestamp
                + ", actual " + inputBuffer.pts() + ", difference " + inputBuffer.pts().minus(timestamp));
        } else {
            owner.logger.debug("match for pts {}, container timestamp {}", timestamp, currentTimestamp);
        }
        // Clearing both fields makes the next call take the next entry from the list and seek
        // again.
        currentTimestamp = null;
        seekPending = false;
        
        return inputBuffer;
    }

    @Override
    public String toString() {
        return "FrameExtractor timestamp selector";
    }
}
