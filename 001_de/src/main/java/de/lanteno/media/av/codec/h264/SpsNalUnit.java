package de.lanteno.media.av.codec.h264;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

/**
 * A sequence parameter set. The body is parsed as far as the profile, the constraint flags, the
 * level and the set's id, which is what an AVC decoder configuration record takes from it.
 */
public class SpsNalUnit extends NalUnit {

    private int profileIdc;
    private int constraintFlags;
    private int levelIdc;
    private int seqParameterSetId;

    public SpsNalUnit(ByteBuffer data, int offset, int size) {
        // Type 7 is checked against the header byte by the NalUnit constructor.
        super(7, data, offset, size);
    }

    @Override
    protected void parseBody(BitReader bitReader) {
        profileIdc = bitReader.readBits(8);
        // constraint_set0..5 flags and two reserved zero bits
        constraintFlags = bitReader.readBits(8);
        levelIdc = bitReader.readBits(8);
        seqParameterSetId = bitReader.readUnsignedExpGolomb();
    }

    public int getProfileIdc() {
        return profileIdc;
    }

    public int getConstraintFlags() {
        return constraintFlags;
    }

    public int getLevelIdc() {
        return levelIdc;
    }

    public int getSeqParameterSetId() {
        return seqParameterSetId;
    }
}
