/*
 * Maps the NAL type in the low five bits of a unit's first byte to a NalUnit subclass, falling
 * back to a plain NalUnit for other types. skipTo advances a reader byte by byte.
 */
package de.lanteno.media.av.codec.h264;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class NalUnitFactory {

    public static NalUnit create(ByteBuffer data, int offset, int size) {
        // A first byte of 0x65 gives 5 and an IdrSliceNalUnit.
        int code = data.get(offset) & 0x1F;
        switch (code) {
            case 1: return new NonIdrSliceNalUnit(data, offset, size);
            case 5: return new IdrSliceNalUnit(data, offset, size);
            case 6: return new SeiNalUnit(data, offset, size);
            case 7: return new SpsNalUnit(data, offset, size);
            case 8: return new PictureParameterSet(data, offset, size);
            case 9: return new AccessUnitDelimiterNalUnit(data, offset, size);
            case 10: return new EndOfSequenceNalUnit(data, offset, size);
            case 11: return new EndOfStreamNalUnit(data, offset, size);
            case 12: return new FillerDataNalUnit(data, offset, size);
            default: return new NalUnit(code, data, offset, size);
      }

    }

    static void skipTo(BitReader bitReader, int bitPosition) {
        // Aligns first, then reads whole bytes until the target is reached; a position already
        // past it reads nothing further.
        bitReader.skipTrailingBits();
        while(bitReader.bitPosition() < bitPosition) {
            bitReader.readUnsignedByte();
        }
    }

}
