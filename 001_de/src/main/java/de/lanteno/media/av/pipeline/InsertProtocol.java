/*
 * Drives a filter that can produce output without input. It first asks the filter for a buffer
 * with no input, and only if nothing comes back does it pull buffers of its own stream and feed
 * them in, until the filter yields one or the stream ends. Once input has ended and the filter
 * returns nothing more, it emits end-of-stream and stays finished until reset.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;

class InsertProtocol extends Protocol {
    private boolean endOfStream;
    private boolean finished;

    @Override
    protected ProtocolResult process(BufferSource source) {
        Preconditions.checkState(!finished);
        // A null input asks the filter for pending output; FlowControl.hasData decides whether it
        // is handed on at once.
        MediaBuffer buffer = applyFilter(null);
        if (FlowControl.hasData(buffer)) {
            return ProtocolResult.finished(buffer);
        }

        while (buffer == null && !endOfStream) {
            MediaBuffer nextBuffer = source.pullBuffer();
            FlowControl flow = nextBuffer.getMetadata(FlowControl.class);
            if (flow == FlowControl.CANCEL) {
                return ProtocolResult.finished(nextBuffer);
            }
            // Foreign buffers go back pending and never reach the filter.
            if (! matches(nextBuffer.getMetadata(Stream2.class))) {
                return ProtocolResult.pending(nextBuffer);
            }
            if (flow == FlowControl.SKIP) {
                return ProtocolResult.finished(FlowControl.withSkipTarget(nextBuffer, getEffectiveStream()));
            }
            if (flow == FlowControl.EOS) {
                endOfStream = true;
            }

            try {
                buffer = applyFilter(nextBuffer);
            } finally {
                // The input is released whether or not the filter throws.
                nextBuffer.release();
            }
        }

        if (buffer == null && endOfStream) {
            finished = true;
            return ProtocolResult.finished(FlowControl.eos(getEffectiveStream()));
        }

        return ProtocolResult.finished(buffer);
    }

    @Override
    boolean isFinished() {
        return finished;
    }

    @Override
    public void reset() {
        endOfStream = false;
        finished = false;
        super.reset();
    }
}
