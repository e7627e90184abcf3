/*
 * Iterates a pipeline's output as data frames only. hasNext pulls from the output stage until a
 * DATA frame arrives, releasing every other frame, and keeps that frame in nextBuffer; next hands
 * it to the caller, who then owns it. Iteration ends once every active stream has sent EOS.
 */
package de.lanteno.media.av.pipeline.iterable;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.model.StreamInfo;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

class BufferIterator implements Iterator {

    final IterablePipeline pipeline;
    /**
     * Once true it is never recomputed, because hasNext returns false before pulling again.
     */
    private boolean eomReached;
    private Set<StreamInfo> eosStreams;
    private MediaBuffer nextBuffer;

    BufferIterator(IterablePipeline pipeline) {
        this.pipeline = pipeline;
        this.eosStreams = new HashSet<>();
    }

    @Override
    public boolean hasNext() {
        if (eomReached) {
            return false;
        }
        if (nextBuffer != null) {
            return true;
        }

        // Example with active streams A and B: EOS(A) leaves eomReached false and the loop pulls
        // on; EOS(B) sets it true and hasNext returns false. SKIP and CANCEL frames are only
        // released.
        for (;;) {
            nextBuffer = pipeline.getOutputStage().nextBuffer();
            pipeline.logger.trace("Next buffer is {}", nextBuffer);
            FlowControl flowControl = nextBuffer.get(FlowControl.class);

            if (flowControl == FlowControl.DATA) {
                return true;
            } else {
                if (flowControl == FlowControl.EOS) {
                    StreamInfo stream = nextBuffer.get(StreamInfo.class);
                    eosStreams.add(stream);
                    boolean previousEom = eomReached;
                    eomReached = allEosReceived();
                    pipeline.logger.trace("Got EOS for {}, pipeline eom now {}", stream, eomReached);
                    if (eomReached != previousEom) {
                        pipeline.logger.debug("EOS changed to {} by {}", eomReached, nextBuffer);
                    }
                }
            }
            nextBuffer.release();
            nextBuffer = null;

            if (eomReached) {
                return false;
            }
        }
    }

    /**
     * With no active streams this is true, so the first EOS ends iteration.
     */
    private boolean allEosReceived() {
        for (StreamInfo stram : pipeline.getActiveStreams()) {
            if (!eosStreams.contains(stram)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calling hasNext first fills the prefetch; clearing nextBuffer keeps the next call from
     * returning the same buffer.
     */
    public MediaBuffer takeNext() {
        if (hasNext()) {
            MediaBuffer buffer = nextBuffer;
            nextBuffer = null;
            return buffer;
        }
        throw new NoSuchElementException("No more elements!");
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        return takeNext();
    }
}
