/*
 * Serves a fixed byte array as a byte source, and each openStream call starts a new stream at the
 * first byte.
 */
package de.lanteno.content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

class ByteArraySource implements ByteSource {
    final byte[] bytes;

    ByteArraySource(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public InputStream openStream() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public ReadableByteChannel openChannel() {
        // Only stream access is offered, and channel callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}
