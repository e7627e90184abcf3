package de.lanteno.media.av.mxf;

/**
 * Parsed exactly like UnknownPacket. Only the class name printed by toString differs.
 */
public class GenericPacket extends UnknownPacket {

    public GenericPacket() {
    }
}
