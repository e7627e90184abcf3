/*
 * Writes into a caller-supplied in-memory buffer and ignores options. Every open returns that same
 * buffer, so successive writes append.
 */
package de.lanteno.content;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

class StreamByteSink implements ByteSink {
    final ByteArrayOutputStream stream;

    StreamByteSink(ByteArrayOutputStream stream) {
        this.stream = stream;
    }

    @Override
    public OutputStream openStream(WriteOption... options) {
        return stream;
    }

    @Override
    public WritableByteChannel openChannel(WriteOption... options) {
        // Bytes written through the channel reach the buffer only when the channel is closed or
        // its buffer fills.
        return Channels.newChannel(new BufferedOutputStream(openStream(options)));
    }
}
