/*
 * Checks the H.264 byte-stream reader: splitting Annex B data at 3- and 4-byte start codes into
 * NAL units of the matching subclass, reading SPS header fields, dropping emulation prevention
 * bytes through RbspStream, parsing a filler unit and matching a start code at the very end of a
 * buffer.
 */
package de.lanteno.media.av.codec.h264;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class NalUnitReaderTest {

    /**
     * Returns a buffer flipped for reading, each int cut to its low byte, so values like 0xAC can
     * be written as plain ints.
     */
    private static ByteBuffer bytes(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length);
        for (int v : values) {
            b.put((byte) v);
        }
        b.flip();
        return b;
    }

    @Test
    void splitsAnnexBIntoTypedUnitsAndReadsTheSps() {
        // SPS (High, level 4.0) after a 4-byte start code, PPS and an IDR slice after 3-byte ones
        ByteBuffer annexB = bytes(0, 0, 0, 1, 0x67, 0x64, 0x00, 0x28, 0xAC, 0xD9, 0x40, 0x78,
                0, 0, 1, 0x68, 0xEE, 0x3C, 0x80,
                0, 0, 1, 0x65, 0x88, 0x84, 0x00);

        // The split takes a start offset and the number of bytes to scan; its iterable result is
        // copied into a list for index access.
        List<NalUnit> units = Lists.newArrayList(NalUnitReader.splitNalUnits(annexB, 0L, annexB.limit()));

        assertEquals(3, units.size());
        SpsNalUnit sps = assertInstanceOf(SpsNalUnit.class, units.get(0));
        assertInstanceOf(PictureParameterSet.class, units.get(1));
        assertInstanceOf(IdrSliceNalUnit.class, units.get(2));
        // Sizes leave out the start code: the SPS has eight bytes before the next start code, the
        // PPS and the slice four each.
        assertEquals(8, sps.getSize());
        assertEquals(4, units.get(1).getSize());
        assertEquals(4, units.get(2).getSize());

        sps.parse();
        assertEquals(100, sps.getProfileIdc());
        assertEquals(0, sps.getConstraintFlags());
        assertEquals(40, sps.getLevelIdc());
    }

    @Test
    void rbspStreamDropsEmulationPreventionBytes() {
        // The 0x03 after two zero bytes is an emulation prevention byte, so the reader yields four
        // bytes, not five.
        BitReader reader = new BitReader(new RbspStream(bytes(0x00, 0x00, 0x03, 0x01, 0x7F), 0));

        assertEquals(0x00, reader.readUnsignedByte());
        assertEquals(0x00, reader.readUnsignedByte());
        assertEquals(0x01, reader.readUnsignedByte());
        assertEquals(0x7F, reader.readUnsignedByte());
    }

    @Test
    void aFillerUnitIsReadUpToItsStopBit() {
        ByteBuffer annexB = bytes(0, 0, 1, 0x0C, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x80);

        // Only the first unit is taken; the test passes if parse reads through to the final 0x80
        // without throwing.
        NalUnit filler = NalUnitReader.splitNalUnits(annexB, 0L, annexB.limit()).iterator().next();

        assertInstanceOf(FillerDataNalUnit.class, filler);
        filler.parse();
    }

    @Test
    void aStartCodeInTheLastThreeBytesMatches() {
        BitReader reader = new BitReader(bytes(0x00, 0x00, 0x01));

        // A 24-bit match needs only the three bytes present, while matches without a width returns
        // false on the same buffer.
        assertTrue(reader.matchesBits(0x00000100, 24));
        assertFalse(reader.matches(0x00000100));
    }
}
