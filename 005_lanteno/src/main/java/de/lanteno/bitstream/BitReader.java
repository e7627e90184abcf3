package de.lanteno.bitstream;

import com.google.common.base.Preconditions;

import de.lanteno.base.TextUtil;

import java.nio.ByteBuffer;

/**
 * Reads a byte source bit by bit, most significant bit first. current is the byte in progress and
 * bitIndex counts its consumed bits; 8 means it is used up and the next read loads another. buffer
 * holds lookahead bytes from bitsMatch and readText, which later reads drain before going back to
 * the source.
 */
public class BitReader {

    private final ByteSource source;

    private ByteBuffer buffer = null;

    /**
     * -1 once the source is exhausted.
     */
    private int current = -1;

    private byte bitIndex = 0;

    public BitReader(ByteBuffer source, int startOffset) {
        this(new ByteBufferSource(source, startOffset));
    }

    public BitReader(ByteSource source) {
        this.source = source;
        // load first byte
        current = source.read();
    }

    public long getPosition() {
        // remove what we've read but not consumed yet
        int bias = 0;
        if (bitIndex == 0) {
            // there are 8 remaining bits in current
            bias = 1;
        }
        // After the constructor the source is at 1 with bitIndex 0, giving 0. Once any bit of
        // current is read, the whole byte counts as consumed and the result is 1.
        return source.getPosition() - (buffer != null ? buffer.remaining() : 0) - bias;
    }

    public BitReader(ByteBuffer source) {
        this(source, 0);
    }


    private void loadByte() {
        bitIndex = 0;
        // Lookahead bytes come first, or bytes already pulled from the source would be skipped.
        current = buffer != null && buffer.hasRemaining() ? 0xff & buffer.get() : source.read();
    }

    public int readBit() {
        if (bitIndex == 8) {
            loadByte();
        }
        // bits are read from the most significant bit of current downwards
        return 1 & (current & 0xff) >> (7 - bitIndex++);
    }

    public int readBits(int numBits) {
        int result = 0;
        // Bits are accumulated first to last: bits 1, 0, 1 give 5. Zero bits give 0, and more than
        // 32 shift out the earliest ones.
        while (numBits-- > 0) {
            result <<= 1;
            result |= readBit();
        }
        return result;
    }

    public boolean readBoolean() {
        return readBit() != 0;
    }

    public int readUnsignedByte() {
        int value;
        if (isByteAligned()) {
            if (bitIndex == 8) {
                loadByte();
            }
            value = current;
            // Loads the next byte with bitIndex 0, the same state the constructor leaves.
            loadByte();
            // drop the sign extension of a byte taken from the buffer
            return value & 0xff;
        } else {
            return readBits(8);
        }
    }

    public int readUnsignedShort() {
        // Left-to-right evaluation makes the first byte read the high byte.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readInt() {
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16)
                | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public long readLong() {
        // The low int is masked, or a negative value would sign-extend over the high 32 bits.
        return ((long) readInt()) << 32 | (readInt() & 0xFFFFFFFFL);
    }

    public byte[] readByteArray(int numBytes) {
        byte[] result = new byte[numBytes];
        return readBytes(result);
    }

    public byte[] readBytes(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (0xff & readUnsignedByte());
        }
        return buffer;
    }

    public String readString(int length) {
        // length counts bytes, two per big-endian char; an odd length leaves the last byte unread,
        // e.g. 5 gives 2 chars.
        char[] result = new char[length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (char) (0xffff & readUnsignedShort());
        }
        return new String(result);
    }

    public boolean isByteAligned() {
        // 8 counts as aligned: the current byte is used up and the next one is not loaded yet.
        return bitIndex == 0 || bitIndex == 8;
    }

    public boolean matchesBits(final int bits) {
        return bitsMatch(bits, Integer.SIZE);
    }

    public boolean bitsMatch(final int bits, final int numBits) {
        Preconditions.checkArgument(numBits > 0 && numBits <= 32, "numBits has to be in range ]0,32], was %s", numBits);

        // Peeks at the next numBits bits without consuming them and compares them
        // with the highest numBits bits of `bits`.
        ensureBuffer(4);
        // Near the end fewer than four bytes remain: missing bytes read as zero, and bits past
        // the end never match.
        var next = 0;
        for (int i = 0; i < 4; i++) {
            next = next << 8 | (i < buffer.remaining() ? buffer.get(buffer.position() + i) & 0xff : 0);
        }
        if (buffer.remaining() * 8 + (bitIndex == 0 || bitIndex == 8 ? 0 : 8 - bitIndex) < numBits) {
            return false;
        }
        final int sourceBits;
        if (bitIndex != 8) {
            // the unread low bits of current go on top, followed by the buffered bytes
            final int suffixBits = 8 - bitIndex;
            final int suffixMask = 0xFF >>> bitIndex;
            // With bitIndex 3, the 5 unread bits of current land in bits 31..27 and the top 27
            // bits of the buffered int follow them.
            final int y = next >>> suffixBits | ((current & suffixMask) << (24 + bitIndex));
            sourceBits = y;
        } else {
            sourceBits = next;
        }

        return sameHighBits(bits, sourceBits, numBits);
    }

    private ByteBuffer ensureBuffer(int minSize) {
        if (buffer == null || !buffer.hasRemaining()) {
            buffer = ByteBuffer.allocate(minSize);
            // an unread current byte goes into the buffer first; bit index 8 makes the next read take it from there
            if (bitIndex == 0 && current >= 0) {
                buffer.put((byte) current);
                bitIndex = 8;
            }
            source.readInto(buffer);
            buffer.flip();
        } else if (buffer.remaining() < minSize) {
            // grow the buffer, keeping the bytes not yet consumed
            final ByteBuffer oldBuffer = buffer;
            buffer = ByteBuffer.allocate(minSize);
            // remaining is below minSize here, so current plus the old bytes always fit in the new
            // buffer.
            if (bitIndex == 0 && current >= 0) {
                buffer.put((byte) current);
                bitIndex = 8;
            }
            buffer.put(oldBuffer);
            // At the end of the source the buffer can end up shorter than minSize.
            source.readInto(buffer);
            buffer.flip();
        }
        return buffer;
    }

    public int readExpGolombUnsigned() {
        // unsigned Exp-Golomb code: n leading zeros, a one, then n suffix bits
        int leading0sAndThe1 = 0;
        while (readBit() == 0) {
            ++leading0sAndThe1;
        }

        int result = 0;
        if (leading0sAndThe1 > 0) {
            // Bits 00101 have 2 leading zeros and suffix 01, giving (1 << 2) - 1 + 1 = 4; a single
            // 1 bit gives 0.
            result = (int) (((1 << leading0sAndThe1) - 1) + readBits(leading0sAndThe1));
        }
        return result;
    }

    public int readExpGolombSigned() {
        final int codeNum = readExpGolombUnsigned();
        // odd code numbers map to positive values, even ones to negative values
        return ((codeNum >> 1) + (codeNum & 1)) * (((codeNum & 1) << 1) - 1);
    }

    private boolean sameHighBits(int x, int y, int numBits) {
        // numBits 8 gives mask 0xFF000000; 32 compares all bits.
        final int mask = 0xFFFFFFFF << (32 - numBits);
        return (y & mask) == (x & mask);
    }

    @Override
    public String toString() {
        return "BitReader{" +
                "byteStream=" + source +
                ", current=" + String.format("0x%02x", (current & (0xFF))).replace(' ', '0') +
                ", currentPos=" + bitIndex +
                '}';
    }

    public String readText(int length) {
        // The text comes from the lookahead buffer, which holds at least length bytes unless the
        // source ended first, and may hold more.
        return TextUtil.toText(ensureBuffer(length));
    }

    /**
     * Skip bits until byte aligned.
     */
    public void skipTrailingBits() {
        while (!isByteAligned()) {
            final int aBit = readBit();
            // Each skipped bit is printed to standard error.
            System.err.println("skippin trailing bit: " + aBit);
        }
    }

    public void expectZeroPadding() {
        while (!isByteAligned()) {
            final int aBit = readBit();
            // Throws on the first one bit; bits read before it stay consumed.
            Preconditions.checkState(0 == aBit, "expected 0 bit");
        }
    }

}
