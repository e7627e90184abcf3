/*
 * Parses the header of an MPEG-4 video object plane. The constructor only stores the buffer and
 * offset, and parse reads the coding type, counts the leading set flags into moduleTimebase, then
 * reads the time increment and the coded flag into fields that toString reports. The static read
 * checks the start code before building the object. When the plane is flagged as not coded, parse
 * moves the reader to the next start code and returns early.
 */
package de.lanteno.media.av.mpeg4;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class Vop implements Mpeg4Unit {
    private final ByteBuffer buffer;
    private final int startOffset;

    private VopCodingType codingType;
    private int moduleTimebase;
    private int vopTimeIncrement;
    private boolean vopCoded;
    private int vopId;
    private boolean vopIdForPredictionIndication;
    private int vopIdForPrediction;

    /**
     * A null buffer throws NullPointerException and a negative offset throws
     * IllegalArgumentException.
     */
    public Vop(final ByteBuffer buffer, final int startOffset) {
        checkNotNull(buffer);
        checkArgument(startOffset >= 0, "startOffset must not be negative");

        this.buffer = buffer;
        this.startOffset = startOffset;
    }

    @Override
    public int getStartCode() {
        return 182;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public int getStartOffset() {
        return this.startOffset;
    }

    @Override
    public Mpeg4Unit parse() {
        // Starting four bytes past startOffset skips the start code.
        final BitReader reader = new BitReader(buffer, this.startOffset + 4);

        codingType = VopCodingType.fromCode(reader.readBits(2));
        skipModuleTimebase(reader);
        // A bad marker here throws IllegalStateException, while the later marker check throws
        // IllegalArgumentException.
        final int markerOne = reader.readBit();
        checkState(markerOne == 1, "expected 1, but read " + markerOne);

        final int bitsForFramerateIncrement = 5;
        // This is a fixed 5-bit field, so vopTimeIncrement runs from 0 to 31.
        vopTimeIncrement = reader.readBits(bitsForFramerateIncrement);
        final boolean markerTwo = 1 == reader.readBit();
        checkArgument(markerTwo, "expected marker bit");

        vopCoded = reader.readFlag();
        if (!vopCoded) {
            CFTypeFactory.nextStartCode(reader);
            return this;
        }
        final boolean isScalabilityUsed = false;
        if (isScalabilityUsed) {
            final int bits = Math.min(8, 15);
            vopId = reader.readBits(bits);
            vopIdForPredictionIndication = reader.readFlag();
            if (vopIdForPredictionIndication) {
                vopIdForPrediction = reader.readBits(bits);
                final boolean markerThreeValid = 1 == reader.readBit();
                checkArgument(markerThreeValid, "expected marker bit");
            }
        }

        return this;
    }

    /**
     * Counts consecutive set flags and also consumes the clear flag that ends them, so the bits 1
     * 1 0 add 2 to moduleTimebase.
     */
    private void skipModuleTimebase(final BitReader reader) {
        while (reader.readFlag()) {
            moduleTimebase++;
        }
    }

    @Override
    public String toString() {
        return "Vop{" +
                "vopCodingType=" + codingType +
                ", moduleTimebase=" + moduleTimebase +
                ", vopTimeIncrement=" + vopTimeIncrement +
                ", vopCoded=" + vopCoded +
                ", vopID=" + vopId +
                ", vopIdForPredictionIndication=" + vopIdForPredictionIndication +
                ", vopIdForPrediction=" + vopIdForPrediction +
                '}';
    }

    public static Mpeg4Unit read(final ByteBuffer buffer, final int startOffset) {
        CFTypeFactory.checkStartCode(buffer, startOffset, 182);
        return new Vop(buffer, startOffset);
    }
}
