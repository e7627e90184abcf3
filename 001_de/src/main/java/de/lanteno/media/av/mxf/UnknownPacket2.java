/*
 * Keeps the whole value of a packet as raw bytes, shown as hex in toString.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;
import de.lanteno.base.DebugDumps;

public class UnknownPacket2 extends BasePacket {
    private byte[] content;

    @Override
    public MxfElement parse(KlvPacket packet) {
        setKlvPacket(packet);
        // Bounds the length before the int cast; a length of 2^31 would otherwise wrap to a
        // negative size.
        Preconditions.checkState(packet.length >= 0 && packet.length <= Integer.MAX_VALUE,
                "invalid packet length " + packet.length);
        this.content = packet.reader.readBytes((int) packet.length);

        return this;
    }

    @Override
    public String toString() {
        return "Unknown{" +
                "content=" + DebugDumps.toHexString(content) +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
