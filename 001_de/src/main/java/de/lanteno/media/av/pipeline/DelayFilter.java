/*
 * Passes the buffers of one stream through applyFilter, which may hold data back and release it
 * later. Buffers for other streams are handed back as pending, and CANCEL and SKIP messages end
 * the call at once. After end of stream it keeps calling applyFilter with null to drain held data
 * until the filter returns null, and then it emits a single EOS buffer.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;

/**
 * Delay protocol filter
 */
class DelayFilter extends Protocol {
    /**
     * Set once EOS is seen; from then on nothing more is pulled and applyFilter receives null.
     */
    private boolean endOfStream;
    /**
     * Once set, process must not run again (checkState) until reset clears it.
     */
    private boolean exhausted;

    @Override
    protected ProtocolResult process(BufferSource sink) {
        Preconditions.checkState(!exhausted);
        MediaBuffer result = null;
        // Loops while the filter holds data back, i.e. returns null for a real input buffer,
        // pulling the next source buffer each time.
        while (!exhausted && result == null) {
            MediaBuffer sourceBuffer = null;
            if (!endOfStream) {
                sourceBuffer = sink.pullBuffer();
                FlowControl flowControl = sourceBuffer.getMetadata(FlowControl.class);
                if (flowControl == FlowControl.CANCEL) {
                    return ProtocolResult.finished(sourceBuffer);
                }
                // recycle buffer for different stream
                if (!matches(sourceBuffer.getMetadata(Stream2.class))) {
                    return ProtocolResult.pending(sourceBuffer);
                }
                if (flowControl == FlowControl.SKIP) {
                    return ProtocolResult.finished(FlowControl.withSkipTarget(
                        sourceBuffer, getEffectiveStream()));
                } else if (flowControl == FlowControl.EOS) {
                    endOfStream = true;
                    sourceBuffer = null;
                } else if (flowControl == FlowControl.DATA) {
                    // nothing to be done here
                } else {
                    throw new IllegalArgumentException("Unsupported flow control message: " + flowControl);
                }
            }
            try {
                // The source buffer is released after applyFilter even when the filter throws.
                result = applyFilter(sourceBuffer);
            } finally {
                if (sourceBuffer != null) {
                    sourceBuffer.release();
                }
            }
            Preconditions.checkArgument(result == null || FlowControl.hasData(result),
                "Delay protocol filter must not return flow-control buffers");
            // Only a null input with a null result ends draining: after EOS, a filter holding two
            // buffers returns one on each of two calls, and the third call's null triggers EOS.
            if (sourceBuffer == null && result == null) {
                exhausted = true;
            }
        }

        if (exhausted) {
            return ProtocolResult.finished(FlowControl.eos(getEffectiveStream()));
        }
        return ProtocolResult.finished(result);
    }

    @Override
    boolean isFinished() {
        return exhausted;
    }

    @Override
    public void reset() {
        // Both flags are cleared so the next process call pulls from the sink again.
        endOfStream = false;
        exhausted = false;
        super.reset();
    }
}
