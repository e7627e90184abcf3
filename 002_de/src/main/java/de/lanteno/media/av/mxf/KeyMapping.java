/*
 * Pairs a key byte array, stored without copying, with an MxfStructure subclass.
 */
package de.lanteno.media.av.mxf;

class KeyMapping {
    final byte[] key;
    final Class<? extends MxfStructure> type;

    public KeyMapping(byte[] key, Class<? extends MxfStructure> type) {
        this.key = key;
        this.type = type;
    }
}
