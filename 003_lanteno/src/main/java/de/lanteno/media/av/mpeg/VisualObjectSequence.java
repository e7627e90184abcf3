/*
 * Parses an MPEG unit whose start code 0xB0 (176) is checked by create. parseBody reads a single
 * profile-and-level byte after the 4-byte start code. It then steps over any user data units with
 * start code 178 until a different start code is next.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.bitio.BitReader;

import java.nio.ByteBuffer;

public class VisualObjectSequence implements MpegUnit {

    private final ByteBuffer buffer;

    private final int startOffset;

    private int profileAndLevelIndication;

    public VisualObjectSequence(ByteBuffer buffer, int startOffset) {
        this.buffer = buffer;
        this.startOffset = startOffset;
    }

    @Override
    public int getTypeCode() {
        return 0xB0;
    }

    @Override
    public int getHeaderLength() {
        return 1;
    }

    @Override
    public MpegUnit parseBody() {
        BitReader reader = new BitReader(buffer, startOffset + 4);
        // The profile-and-level indication is the first byte after the start code.
        profileAndLevelIndication = reader.readByte();

        // user data segments may follow the profile indication
        while (reader.peekMatches(MpegScanner.startCodeWord(178))) {
            System.err.println("parsing user data");
            // UserDataSegment.create checks the 178 start code at this byte position. readInt then
            // consumes those four bytes before skipToStartCode moves on.
            UserDataSegment.create(buffer, ((int) reader.getBytePosition()));
            reader.readInt();
            MpegScanner.skipToStartCode(reader);
        }

        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VisualObjectSequence{");
        sb.append("profileAndLevelIndication=").append(profileAndLevelIndication);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int getOffset() {
        return startOffset;
    }

    public static MpegUnit create(ByteBuffer buffer, int offset) {
        // Throws through checkStartCode if the word at offset is not the start code for 176, and
        // otherwise only stores buffer and offset.
        MpegScanner.checkStartCode(buffer, offset, 176);
        return new VisualObjectSequence(buffer, offset);
    }
}
