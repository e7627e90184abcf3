/*
 * Parses an AVC decoder configuration record: five header bytes, then a count and length-prefixed
 * entries for sequence parameter sets and for picture parameter sets. Each entry becomes a NAL
 * unit that views the same buffer, and NalUnitFactory.skipTo moves the reader past it. Results
 * land in the public fields, which parse fills in one pass.
 */
package de.lanteno.media.av.codec.h264;

import com.google.common.base.MoreObjects;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AvcConfigRecord {


    /**
     * Source for parseFields; each parameter set unit keeps a slice of it.
     */
    private final ByteBuffer data;

    public int configurationVersion;

    public int avcProfileIndication;

    public int avcLevelIndication;

    public SpsNalUnit[] sequenceParameterSets;

    public int profileCompatibility;

    public int lengthSizeMinusOne;

    public PictureParameterSet[] pictureParameterSets;

    public AvcConfigRecord(ByteBuffer data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
        .add("configurationVersion", configurationVersion)
        .add("avcProfileIndication", avcProfileIndication)
        .add("avcLevelIndication", avcLevelIndication)
        .add("profile_compatibility", profileCompatibility)
        .add("lengthSizeMinusOne", lengthSizeMinusOne)
        .add("sequenceParameterSets", Arrays.toString(sequenceParameterSets))
        .add("pictureParameterSets", Arrays.toString(pictureParameterSets))
        .toString();
    }

    public static AvcConfigRecord parse(ByteBuffer data) {
        // Fields are set in stream order; if any unit constructor check fails midway, the
        // exception propagates and no record is returned.
        return new AvcConfigRecord(data).parseFields();
    }


    private AvcConfigRecord parseFields() {
        BitReader bitReader2 = new BitReader(data);
        configurationVersion = bitReader2.readUnsignedByte();
        avcProfileIndication = bitReader2.readUnsignedByte();
        profileCompatibility = bitReader2.readUnsignedByte();
        avcLevelIndication = bitReader2.readUnsignedByte();
        // Keeps the low two bits: a byte of 0xFF gives 3.
        lengthSizeMinusOne = bitReader2.readUnsignedByte() & 3;
        // Keeps the low five bits only: 0xE1 gives one SPS.
        int numOfSpsInData = bitReader2.readUnsignedByte() & 0x1F;
        sequenceParameterSets = new SpsNalUnit[numOfSpsInData];
        for (int i = 0; i < numOfSpsInData; i++) {
            // The unit gets the stored length, and the reader moves past it: a length of 25 gives
            // size 25 and a skip to offset + 25.
            int l = bitReader2.readUnsignedShort();
            int offset = (int) bitReader2.bitPosition();
            // The NalUnit constructor throws if the byte at offset is not an SPS header or if the
            // stored length is 0.
            sequenceParameterSets[i] = new SpsNalUnit(data,  offset, l );
            NalUnitFactory.skipTo(bitReader2, offset + l);
        }

        // Unlike the SPS count, this count uses the whole byte, so it allows up to 255 units.
        int numOfPpsInData = bitReader2.readUnsignedByte();
        pictureParameterSets = new PictureParameterSet[numOfPpsInData];
        for (int i = 0; i < numOfPpsInData; i++) {
            int l = bitReader2.readUnsignedShort();
            int offset = (int) bitReader2.bitPosition();
            // Follows the same scheme as the SPS loop, but this constructor checks for type 8
            // instead of 7.
            pictureParameterSets[i] = new PictureParameterSet(data,  offset, l );
            NalUnitFactory.skipTo(bitReader2, offset + l);
        }
        return this;
    }

}
