/*
 * Wraps an essence KLV packet by recording it only; parse reads none of its value bytes.
 */
package de.lanteno.media.av.mxf;

public class EssenceElement extends BasePacket {

    @Override public MxfElement parse(KlvPacket packet) {
        setKlvPacket(packet);
        return this;
    }

    @Override public String toString() {
        return "EssenceElement{" +
                "klvPacket=" + getKlvPacket() +
                '}';
    }
}
