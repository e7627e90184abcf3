/*
 * Wraps the unit found at a buffer offset. Its parse method reads the one-byte profile and level
 * indication, then steps over each user data unit that directly follows. The static read only
 * checks the start code and builds the object, so parse has to run before the field holds a value.
 */
package de.lanteno.media.av.mpeg4;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class VisualObjectSequence implements Mpeg4Unit {
    private final ByteBuffer buffer;
    private final int startOffset;
    private int profileAndLevelIndication;

    public VisualObjectSequence(final ByteBuffer buffer, final int startOffset) {
        this.buffer = buffer;
        this.startOffset = startOffset;
    }

    @Override
    public int getStartCode() {
        return 176;
    }

    @Override
    public int getLevel() {
        return 1;
    }

    @Override
    public Mpeg4Unit parse() {
        // Starting four bytes past startOffset skips the start code itself.
        final BitReader reader = new BitReader(buffer, this.startOffset + 4);
        profileAndLevelIndication = reader.readUInt8();

        // 178 is the user data start code
        while (reader.nextBitsMatch(CFTypeFactory.startCode(178))) {
            System.err.println("parsing user data");
            UserData.read(buffer, (int) reader.position());
            // move past the user data start code and its payload up to the next start code prefix
            for (int i = 0; i < 4; i++) {
                reader.readUInt8();
            }
            // Bytes are skipped one by one until 00 00 01 sits at the reader position or fewer
            // than three bytes remain; the second condition is tested first, which keeps
            // isStartCodePrefix from reading past the limit.
            while (reader.position() + 3 <= buffer.limit() && !isStartCodePrefix((int) reader.position())) {
                reader.readUInt8();
            }
        }

        return this;
    }

    private boolean isStartCodePrefix(final int offset) {
        return buffer.get(offset) == 0 && buffer.get(offset + 1) == 0 && buffer.get(offset + 2) == 1;
    }

    @Override
    public String toString() {
        return "VisualObjectSequence{" +
                "profileAndLevelIndication=" + profileAndLevelIndication +
                '}';
    }

    @Override
    public int getStartOffset() {
        return this.startOffset;
    }

    public static Mpeg4Unit read(final ByteBuffer buffer, final int startOffset) {
        CFTypeFactory.checkStartCode(buffer, startOffset, 176);
        return new VisualObjectSequence(buffer, startOffset);
    }
}
