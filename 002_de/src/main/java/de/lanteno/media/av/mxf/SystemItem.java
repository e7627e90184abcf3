/*
 * Keeps a system item's value as raw bytes, read in one piece from the packet reader, and prints
 * them as hex.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.base.HexUtil;

public class SystemItem extends MxfStructure {
    private byte[] content;

    @Override
    public MxfElement parse(KlvPacket packet) {
        setKlvPacket(packet);
        // Consumes exactly packet.length bytes from the shared reader.
        content = packet.reader.readBytes((int) packet.length);
        return this;
    }

    @Override
    public String toString() {
        return "SystemItem{" +
                "content=" + HexUtil.toHex(content) +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
