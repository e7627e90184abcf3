/*
 * Builds NalUnit subclass instances chosen by the nal_unit_type in the low five bits of the first
 * byte. It also provides a helper that advances a BitReader to a byte position.
 */
package de.lanteno.media.av.h264.nal;

import de.lanteno.io.bits.BitReader;

import java.nio.ByteBuffer;

public class NalUnitFactory {
    public static NalUnit create(ByteBuffer buffer, int position, int size) {
        // Masks off the forbidden and nal_ref_idc bits; for example, header 0x67 gives 7, which
        // becomes a SequenceParameterSet.
        int nalType = buffer.get(position) & 0x01F;
        switch (nalType) {
            case 1:
                return new SliceNal(buffer, position, size);
            case 5:
                return new IdrSlice(buffer, position, size);
            case 6:
                return new SeiMessage(buffer, position, size);
            case 7:
                return new SequenceParameterSet(buffer, position, size);
            case 8:
                return new PictureParameterSet(buffer, position, size);
            case 9:
                return new AccessUnitDelimiter(buffer, position, size);
            case 10:
                return new EndOfSequence(buffer, position, size);
            case 11:
                return new EndOfStream(buffer, position, size);
            case 12:
                return new FillerData(buffer, position, size);
        }
        // Types without a dedicated class become a plain NalUnit carrying the masked type.
        return new NalUnit(nalType, buffer, position, size);
    }


    /**
     * Aligns to a byte boundary first, then reads whole bytes until the position reaches endpos;
     * nothing is read if the reader is already at or past it.
     */
    static void skipUntil(BitReader reader, int endpos) {
        reader.alignToByte();
        while (reader.position() < endpos) {
            reader.readByte();
        }
    }

}
