/*
 * Receives media buffers, one per call to accept.
 */
package de.lanteno.media.codec;

public interface BufferConsumer {

    void accept(MediaBuffer buffer);
}
