/*
 * Captures the bytes of a user data block (start code 178), running from the end of the start code
 * up to the next 00 00 01 prefix. read() scans forward one byte at a time and grows its array in
 * 1024-byte steps. It then stores a trimmed copy and sets length() to the byte count plus 4.
 * Before read(), length() is 1. writer() throws IllegalStateException.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.media.av.mpeg.header.StreamHeader;
import de.lanteno.media.av.mpeg.header.StreamHeader.HeaderWriter;
import com.google.common.base.Preconditions;

import de.lanteno.base.DebugDumps;
import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UserData implements StreamHeader {

    // header start
    private final ByteBuffer buffer;
    private final int offset;

    // header content
    private int size = 1;
    private byte[] data;

    UserData(ByteBuffer buffer, int offset) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkArgument(offset >= 0, "startOffset must not be negative");

        this.buffer = buffer;
        this.offset = offset;
    }


    @Override
    public int startCode() {
        return 178;
    }

    @Override
    public int length() {
        return size;
    }

    @Override
    public StreamHeader read() {
        BitReader br = new BitReader(buffer, offset+4);
        final int size_increment = 1024;

        byte[] d = new byte[size_increment];
        int index = 0;
        int i = br.readInt();

        // copy bytes until the next start code prefix (0x000001xx) is reached
        while(br.bitPosition() < buffer.limit()-3 && (i & 0xffffff00) != 0x00000100) {
            d[index++] = (byte)((i>>24)&0xFF);
            i=(i << 8) | br.readUnsignedByte();

            if (index%size_increment==0) {
                d=Arrays.copyOf(d, index+size_increment);
            }
        }

        this.data = Arrays.copyOf(d, index);
        this.size = index + 4;
        return this;
    }

    @Override
    public HeaderWriter writer() {
        throw new IllegalStateException("writing not supported");
    }

    @Override
    public int offset() {
        return offset;
    }

    public static UserData create(ByteBuffer buffer, int offset) {
        MpegScanner.checkStartCode(buffer, offset, 178);
        return new UserData(buffer, offset);
    }

    @Override
    public String toString() {
        return "UserData {" +
                "(" + size + "): " + DebugDumps.toHexString(data);
    }
}
