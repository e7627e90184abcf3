/*
 * Writes bits, most significant first, into a ByteBuffer by absolute index, beginning at
 * startOffset. It has aligned fast paths for bytes, shorts and ints and a raw byte copy. bytePos
 * is the absolute index of the byte being filled, currentByte a working copy of it, and bitPos the
 * count of its bits written (0 to 8). Bits are set or cleared one at a time in that copy, so bits
 * not written keep what the buffer held, and every writeBits stores the byte back before
 * returning. Only writeBuffer touches the buffer's position, and it puts it back.
 */
package de.lanteno.bitio;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

public class BitWriter {

    private final ByteBuffer buffer;
    private final int startOffset;

    private int bytePos;
    private byte currentByte;
    private byte bitPos = 0;

    public BitWriter(ByteBuffer buffer, int startOffset) {
        Preconditions.checkNotNull(buffer, "buffer is null");
        Preconditions.checkArgument(startOffset >= 0, "startOffset must be  or equal 0");

        this.startOffset = startOffset;
        this.bytePos = startOffset;
        this.buffer = buffer;
        // The existing byte is loaded so a partial first byte keeps its other bits; a startOffset
        // at or past the limit throws IndexOutOfBoundsException here.
        currentByte = this.buffer.get(bytePos);
    }

    private void advance() {
        // Reading the next byte means writing beyond the buffer's limit throws
        // IndexOutOfBoundsException.
        currentByte = buffer.get(++bytePos);
        bitPos = 0;
    }

    public void seek(int byteOffset, int bitOffset) {
        // byteOffset counts from startOffset. Example: startOffset 4 and limit 10 allow byteOffset
        // 0..5.
        Preconditions.checkArgument(byteOffset >= 0 && byteOffset < buffer.limit() - startOffset, "byteOffset out of range");
        Preconditions.checkArgument(0 <= bitOffset && bitOffset < 8, "bitOffset out of range [0-7]");

        bytePos = startOffset + byteOffset;
        bitPos = (byte) bitOffset;

        currentByte = buffer.get(bytePos);
    }

    public void writeBool(boolean flag) {
        writeBit(flag ? 1 : 0);
    }

    public void writeBit(int bit) {
        writeBits(bit, 1);
    }

    public void writeBits(int bits, int numberOfBits) {
        for (int i = numberOfBits - 1; i >= 0; i--) {
            // A full byte is stored and the next one loaded only when another bit arrives, so a
            // write ending on a byte boundary leaves bitPos at 8.
            if (bitPos > 7) {
                buffer.put(bytePos, currentByte);
                advance();
            }
            // Takes bit i of bits, counting down from numberOfBits - 1, so the highest requested
            // bit is written first.
            int bit = (bits & (1 << i)) >>> i;

            if (bit == 0) {
                // Example: writing 0b101 with 3 bits at bitPos 0 sets bit 7, clears bit 6, sets
                // bit 5, and leaves bitPos at 3.
                currentByte &= ~(1 << (7 - bitPos++));
            }
            else {
                currentByte |= (bit << (7 - bitPos++));
            }
        }

        // Stores the partly filled byte so the buffer always reflects every bit written so far.
        buffer.put(bytePos, currentByte);
    }

    public void writeBitString(String string) {
        int result = 0;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '0' || c == '1') {
                // The first character becomes the highest bit. Example: "101" writes 5 in 3 bits.
                result = (result << 1) | (c == '1' ? 1 : 0);
            }
            else {
                throw new IllegalArgumentException("Illegal bits string. All characters have to be 0 or 1");
            }
        }

        writeBits(result, string.length());
    }

    public void writeByte(byte b) {
        // The fast path needs bitPos 0; at bitPos 8 writeBits first stores the full byte and moves
        // on.
        if (bitPos == 0) {
            buffer.put(bytePos++, b);
            // Guards the final byte, so filling the buffer up to its limit does not fail; bytePos
            // may then equal the limit.
            if (bytePos < buffer.limit()) {
                currentByte = buffer.get(bytePos);
            }
        }
        else {
            writeBits(b, 8);
        }
    }

    public void writeByte(int b) {
        writeByte((byte) b);
    }

    public void writeShort(short s) {
        // Big-endian: the high byte goes first.
        writeByte((byte) (s >> 8));
        writeByte((byte) s);
    }

    public void writeShort(int s) {
        writeByte((byte) (s >> 8));
        writeByte((byte) s);
    }

    public void writeInt(int s) {
        // When aligned, four byte writes in big-endian order; otherwise 32 bits go through
        // writeBits.
        if (bitPos == 0) {
            writeByte((byte) (s >> 24));
            writeByte((byte) (s >> 16));
            writeByte((byte) (s >> 8));
            writeByte((byte) s);
        }
        else {
            writeBits(s, 32);
        }
    }

    /**
     * Copies length bytes from buffer, starting at offset, to the current byte position of the
     * underlying buffer. The positions of both buffers are left unchanged.
     * @param buffer
     * @param offset
     * @param length
     */
    public void writeBuffer(ByteBuffer buffer, int offset, int length) {
        int bufPosition = buffer.position();
        int originalPosition = this.buffer.position();
        buffer.position(offset);
        // A full current byte is skipped so the copy starts at the next byte.
        if (bitPos > 7) {
            bytePos++;
            bitPos = 0;
        }
        this.buffer.position(bytePos);

        // bitPos is left as it is unless the current byte is full; the data lands as whole bytes at bytePos.
        bytePos += length;
        byte[] data = new byte[length];
        buffer.get(data, 0, data.length);
        this.buffer.put(data);
        if (bytePos < this.buffer.limit()) {
            currentByte = this.buffer.get(bytePos);
        }

        this.buffer.position(originalPosition);
        buffer.position(bufPosition);
    }

}
