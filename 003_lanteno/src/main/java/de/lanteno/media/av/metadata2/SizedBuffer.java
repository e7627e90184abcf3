/*
 * Pairs a ByteBuffer with separately reported offset, limit and capacity integers.
 */
package de.lanteno.media.av.metadata2;

import java.nio.ByteBuffer;

public interface SizedBuffer {
    ByteBuffer getData();

    int getOffset();
    int getLimit();
    int getCapacity();
}
