/*
 * Checks KLV packet parsing for MXF: BER lengths in short and long form, and local-set descriptor
 * and track bodies that read the tags they know, skip the rest and end exactly at the packet's
 * end.
 */
package de.lanteno.media.av.mxf;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class KlvParsingTest {

    /**
     * Puts a 16-byte zero key in front of the given length and value and one spare zero byte after
     * them, flipped for reading from the start.
     */
    private static BitReader reader(byte[] lengthAndValue) {
        ByteBuffer buffer = ByteBuffer.allocate(16 + lengthAndValue.length + 1);
        buffer.put(new byte[16]).put(lengthAndValue).put((byte) 0).flip();
        return new BitReader(buffer);
    }

    @Test
    void berLengthShortAndLongForm() {
        KlvPacket shortForm = KlvPacket.parse(reader(new byte[] {10}));
        assertEquals(10, shortForm.getLength());
        // Total size counts the value, the 16-byte key and the single length byte: 10 + 16 + 1 =
        // 27.
        assertEquals(10 + 16 + 1, shortForm.getTotalSize());

        // 0x83 sets the long-form bit and announces three length bytes, 0x01 0x00 0x00 = 65536, so
        // key and length take 16 + 4 bytes.
        KlvPacket longForm = KlvPacket.parse(reader(new byte[] {(byte) 0x83, 0x01, 0x00, 0x00}));
        assertEquals(65536, longForm.getLength());
        assertEquals(65536 + 16 + 4, longForm.getTotalSize());

        // A long form announcing nine length bytes is rejected with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> KlvPacket.parse(reader(new byte[] {(byte) 0x89})));
    }

    @Test
    void descriptorReadsKnownTagsAndSkipsOthers() {
        // Each local-set entry is a 2-byte tag, a 2-byte length and the value: 4 + 4, 4 + 3 and 4
        // + 8 bytes make 27, which fits the short-form length byte.
        ByteBuffer value = ByteBuffer.allocate(8 + 7 + 12);
        value.putShort((short) 0x3006).putShort((short) 4).putInt(7);          // linked track id
        value.putShort((short) 0x7fff).putShort((short) 3).put(new byte[3]);   // not interpreted
        value.putShort((short) 0x3002).putShort((short) 8).putLong(1234L);     // container duration
        byte[] lengthAndValue = new byte[1 + value.capacity()];
        lengthAndValue[0] = (byte) value.capacity();
        System.arraycopy(value.array(), 0, lengthAndValue, 1, value.capacity());

        KlvPacket packet = KlvPacket.parse(reader(lengthAndValue));
        FileDescriptor descriptor = (FileDescriptor) new FileDescriptor().parse(packet);

        assertEquals(7, descriptor.getTrackId());
        assertEquals(1234L, descriptor.containerDuration);
        // The tag 0x7fff is skipped by its length, so the reader stops at the position
        // getTotalSize reports, 27 + 16 + 1 = 44.
        assertEquals(packet.getTotalSize(), packet.reader.bitPosition());
    }

    @Test
    void trackSkipsTagsItDoesNotRead() {
        // The name entry is 4 + 6 bytes, "abc" taking two bytes per character in UTF-16BE, and the
        // id entry 4 + 4, giving the 18-byte length.
        ByteBuffer lengthAndValue = ByteBuffer.allocate(1 + 10 + 8).put((byte) (10 + 8));
        lengthAndValue.putShort((short) 0x4802).putShort((short) 6).put("abc".getBytes(UTF_16BE)); // track name
        lengthAndValue.putShort((short) 0x4801).putShort((short) 4).putInt(7); // track id

        KlvPacket packet = KlvPacket.parse(reader(lengthAndValue.array()));
        Track track = (Track) new Track().parse(packet);

        assertEquals(7, track.getTrackId());
        // Both entries are consumed: the reader ends at the packet's total size, 18 + 16 + 1 = 35.
        assertEquals(packet.getTotalSize(), packet.reader.bitPosition());
    }
}
