/*
 * Base for parsed MXF structures; the parse implementations here call setKlvPacket before reading,
 * so getKlvPacket returns the source packet.
 */
package de.lanteno.media.av.mxf;

abstract class MxfStructure implements MxfElement {

    protected KlvPacket klvPacket;

    protected void setKlvPacket(final KlvPacket klvPacket) {
        this.klvPacket = klvPacket;
    }

    @Override
    public KlvPacket getKlvPacket() {
        return klvPacket;
    }

    abstract MxfElement parse(final KlvPacket klvPacket);
}
