/*
 * Parses an MXF set whose layout is not otherwise known: a one-byte tag, a two-byte length and a
 * universal label, with the rest of the packet kept as raw bytes for toString.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import de.lanteno.base.HexUtil;

public class GenericSet extends MxfMetadataSet {

    private int tag;
    private int length;
    private byte[] content;

    public GenericSet() {
    }

    @Override
    public MxfElement parse(final KlvPacket klvPacket) {
        setKlvPacket(klvPacket);
        tag = klvPacket.reader.readUInt8();
        length = klvPacket.reader.readUInt16();
        setUid(UniversalLabel.read(klvPacket.reader));

        // Nineteen header bytes are subtracted from the packet length, so a length of 40 keeps 21
        // bytes; with a length of 19 or less, content stays null.
        final int dataSize = (int) (klvPacket.length - 2 - 2 - 15);
        if (dataSize > 0) {
            content = klvPacket.reader.readBytes(dataSize);
        }

        checkState(klvPacket.reader.position() <= klvPacket.position + klvPacket.getTotalLength(), "illegal reader position, expected " + (klvPacket.position + klvPacket.getTotalLength()) + ", but was " + klvPacket.reader.position());

        return this;
    }

    @Override
    public String toString() {
        return "" + getClass().getSimpleName() + "{" +
                "tag=" + Integer.toHexString(tag) +
                ", length=" + length +
                ", uid=" + uid +
                ", content=" + HexUtil.toHexString(content) +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
