/*
 * Reads a KLV header, a 16-byte key and a BER length, from a shared BitReader. The reader is left
 * positioned at the value, so descriptor parsers can read the value directly and stop at position
 * plus getTotalLength.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.base.HexUtil;
import de.lanteno.io.bits.BitReader;

public class KlvPacket {
    long position;
    byte[] value;
    long length;
    private int lengthFieldSize = 1; // the number of bytes in encoded length field alone
    BitReader reader;

    static KlvPacket read(BitReader br) {
        KlvPacket packet = new KlvPacket();
        packet.reader = br;
        packet.position = br.getPosition();
        packet.value = br.readBytes(16);
        packet.readLength(br);
        return packet;
    }

    public long getPosition() {
        return position;
    }

    public byte[] getValue() {
        return value;
    }

    public long getLength() {
        return length;
    }

    private void readLength(BitReader br) {
        long len = br.readUnsignedByte();
        // Example: the bytes 0x83 0x01 0x02 0x03 give three length bytes, length 66051 and
        // lengthFieldSize 4. A first byte below 0x80 is the length itself.
        if ((len & 0x80) == 0x80) {
            // long length form
            int lengthFieldBytes = (int) len & 0x7f;
            lengthFieldSize += lengthFieldBytes;  // add the field(s) that hold the length.
            if (lengthFieldBytes > 8)
                throw new IllegalStateException("size not allowed to exceed 8 bytes");
            len = 0;
            while (lengthFieldBytes-- > 0) {
                len = (len << 8) | br.readUnsignedByte();
            }
        }
        this.length = len;
    }

    @Override
    public String toString() {
        return "KLVPacket(" + position + ", " + (position + getTotalLength()) + ")[ [" + HexUtil.toHexString(value) + "] ," + position + ", " + length + "]"
                + String.format("(%d %d %d)", position, length, lengthFieldSize);
    }

    public long getTotalLength() {
        // Gives the size of the whole packet: the 16 bytes at its start, the length field and the
        // value.
        return this.length + this.value.length + lengthFieldSize;
    }


}
