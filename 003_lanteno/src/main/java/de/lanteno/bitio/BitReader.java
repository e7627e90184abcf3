/*
 * Reads a byte stream as bits, most significant bit first. It also offers whole bytes, big-endian
 * integers, UTF-16 code units, Exp-Golomb codes and look-ahead matching. Bytes come from a
 * ByteSource, and ByteBufferSource supplies them from a ByteBuffer by absolute index. The reader
 * holds one byte in current, with bitPos counting its bits already consumed (0 to 8; 8 means used
 * up, and the next byte loads only when another bit is asked for). A pending buffer, filled by
 * ensureBuffer for peekMatches, sits between current and the source, and loadNextByte empties it
 * before reading the source again so peeking never reorders bytes.
 */
package de.lanteno.bitio;

import com.google.common.base.Preconditions;

import de.lanteno.base.DebugDumps;

import java.nio.ByteBuffer;

/**
 * BitReader is a bit input stream.
 *
 */
public class BitReader {
    /**
     * As ByteBufferSource implements it, readByte yields 0..255 or -1 at the end, read fills dst
     * and returns the count or -1, and position is the index of the next unread byte.
     */
    public interface ByteSource {
        public int readByte();

        public int read(ByteBuffer dst);

        public long position();
    }

    public static class ByteBufferSource implements ByteSource {
        private final ByteBuffer buffer;
        /**
         * Absolute index of the next byte to hand out; the ByteBuffer's own position is never read
         * or moved, and the buffer's limit marks the end.
         */
        private int position = 0;

        public ByteBufferSource(ByteBuffer buffer, int position) {
            this.buffer = buffer;
            this.position = position;
        }

        @Override
        public int readByte() {
            int ret;

            if (position >= buffer.limit()) {
                ret = -1;
            }
            else {
                ret = 0xff & buffer.get(position++);
            }
            return ret;
        }

        @Override
        public int read(ByteBuffer dst) {
            // Returns -1 only when not a single byte could be copied; otherwise it returns the
            // count copied, which falls short of dst.remaining() when the source ends. Example: 2
            // bytes left and room for 4 puts 2 bytes and returns 2.
            int remaining = dst.remaining();

            for (int i = 0; i < remaining; i++) {
                int value = readByte();
                if (-1 == value) {
                    return i > 0 ? i : -1;
                }
                dst.put((byte) value);
            }
            return remaining;
        }

        @Override
        public long position() {
            return position;
        }
    }

    private final ByteSource source;

    /**
     * Look-ahead bytes that ensureBuffer pulled from the source; they come before anything still
     * in the source.
     */
    private ByteBuffer pending = null;
    /**
     * Byte being read as 0..255, or -1 once the source is exhausted.
     */
    private int current = -1;
    /**
     * Bits of current already consumed; 8 means current is spent and the next readBit loads a new
     * byte first.
     */
    private byte bitPos = 0;




    public BitReader(ByteBuffer buffer, int position) {
        this(new ByteBufferSource(buffer, position));
    }

    public BitReader(ByteSource source) {
        this.source = source;
        // Loads the first byte eagerly so readBit can start at bitPos 0 without a load.
        current = source.readByte();
    }

    private void loadNextByte() {
        bitPos = 0;

        // Bytes in pending were taken from the source earlier, so they must be used up before the
        // source is asked again.
        if (pending == null || !pending.hasRemaining()) {
            current = source.readByte();
        }
        else {
            current = 0xff & pending.get();
        }
    }

    /**
     * Returns the current position in the source stream in bytes
     */
    public long getBytePosition() {
        // Result is the source position minus unread look-ahead bytes, minus one more when no bit
        // of current is used yet. Example: a fresh reader on a buffer from index 0 has source
        // position 1 and bitPos 0, giving 0.
        int offset = 0;
        if (bitPos == 0) {
            offset = 1;
        }
        return source.position() - (pending != null ? pending.remaining() : 0) - offset;
    }

    public BitReader(ByteBuffer buffer) {
        this(buffer, 0);
    }

    public int readBit() {
        if (bitPos == 8) {
            loadNextByte();
        }

        // The bit at index 7 - bitPos is taken, so the first call returns bit 7 of the byte.
        return 1 & (current >> (7 - bitPos++));
    }

    public int readBits(int count) {
        int result = 0;

        while (count-- > 0) {
            // Each earlier bit moves one place up, so the first bit read ends highest. Example:
            // bits 1,0,1 with count 3 give 5. More than 32 bits keeps only the last 32.
            result = (result << 1) | readBit();
        }

        return result;
    }

    public boolean readBoolean() {
        return readBit() != 0;
    }

    public int readByte() {
        int result;
        // The fast path applies when bitPos is 0 or 8; other cases assemble the byte bit by bit.
        if (isByteAligned()) {
            if (bitPos == 8) {
                loadNextByte();
            }

            // current is taken whole, and the next byte loads at once so bitPos is back at 0 for
            // the following read.
            result = current;

            loadNextByte();

            // The mask keeps the result in 0..255.
            result = 0xff & result;
        }
        else {
            result = readBits(8);
        }

        return result;
    }

    public int readUnsignedShort() {
        // Big-endian: the first byte becomes bits 15..8.
        return (readByte() << 8) | readByte();
    }

    public int readInt() {
        return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
    }

    public long readLong() {
        // The low int is masked so its sign bit does not spread into the upper 32 bits.
        return ((long) readInt() << 32L) | ((long) readInt() & 0xFFFFFFFFL);
    }

    public byte[] readBytes(int byteCount) {
        return fillBytes(new byte[byteCount]);
    }

    public byte[] fillBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) readByte();
        }
        return bytes;
    }

    public String readString(int byteCount) {
        // Reads byteCount / 2 big-endian 16-bit units, one per char; with an odd byteCount the
        // last byte is not read.
        char[] result = new char[byteCount / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (char) readUnsignedShort();
        }
        return new String(result);
    }

    public boolean isByteAligned() {
        // bitPos 8 counts as aligned, since the next bit starts a fresh byte.
        return bitPos == 0 || bitPos == 8;
    }

    public boolean peekMatches(int value) {
        return peekMatches(value, 32);
    }

    public boolean peekMatches(int value, int numBits) {
        Preconditions.checkArgument(numBits > 0 && numBits <= 32, "numBits has to be in range ]0,32], was %s", numBits);
        // value holds numBits low bits; they are compared with the next numBits bits.
        value <<= 32 - numBits;
        // Needs four bytes buffered. Near the end fewer may remain: missing bytes read as zero,
        // and bits past the end never match.
        ensureBuffer(4);

        // Builds the next four look-ahead bytes with absolute gets, so pending's position and thus
        // the read position stay unchanged.
        int candidate = 0;
        for (int i = 0; i < 4; i++) {
            candidate = candidate << 8 | (i < pending.remaining() ? pending.get(pending.position() + i) & 0xff : 0);
        }
        // Bits available are the look-ahead bytes plus the unread rest of current when it is
        // partly consumed; too few means no match.
        if (pending.remaining() * 8 + (bitPos == 0 || bitPos == 8 ? 0 : 8 - bitPos) < numBits) {
            return false;
        }
        // With current spent, the next bits start at the first look-ahead byte, so candidate is
        // already in place.
        if (bitPos == 8) {
            return compareHighBits(value, candidate, numBits);
        }
        else {
            // put the unread bits of the current byte in front of the buffered bytes
            int remainingBits = 8 - bitPos;
            int leftoverMask = 0xff >>> bitPos;
            // The unread low bits of current move to the top and the look-ahead bits slide down
            // behind them. Example: bitPos 3 keeps 5 bits via mask 0x1f, shifts them left by 27,
            // and shifts candidate right by 5.
            candidate = ((current & leftoverMask) << 24 + bitPos) | (candidate >>> remainingBits);
            return compareHighBits(value, candidate, numBits);
        }
    }

    private ByteBuffer ensureBuffer(int bytes) {
        ByteBuffer ret = pending;
        if (ret == null || !ret.hasRemaining()) {
            ret = ByteBuffer.allocate(bytes);

            // An untouched current byte is moved into the new buffer and marked spent, so the next
            // readBit reads it back from pending in order.
            if (bitPos == 0 && current >= 0) {
                ret.put((byte) current);
                bitPos = 8;
            }

            source.read(ret);
            ret.flip();
            this.pending = ret;
        }
        else if (ret.remaining() < bytes) {
            ByteBuffer old = ret;

            ret = ByteBuffer.allocate(bytes);

            if (bitPos == 0 && current >= 0) {
                ret.put((byte) current);
                bitPos = 8;
            }

            ret.put(old);

            source.read(ret);
            ret.flip();
            this.pending = ret;
        }

        return ret;
    }

    public int readUnaryExpGolomb() {
        int prefixBits = 0;
        while (readBit() == 0) {
            prefixBits++;
        }
        int eg = 0;
        if (prefixBits > 0) {
            // Value is 2^prefixBits - 1 plus the next prefixBits bits. Example: bits 0,0,1 give
            // prefixBits 2, then bits 0,1 give 1, so 3 + 1 = 4; a leading 1 gives 0.
            eg = (int) ((long) ((1 << prefixBits) - 1) + readBits(prefixBits));
        }
        return eg;
    }

    public int readSignedExpGolomb() {
        int eg = readUnaryExpGolomb();
        int sign = eg & 1;

        // Odd codes map to positive values and even codes to negative ones. Example: 1 gives 1, 2
        // gives -1, 3 gives 2, 4 gives -2.
        return ((eg >> 1) + sign) * ((sign << 1) - 1);
    }

    private boolean compareHighBits(int a, int b, int numBits) {
        // Keeps the top numBits bits. Example: numBits 1 gives 0x80000000 and numBits 32 shifts by
        // 0 and keeps all bits.
        int mask = 0xffffffff << (32 - numBits);
        return ((b & mask) == (a & mask));
    }

    @Override
    public String toString() {
        return "BitReader{" +
                "byteStream=" + source +
                ", current=" + String.format("0x%02x", 0xff & current).replace(' ', '0') +
                ", currentPos=" + bitPos +
                '}';
    }

    public String readEncodedString(int byteCount) {
        // Fills look-ahead for at least byteCount bytes and passes the whole pending buffer to
        // DebugDumps.hexDump.
        return DebugDumps.hexDump(ensureBuffer(byteCount));
    }

    public void skipTrailingBits() {
        int trailingBit;
        while (!isByteAligned()) {
            trailingBit = readBit();
            // Each skipped bit is printed to standard error.
            System.err.println("skippin trailing bit: " + trailingBit);
        }
    }

    public void verifyZeroPadding() {
        while (!isByteAligned()) {
            // Each bit up to the next byte boundary must be 0, otherwise Guava's checkState throws
            // IllegalStateException.
            Preconditions.checkState(0 == readBit(), "expected 0 bit");
        }
    }

}
