/*
 * Wraps a protocol whose stream has already ended, so buffers that still arrive are checked: only
 * another end-of-stream for that stream is accepted, and it is re-emitted as end-of-stream for the
 * stream the filter produces.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;

class EndingProtocol extends Protocol {
    private Protocol inner;

    EndingProtocol(Protocol inner) {
        // Wrapping a protocol that is not finished throws IllegalArgumentException.
        Preconditions.checkArgument(inner.isFinished());
        this.inner = inner;
    }

    @Override
    ProtocolResult process(BufferSource source) {
        MediaBuffer buffer = source.pullBuffer();
        FlowControl flow = buffer.getMetadata(FlowControl.class);
        if (flow == FlowControl.CANCEL) {
            return ProtocolResult.finished(buffer);
        }

        if (inner.matches(buffer.getMetadata(Stream2.class))) {
            if (flow != FlowControl.EOS) {
                throw new IllegalArgumentException("Stream should have ended.");
            }
            return ProtocolResult.finished(FlowControl.eos(inner.getEffectiveStream()));
        }

        // Buffers of other streams come back pending, so the element queues them again for another
        // protocol.
        return ProtocolResult.pending(buffer);
    }

    @Override
    boolean isFinished() {
        return true;
    }
}
