/*
 * Outcome of one protocol step: done, with the buffer to return downstream, or pending, with a
 * buffer that belongs to another stream and must be queued again.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.MediaBuffer;

class ProtocolResult {
    final MediaBuffer buffer;
    final boolean done;

    static ProtocolResult finished(MediaBuffer buffer) {
        return new ProtocolResult(buffer, true);
    }

    static ProtocolResult pending(MediaBuffer buffer) {
        return new ProtocolResult(buffer, false);
    }

    private ProtocolResult(MediaBuffer buffer, boolean done) {
        this.buffer = buffer;
        this.done = done;
    }
}
