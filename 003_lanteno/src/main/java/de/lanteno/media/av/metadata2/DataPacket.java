/*
 * Contract for a packet whose payload is exposed as one ByteBuffer.
 */
package de.lanteno.media.av.metadata2;

import java.nio.ByteBuffer;

public interface DataPacket {
    ByteBuffer getData();
}
