/*
 * Carries one parsed box header: type code as an int, declared size, and 64-bit-size flag.
 */
package de.lanteno.media.isom;

import de.lanteno.media.av.FourCC;

class BoxHeader {

    int type;
    long size;
    boolean large;

    @Override
    public String toString() {
        return "Header[" + FourCC.fromInt(type) + ", size=" + size + ", isLarge=" + large + "]";
    }

}
