/*
 * Models a group-of-pictures unit found at startOffset in a shared buffer, beginning with the
 * start code 0x000001b3. parse checks that code and builds the object without reading further.
 * parseBody then fills the timecode and both flags, so the getters and toString show defaults
 * until it has run.
 */
package de.lanteno.media.av.mpeg;

import com.google.common.base.Preconditions;

import de.lanteno.bitio.BitReader;

import java.nio.ByteBuffer;

public class GroupOfPictures implements MpegUnit{

    private final ByteBuffer buffer;

    private final int startOffset;

    private boolean closedGov;

    private boolean brokenLink;

    private Timecode timeCode;

    public GroupOfPictures(ByteBuffer buffer, int startOffset) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkArgument(startOffset >= 0, "startOffset must not be negative");
        this.buffer = buffer;
        this.startOffset = startOffset;
    }

    @Override
    public int getTypeCode() {
        return 0xb3;
    }

    @Override
    public int getHeaderLength() {
        // The scanners restart this many bytes past the offset when searching for the next unit.
        return 3;
    }

    @Override
    public MpegUnit parseBody() {
        // Reading starts past the 4-byte start code. The 18-bit time code and two flag bits,
        // followed by one zero bit and three stuffing ones, end on a byte boundary at 24 bits.
        BitReader reader = new BitReader(buffer, startOffset + 4);
        readTimeCode(reader);
        closedGov = reader.readBoolean();
        brokenLink = reader.readBoolean();
        MpegScanner.skipStuffing(reader);
        while (reader.peekMatches(MpegScanner.USER_DATA_START_CODE)) {
            UserDataSegment.create(buffer, startOffset + 3 + 4);
        }
        return this;
    }

    @Override
    public int getOffset() {
        return startOffset;
    }

    @Override
    public String toString() {
        return "GroupOfVop{" +
                "timeCode=" + timeCode +
                ", closedGov=" + closedGov +
                ", brokenLink=" + brokenLink +
                '}';
    }

    /**
     * A marker bit other than 1 throws IllegalStateException before timeCode is set.
     */
    private void readTimeCode(BitReader reader) {
        int hours = reader.readBits(5);
        int minutes = reader.readBits(6);
        int marker = reader.readBit();
        Preconditions.checkState(marker == 0x1,  "expected 1, but read " + marker);
        int seconds = reader.readBits(6);
        timeCode = new Timecode(hours, minutes, seconds);
    }

    public Timecode getTimeCode() {
        return timeCode;
    }

    /**
     * Its constructor is package-private, so only code in this package creates values.
     */
    public static class Timecode {

        public static Timecode ZERO = new Timecode(0, 0, 0);

        private final int hours;

        private final int minutes;

        private final int seconds;

        Timecode(int hours, int minutes, int seconds) {
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }

        @Override
        public String toString() {
            return "Timecode{" + hours + ":" + minutes + ":" + seconds + '}';
        }
    }

    public static MpegUnit parse(ByteBuffer buffer, int offset) {
        MpegScanner.checkStartCode(buffer, offset, 0xb3);
        return new GroupOfPictures(buffer, offset);
    }
}
