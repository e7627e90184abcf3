/*
 * Drives a filter that turns each data buffer of its stream into exactly one output buffer. Each
 * call pulls one buffer: cancel passes straight through, buffers of other streams come back
 * pending, skip and end-of-stream are relabelled for the outgoing stream, and only data reaches
 * the filter. After end-of-stream the protocol is finished, and further calls fail until reset.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;

class StandardProtocol extends Protocol {
    private boolean endOfStream;

    @Override
    protected ProtocolResult process(BufferSource source) {
        Preconditions.checkState(!endOfStream);
        MediaBuffer buffer = source.pullBuffer();
        Preconditions.checkNotNull(buffer);

        FlowControl flow = buffer.getMetadata(FlowControl.class);
        // Cancel is checked before the stream match, so it passes through whichever stream it
        // belongs to.
        if (flow == FlowControl.CANCEL) {
            return ProtocolResult.finished(buffer);
        }
        if (!matches(buffer.getMetadata(Stream2.class))) {
            return ProtocolResult.pending(buffer);
        }
        if (flow == FlowControl.SKIP) {
            return ProtocolResult.finished(FlowControl.withSkipTarget(buffer, getEffectiveStream()));
        }
        if (flow == FlowControl.EOS) {
            endOfStream = true;
            return ProtocolResult.finished(FlowControl.eos(getEffectiveStream()));
        }

        if (flow != FlowControl.DATA) {
            throw new IllegalArgumentException("Unsupported flow control message: "+flow);
        }

        MediaBuffer oldBuffer = null;
        try {
            oldBuffer = buffer;
            buffer = applyFilter(buffer);
        } finally {
            // The input is released in every case, including when the filter throws.
            oldBuffer.release();
        }

        if (buffer == null) {
            throw new RuntimeException("Standard protocol filter must not return null");
        }
        return ProtocolResult.finished(buffer);
    }

    @Override
    boolean isFinished() {
        return endOfStream;
    }

    @Override
    public void reset() {
        endOfStream = false;
        super.reset();
    }
}
