/*
 * Contract for a chunk whose bytes are read through one ByteBuffer accessor.
 */
package de.lanteno.media.av.metadata2;

import java.nio.ByteBuffer;

public interface DataChunk {
    ByteBuffer getData();
}
