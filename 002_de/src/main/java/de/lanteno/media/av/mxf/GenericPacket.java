package de.lanteno.media.av.mxf;

/**
 * Parsed exactly like GenericSet. Only the class name printed by toString differs.
 */
public class GenericPacket extends GenericSet {

    public GenericPacket() {
    }
}
