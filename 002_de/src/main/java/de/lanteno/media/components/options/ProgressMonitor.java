/*
 * A pass-through pipeline element that reads each buffer from upstream and returns it unchanged.
 * On the way it turns the buffer's timestamp into a completion percentage and publishes progress
 * events for the owning task. Events go to the owner's result sink, using the descriptor held in
 * its resultRef. lastProgress and lastPublishTime carry state from one buffer to the next.
 */
package de.lanteno.media.components.options;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;

class ProgressMonitor extends AbstractAVElement {

    private double lastProgress = 0;
    private long lastPublishTime = -1;

    final Timestamp2 progressRange;
    final Pair totalRange;
    final TranscodeTask owner;

    ProgressMonitor(TranscodeTask owner, Timestamp2 progressRange, Pair totalRange) {
        super();
        this.owner = owner;
        this.progressRange = progressRange;
        this.totalRange = totalRange;
    }

    @Override
    protected void onStart() {
        StreamGraph graph = getElementStreams();
        selectedElements().forEach(graph::applyInPlace);
    }

    @Override
    protected MediaBuffer produceBuffer() {
        MediaBuffer buffer = findUpstream().nextBuffer();
        // Buffers whose pts is at its maximum value, or which carry no MediaTrack, are passed on
        // without a progress check.
        if (!buffer.getPts().isMaxValue() && buffer.getIfPresent(MediaTrack.class) != null) {
            Timestamp2 elapsed = buffer.getPts().minus(this.progressRange);
            this.owner.log.trace("Checking progress at {}", elapsed.getSeconds());
            if (elapsed.isAfter((Timestamp2) this.totalRange.first)) {
                // For example, with elapsed at 30 s, totalRange.first at 10 s and
                // totalRange.second at 40 s, the result is (30 - 10) * 100 / 40 = 50.
                double percent = elapsed.minus((Timestamp2) this.totalRange.first).getSeconds() * 100.0 / ((Timestamp2) this.totalRange.second).getSeconds();
                this.owner.log.trace("Progress computed as {}", percent);
                // publish only rising progress, at most once per second
                if ((percent > this.lastProgress) && (percent <= 100.0) && ((this.lastPublishTime == -1) || (System.currentTimeMillis() - this.lastPublishTime > 1000L))) {
                    this.owner.log.trace("Publishing progress {}", percent);
                    // lastProgress changes only when an event is published. A lower later value
                    // never resets it, and values held back by the one-second limit do not raise
                    // it.
                    this.lastProgress = percent;
                    this.owner.resultSink.publish(ActivityEventFactory.progress((ActivityDescriptor) this.owner.resultRef.get(), this.lastProgress));
                    this.lastPublishTime = System.currentTimeMillis();
                }
            }
        }
        return buffer;
    }

    @Override
    public String toString() {
        return "ProgressMonitor";
    }
}
