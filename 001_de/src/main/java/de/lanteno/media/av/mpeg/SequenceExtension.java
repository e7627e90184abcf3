/*
 * Decodes the sequence extension (id 1) into public fields: profile and level, the progressive
 * flag, chroma format, size, bit-rate and buffer-size extension bits, the low-delay flag, and
 * frame-rate numerator and denominator. read() checks the id and reads the fields in stream order.
 * It requires a marker bit of 1 between bit rate and buffer size. writer() throws
 * IllegalStateException.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.media.av.mpeg.header.StreamHeader;
import de.lanteno.media.av.mpeg.header.StreamHeader.HeaderWriter;
import com.google.common.base.Preconditions;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

class SequenceExtension extends ExtensionHeader {

    public int profileAndLevel;
    public boolean progressiveSequence;
    public int chromaFormat;
    public int horizontalSizeExtension;
    public int verticalSizeExtension;
    public int bitRate;
    public int vbvBufferSizeExtension;
    public boolean lowDelay;
    public int frameRateExtensionN;
    public int frameRateExtensionD;

    public SequenceExtension(ByteBuffer buffer, int offset) {
        super(buffer, offset, 1);
    }

    @Override
    public String toString() {
        return "SequenceExtensionHeader{" +
                "profileAndLevel=" + profileAndLevel +
                ", progressiveSequence=" + progressiveSequence +
                ", chromaFormat=" + chromaFormat +
                ", hSize=" + horizontalSizeExtension +
                ", vSize=" + verticalSizeExtension +
                ", bitRate=" + bitRate +
                ", vbvBuffer=" + vbvBufferSizeExtension +
                ", lowDelay=" + lowDelay +
                ", frameRateNum=" + frameRateExtensionN +
                ", frameRateDen=" + frameRateExtensionD +
                '}';
    }

    @Override
    public int length() {
        // Fixed size: 4 id + 8 + 1 + 2 + 2 + 2 + 12 + 1 + 8 + 1 + 2 + 5 = 48 bits, which is 6
        // bytes, plus the 4-byte start code.
        return 10;
    }

    @Override
    public StreamHeader read() {
        BitReader br = new BitReader(buffer, offset + 4);

        Preconditions.checkState(type == br.readBits(4));

        profileAndLevel = br.readBits(8);
        progressiveSequence = br.readBoolean();
        chromaFormat = br.readBits(2);
        horizontalSizeExtension = br.readBits(2);
        verticalSizeExtension = br.readBits(2);
        bitRate = br.readBits(12);
        int val = br.readBit();
        // This check throws IllegalStateException itself rather than through Preconditions,
        // leaving the fields before it already set.
        if (val != 1) throw new IllegalStateException("read " + val + ", expected 1");
        vbvBufferSizeExtension = br.readBits(8);
        lowDelay = br.readBoolean();
        frameRateExtensionN = br.readBits(2);
        frameRateExtensionD = br.readBits(5);

        return this;
    }

    @Override
    public HeaderWriter writer() {
        throw new IllegalStateException("writing not supported");
    }
}
