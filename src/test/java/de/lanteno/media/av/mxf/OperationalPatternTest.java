/*
 * Checks reading an MXF operational pattern label: it consumes exactly sixteen bytes, names the
 * pattern from its item and complexity bytes, and gives a null name with a hex dump for
 * combinations it does not know.
 */
package de.lanteno.media.av.mxf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class OperationalPatternTest {

    /**
     * Byte 16 is a sentinel after the label; the rest of the 17-byte array is zero apart from
     * bytes 12 and 13.
     */
    private static OperationalPattern read(int item, int complexity, int next) {
        byte[] label = new byte[17];
        label[12] = (byte) item;
        label[13] = (byte) complexity;
        label[16] = (byte) next;
        BitReader reader = new BitReader(ByteBuffer.wrap(label));
        OperationalPattern op = OperationalPattern.read(reader);
        // the label is exactly 16 bytes: the partition pack goes on with the following byte
        assertEquals(next, reader.readUnsignedByte());
        return op;
    }

    @Test
    void namesLabelsByBytes12And13() {
        assertEquals("Op1a", read(0x01, 0x01, 7).getName());
        assertEquals("Op2c", read(0x02, 0x03, 7).getName());
        // Item 0x10 with complexity 0x05 reads as OpAtom rather than a numbered pattern.
        assertEquals("OpAtom", read(0x10, 0x05, 7).getName());

        OperationalPattern unknown = read(0x04, 0x01, 7);
        assertNull(unknown.getName());
        // An unknown label has no name, and toString prints all sixteen bytes as space-separated
        // two-digit hex.
        assertEquals("00 00 00 00 00 00 00 00 00 00 00 00 04 01 00 00", unknown.toString());
    }
}
