/*
 * Declares one accessor that hands back the buffer's bytes as a ByteBuffer.
 */
package de.lanteno.media.av.metadata2;

import java.nio.ByteBuffer;

public interface DataBuffer {
    ByteBuffer getData();
}
