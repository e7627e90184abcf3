/*
 * Contract for a byte source: single reads, bulk reads into a buffer, and a position.
 */
package de.lanteno.bitstream;

import java.nio.ByteBuffer;

public interface ByteSource {

    int read();

    int readInto(final ByteBuffer buffer);

    long getPosition();

}
