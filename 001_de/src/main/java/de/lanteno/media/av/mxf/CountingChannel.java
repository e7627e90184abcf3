/*
 * Adapts an InputStream to ByteStream, counting only the bytes actually delivered so that
 * getPosition reports how far the stream has been consumed; IOExceptions are rethrown as
 * ResourceException.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.content.ResourceException;
import de.lanteno.bits.ByteStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class CountingChannel implements ByteStream {
    private long bytesRead;
    final InputStream stream;

    CountingChannel(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public int readByte() {
        try {
            int next = stream.read();
            // End of stream (-1) is returned to the caller but not counted.
            if (next > -1)
                bytesRead+=1;
            return next;
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }

    @Override
    public int readInto(ByteBuffer buffer) {
        // A temporary array of buffer.remaining() bytes bounds the read, and only the bytes
        // actually returned are copied and counted, so a short read of 3 into a 10-byte gap
        // advances the position by 3.
        byte[] data = new byte[buffer.remaining()];
        try {
            int bytes = stream.read(data);
            if (bytes > 0) {
                buffer.put(data, 0, bytes);
                bytesRead += bytes;
            }
            return bytes;
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }

    @Override
    public long getPosition() {
        return bytesRead;
    }
}
