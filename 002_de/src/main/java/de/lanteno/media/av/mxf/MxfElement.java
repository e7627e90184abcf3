/*
 * Lets callers reach the KLV packet an element was parsed from.
 */
package de.lanteno.media.av.mxf;

public interface MxfElement {
    KlvPacket getKlvPacket();
}
