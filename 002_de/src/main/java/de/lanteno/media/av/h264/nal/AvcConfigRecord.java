package de.lanteno.media.av.h264.nal;

import com.google.common.base.MoreObjects;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AvcConfigRecord {

    private final ByteBuffer buffer;
    public int configurationVersion; // Specifies the version of the
    // configuration record.
    public int avcProfileIndication; // Specifies the profile indication as
    // defined in sequence parameter set.
    public int avcLevelIndication; // Specifies the level indication as defined
    public SequenceParameterSet[] sequenceParameterSets;
    public int profileCompatibility;
    /**
     * Indicates the length (the stored value plus 1) in bytes of the
     * NALUnitLength field of NAL units of any samples. For example, if this
     * field is 3, then the NALUnitLength field in each sample is 4 bytes long.
     */
    public int lengthSizeMinusOne; // Specifies the length of the NALUnitLength
    public PictureParameterSet[] pictureParameterSets;
 
    public AvcConfigRecord(ByteBuffer buffer) {
        this.buffer = buffer;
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

    public static AvcConfigRecord parse(final ByteBuffer buffer) {
        return new AvcConfigRecord(buffer).parseRecord();
    }

    private AvcConfigRecord parseRecord() {
        BitReader reader = new BitReader(buffer);
        configurationVersion = reader.readByte();
        avcProfileIndication = reader.readByte();
        profileCompatibility = reader.readByte();
        avcLevelIndication = reader.readByte();
        lengthSizeMinusOne = reader.readByte() & 0b000000011;
        int numOfSequenceParameterSets = reader.readByte() & 0b00011111;
        sequenceParameterSets = new SequenceParameterSet[numOfSequenceParameterSets];
        for (int i = 0; i < numOfSequenceParameterSets; i++) {
            int length = reader.readUnsignedShort();
            int position = (int) reader.position();
            sequenceParameterSets[i] = new SequenceParameterSet(buffer, position, length);
            // continue reading behind this parameter set
            NalUnitFactory.skipUntil(reader, position + length);
        }
        int numOfPictureParameterSets = reader.readByte();
        pictureParameterSets = new PictureParameterSet[numOfPictureParameterSets];
        for (int i = 0; i < numOfPictureParameterSets; i++) {
            int length = reader.readUnsignedShort();
            int position = (int) reader.position();
            pictureParameterSets[i] = new PictureParameterSet(buffer, position, length);
            NalUnitFactory.skipUntil(reader, position + length);
        }
        return this;
    }
    
}
