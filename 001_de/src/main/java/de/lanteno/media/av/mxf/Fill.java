/*
 * Parses a fill packet by reading its whole value and requiring every byte to be zero.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

/**
 * Padding with zeros.
 */
public class Fill extends BasePacket {

    @Override public MxfElement parse(KlvPacket packet) {
        setKlvPacket(packet);
        byte[] bytes = packet.reader.readBytes((int)packet.length);
        for (byte b : bytes) {
            // A nonzero byte throws and prints its signed value, e.g. 0xFF shows as -1.
            checkState(b == 0, "Expected 0x00, was " + b);
        }
        return this;
    }

    @Override public String toString() {
        return "Fill{" +
                "klvPacket=" + getKlvPacket() +
                '}';
    }
}
