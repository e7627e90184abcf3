/*
 * Extracts the payload of a user data unit with start code 0x000001b2. parse checks the start
 * code. read then copies every byte after it, up to the next start code prefix or the end of the
 * scan, into data and sets length.
 */
package de.lanteno.media.av.mpeg.header;

import com.google.common.base.Preconditions;

import de.lanteno.base.DebugDumps;
import de.lanteno.bitio.BitReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UserDataHeader implements StreamHeader {

    private final ByteBuffer buffer;

    private final int startOffset;

    /**
     * Stays 1 until read() runs, then becomes the number of collected bytes plus the 4-byte start code.
     */
    private int length = 1;

    private byte[] data;

    UserDataHeader(ByteBuffer buffer, int startOffset) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkArgument(startOffset >= 0, "startOffset must not be negative");
        this.buffer = buffer;
        this.startOffset = startOffset;
    }

    @Override
    public int startCode() {
        return 0xb2;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public StreamHeader read() {
        // The reader starts after the start code, so the window b first holds the first four
        // payload bytes. Each pass stores the window's oldest byte, the one at getBytePosition() -
        // 4.
        BitReader bitReader = new BitReader(buffer, startOffset + 4);
        byte[] result = new byte[1024];
        int byteCounter = 0;
        int b = bitReader.readInt();
        // collect bytes until the next start code prefix
        while (bitReader.getBytePosition() < buffer.limit() - 3) {
            // Stops with the prefix's first byte unstored, so data never holds any part of the
            // following start code.
            if ((b & 0xffff_ff00) == 0x100) {
                break;
            }
            result[byteCounter++] = (byte) ((b >> 24) & 0xff);
            b = (b << 8) | bitReader.readByte();
            // Grows the array before it can fill: after 1024 bytes it becomes 2048 long, and after
            // 2048 it becomes 3072, so there is always room for the next store.
            if (byteCounter % 1024 == 0) {
                result = Arrays.copyOf(result, byteCounter + 1024);
            }
        }
        // Trimmed to the exact count. If a start code follows immediately, data is empty and
        // length is 4.
        this.data = Arrays.copyOf(result, byteCounter);
        this.length = byteCounter + 4;
        return this;
    }

    @Override
    public HeaderWriter writer() {
        throw new IllegalStateException("writing not supported");
    }

    @Override
    public int offset() {
        return startOffset;
    }

    public static UserDataHeader parse(ByteBuffer buffer, int offset) {
        HeaderParser.checkStartCode(buffer, offset, 0xb2);
        return new UserDataHeader(buffer, offset);
    }

    @Override
    public String toString() {
        return "UserData {" + "(" + length + "): " + DebugDumps.hexDump(data);
    }
}
