package de.lanteno.bitstream;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * Writes bits most significant first at absolute buffer indexes. current holds the byte being
 * written, loaded from the buffer by the constructor, seek and advanceByte, so unwritten bits of a
 * partial byte keep their old values.
 */
public class BitWriter {

    private final ByteBuffer buffer;

    private final int startOffset;
    private int position;

    private byte current;

    /**
     * The index of the next bit to be written in {@link #current}.
     */
    private byte bitIndex = 0;

    /**
     * @param startOffset The byte offset to start writing at.
     */
    public BitWriter(final ByteBuffer buffer, final int startOffset) {
        Preconditions.checkNotNull(buffer, "buffer is null");
        Preconditions.checkArgument(startOffset >= 0, "startOffset must be  or equal 0");

        this.startOffset = startOffset;
        this.position = startOffset;
        this.buffer = buffer;
        // Throws if startOffset is at or past the buffer's limit.
        this.current = buffer.get(position);
    }

    private void advanceByte() {
        // Throws IndexOutOfBoundsException when the next byte is at the buffer's limit.
        current = buffer.get(++position);
        bitIndex = 0;
    }

    /**
     * Position the writer. Again this is relative to the buffer's start + the start offset. So byteOffset = 0 means that we seek exactly to startOffset.
     * @param byteOffset zero-based, relative position of the next byte in buffer to write.
     * @param bitOffset to start at
     */
    public void seek(final int byteOffset, final int bitOffset) {
        Preconditions.checkArgument(byteOffset >= 0 && byteOffset < buffer.limit() - startOffset, "byteOffset out of range");
        Preconditions.checkArgument(0 <= bitOffset && bitOffset < 8, "bitOffset out of range [0-7]");

        // With startOffset 4, seek(2, 3) continues at buffer index 6, below its top three bits.
        this.position = startOffset + byteOffset;
        this.bitIndex = (byte) bitOffset;
        this.current = buffer.get(position);
    }

    public void writeBoolean(final boolean value) {
        writeBit(value ? 1 : 0);
    }

    public void writeBit(final int value) {
        writeBits(value, 1);
    }

    public void writeBits(final int value, final int numBits) {
        for (int i = numBits - 1; i >= 0; --i) {
            // Advancing only when another bit is due means filling the last byte before the limit
            // exactly never reads past it.
            if (bitIndex > 7) {
                // store the full byte
                buffer.put(position, current);
                // then we can advance
                advanceByte();
            }
            // get the actual bit at position `i`
            int bit = (value & (1 << i)) >>> i;
            if (bit == 0) {
                // clear
                current &= ~(1 << (7 - bitIndex++));
            } else {
                // set
                current |= (bit << (7 - bitIndex++));
            }
        }
        // Stores the partial byte so the buffer is current after every call.
        buffer.put(position, current);
    }

    public void writeBitString(final String bits) {
        int value = 0;
        for (int i = 0; i < bits.length(); ++i) {
            char bit = bits.charAt(i);
            if (bit != '0' && bit != '1') {
                throw new IllegalArgumentException("Illegal bits string. All characters have to be 0 or 1");
            }
            // More than 32 characters shift the earliest bits out of the int.
            value = (value << 1) | (bit != '0' ? 1 : 0);
        }
        writeBits(value, bits.length());
    }

    public void writeByte(byte value) {
        if (bitIndex == 0) {
            // when we're aligned to bytes, write the byte directly
            buffer.put(position++, value);
            if (position < buffer.limit()) {
                current = buffer.get(position);
            }
        } else {
            // Only the low 8 bits are written, so sign extension of a negative byte does not
            // matter.
            writeBits(value, 8);
        }
    }

    public void writeByteValue(int value) {
        writeByte((byte) value);
    }

    public void writeShort(short value) {
        // Big-endian: 0x1234 writes 0x12, then 0x34.
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    public void writeUnsignedShort(int value) {
        // Bits above the low 16 are dropped.
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    public void writeInt(int value) {
        // Both branches write big-endian.
        if (bitIndex == 0) {
            writeByte((byte) (value >> 24));
            writeByte((byte) (value >> 16));
            writeByte((byte) (value >> 8));
            writeByte((byte) value);
        } else {
            writeBits(value, 32);
        }
    }

    /**
     * Copies raw bytes from another ByteBuffer, ignoring the current bit offset. We
     * set the source and target buffers to the correct positions but then immediately reset them.
     * @param source
     *      The ByteBuffer to read the bytes from.
     * @param start
     *      Index to start at in `source`.
     * @param length
     *      Number of bytes to copy.
     */
    public void copyFrom(final ByteBuffer source, final int start, final int length) {
        final int origSourcePos = source.position();
        final int origTargetPos = buffer.position();

        // Copies whole bytes to position regardless of bitIndex, after a byte that is full; bitIndex
        // is left as it is otherwise, and position advances by length.
        source.position(start);
        if (bitIndex > 7) {
            position++;
            bitIndex = 0;
        }
        buffer.position(position);
        position += length;
        byte[] result = new byte[length];
        source.get(result, 0, result.length);
        buffer.put(result);
        if (position < buffer.limit()) {
            current = buffer.get(position);
        }

        // Both buffers get their positions back, so the writer depends only on the absolute index
        // position.
        buffer.position(origTargetPos);
        source.position(origSourcePos);
    }

}
