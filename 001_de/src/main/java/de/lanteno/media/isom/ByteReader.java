/*
 * Reads big-endian numbers from a seekable channel through a direct read-ahead buffer. Each typed
 * read calls fill to top the buffer up, then checkEof, which throws EOFException undeclared
 * through SneakyThrows when fill reports -1. position() is the channel position minus the unread
 * buffered bytes, and seek drops the buffer unless the position is unchanged.
 */
package de.lanteno.media.isom;

import com.google.common.base.Preconditions;

import lombok.SneakyThrows;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;

public class ByteReader implements Closeable {

    private final SeekableByteChannel channel;
    private final ByteBuffer buffer;

    public ByteReader(SeekableByteChannel channel, int bufferSize) {
        this.channel = channel;
        buffer = ByteBuffer.allocateDirect(bufferSize);
        buffer.order(ByteOrder.BIG_ENDIAN);
        // A limit of 0 starts the buffer empty, so position() equals the channel position until
        // the first fill.
        buffer.limit(0);
    }

    @SneakyThrows
    public void seek(long newPosition) {
        if (position() == newPosition) {
            return;
        }
        buffer.limit(0);
        channel.position(newPosition);
    }

    @SneakyThrows
    public long position() {
        // Example: the channel is at 16384 after a fill of 16384 bytes and 100 have been consumed,
        // so 16384 - 16384 + 100 = 100.
        return channel.position() - buffer.limit() + buffer.position();
    }

    public void skip(long num) {
        // This goes through seek, so even a short forward skip discards the buffer and the next
        // read refills it from the channel.
        seek(position() + num);
    }

    public byte readByte() {
        checkEof(fill(1));
        return buffer.get();
    }

    public short readShort() {
        checkEof(fill(2));
        return buffer.getShort();
    }

    public int readUInt24() {
        checkEof(fill(3));
        // The short is sign-extended before the mask: bytes 80 00 01 give 0xFF800000 | 0x01, which
        // the mask turns into 0x800001.
        int i = readShort() << 8 | readByte() & 0xff;
        return i & 0xffffff;
    }

    public int readInt() {
        checkEof(fill(4));
        return buffer.getInt();
    }

    public long readLong() {
        checkEof(fill(8));
        return buffer.getLong();
    }

    public void readFully(ByteBuffer buffer) {
        final int spaceRemaining = buffer.remaining();
        Preconditions.checkArgument(spaceRemaining <= this.buffer.capacity());
        checkEof(fill(buffer.remaining()));
        int saveLimit = this.buffer.limit();
        // Narrowing the limit copies exactly the destination's free space; restoring the old limit
        // keeps the remaining buffered bytes readable.
        this.buffer.limit(this.buffer.position() + spaceRemaining);
        buffer.put(this.buffer);
        this.buffer.limit(saveLimit);
    }

    /**
     * Fills the specified buffer from the underlying channel.
     * <p>Not guaranteed to fill the full buffer, consult the returned value.
     * @return number of bytes filled or -1 on EOF
     */
    @SneakyThrows
    public int read(ByteBuffer buffer) {
        Preconditions.checkArgument(buffer.remaining() > 0, "no space left in destination buffer");
        // A destination at least as large as the internal buffer first takes the buffered bytes
        // and then reads the channel directly; smaller destinations are served through fill.
        if (buffer.remaining() >= this.buffer.capacity()) {
            int r = this.buffer.remaining();
            if (r > 0) {
                buffer.put(this.buffer);
                this.buffer.limit(0);
            }
            if (buffer.remaining() > 0) {
                int n;
                n = channel.read(buffer);
                if (n == -1 && r == 0) {
                    // EOF and nothing filled
                    return -1;
                } else if (n > 0) {
                    return r + n;
                }
            }
            return r;
        } else {
            // read from channel and copy to buffer
            int n = fill(buffer.remaining());
            if (n == -1) {
                return -1;
            }
            int oldLimit = this.buffer.limit();
            int newLimitPossible = this.buffer.position() + buffer.remaining();
            this.buffer.limit(Math.min(oldLimit, newLimitPossible));
            int copied = this.buffer.remaining();
            buffer.put(this.buffer);
            this.buffer.limit(oldLimit);
            return copied;
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /**
     * Read bytes from underlying channel if fewer than the requested amount are buffered.
     * @return the number of bytes available in the buffer, or -1 if the channel has reached end-of-stream
     *         and the buffer was empty.
     */
    @SneakyThrows
    private int fill(int minBytes) {
        int r = buffer.remaining();
        if (r < minBytes) {
            // compact moves unread bytes to the front, one channel read appends to them, and flip
            // makes them readable again; -1 is reported only when nothing was buffered.
            buffer.compact();
            int n = channel.read(buffer);
            buffer.flip();
            if (r == 0 && n == -1) {
                return -1;
            }
        }
        return buffer.remaining();
    }
    
    @SneakyThrows
    private void checkEof(int amount) {
        if (amount == -1)
            throw new EOFException("end-of-file reached");
    }

}
