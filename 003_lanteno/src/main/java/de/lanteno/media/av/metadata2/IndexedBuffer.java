/*
 * Pairs a ByteBuffer of data with a separately reported integer length.
 */
package de.lanteno.media.av.metadata2;

import java.nio.ByteBuffer;

public interface IndexedBuffer {
    ByteBuffer getData();

    int getLength();
}
