/*
 * Wraps a ByteBuffer; flip2 flips it and returns the wrapper for chaining.
 */
package de.lanteno.readahead;

import java.nio.ByteBuffer;

public interface ManagedBuffer {

    ByteBuffer getBuffer();

    default ManagedBuffer flip2() {
        getBuffer().flip();
        return this;
    }

}
