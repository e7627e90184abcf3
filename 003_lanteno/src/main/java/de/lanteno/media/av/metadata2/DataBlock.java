/*
 * Exposes a block's contents as a ByteBuffer through one accessor.
 */
package de.lanteno.media.av.metadata2;

import java.nio.ByteBuffer;

public interface DataBlock {
    ByteBuffer getData();
}
