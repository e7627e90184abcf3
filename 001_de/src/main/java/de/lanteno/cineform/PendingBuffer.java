/*
 * Immutable pairing of an encoder sample buffer with an integer index, built only within this
 * package.
 */
package de.lanteno.cineform;

public class PendingBuffer {

    public final CFHDEncoder.CFHD_SampleBufferRef buffer;
    public final int index;

    PendingBuffer(CFHDEncoder.CFHD_SampleBufferRef buffer, int index) {
        this.buffer = buffer;
        this.index = index;
    }
}
