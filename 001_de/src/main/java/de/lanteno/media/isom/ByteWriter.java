/*
 * Buffers big-endian writes to a channel and sends the buffer out when the next value would not
 * fit, on flush and on close. getBytesWritten counts the bytes passed to the typed write methods,
 * while position() reports only the bytes still pending in the buffer.
 */
package de.lanteno.media.isom;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;

public class ByteWriter implements Closeable, Flushable, WritableByteChannel {

    private final WritableByteChannel channel;
    private final ByteBuffer buffer;

    public ByteWriter(WritableByteChannel channel, int bufferSize) {
        this.channel = channel;
        buffer = ByteBuffer.allocateDirect(bufferSize);
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    public int position() {
        return buffer.position();
    }

    public void writeByte(byte b) throws IOException {
        ensureSpace(1);
        buffer.put(b);
    }

    public void writeShort(short s) throws IOException {
        ensureSpace(2);
        buffer.putShort(s);
    }

    public void writeUInt24(int n) throws IOException {
        // The high 16 bits go out as a short, then the low byte: 0x123456 writes 0x1234, then
        // 0x56.
        writeShort((short) ((n >> 8) & 0xffffff));
        writeByte((byte) n);
    }

    public void writeInt(int n) throws IOException {
        ensureSpace(4);
        buffer.putInt(n);
    }

    public void writeLong(long n) throws IOException {
        ensureSpace(8);
        buffer.putLong(n);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        // Flushing first keeps pending buffered bytes ahead of src on the channel; bytes written
        // here are not added to bytesWritten.
        flush();
        return channel.write(src);
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void flush() throws IOException {
        if (buffer.position() > 0) {
            buffer.flip();
            channel.write(buffer);
            buffer.clear();
        }
    }

    @Override
    public void close() throws IOException {
        flush();
        channel.close();
    }

    int bytesWritten = 0;

    public int getBytesWritten() {
        return bytesWritten;
    }

    private void ensureSpace(int space) throws IOException {
        // Counted before the write, so the total includes values that are still sitting in the
        // buffer.
        bytesWritten += space;
        if (buffer.remaining() < space) {
            flush();
        }
    }

}
