/*
 * Decodes one six-byte delta entry of an index segment: two unsigned bytes narrowed to signed
 * bytes, then a 4-byte int. describe joins the three values into a space-separated line.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Joiner;

import de.lanteno.io.bits.BitReader;

class DeltaEntry {
    private byte posTableIndex;
    private byte slice;
    private int elementDelta;

    private DeltaEntry() {
    }

    public static DeltaEntry read(BitReader br, long entrySize) {
        DeltaEntry entry = new DeltaEntry();
        // Narrowing to byte makes raw values above 127 negative, so 0xFF appears as -1 in describe
        // and toString.
        entry.posTableIndex = (byte) br.readUnsignedByte();
        entry.slice = (byte) br.readUnsignedByte();
        entry.elementDelta = br.readInt();
        return entry;
    }


    @Override
    public String toString() {
        return "DeltaEntry{" +
                "posTableIndex=" + posTableIndex +
                ", slice=" + slice +
                ", elementDelta=" + elementDelta +
                '}';
    }

    public String describe() {
        return Joiner.on(' ').join(posTableIndex, slice, elementDelta);
    }
}
