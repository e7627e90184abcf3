/*
 * Decodes one fixed-layout index entry. It reads two one-byte offsets, a flag byte, an eight-byte
 * value, sliceCounts four-byte slice offsets and posItems rationals of two ints each. That totals
 * 11 + 4 * slices + 8 * items bytes. Instances come only from read, since the constructor is
 * private. describe gives a compact space-separated line with the flags shown as letters, and
 * toString gives a labeled form.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Joiner;

import java.util.Arrays;

import de.lanteno.bits.BitReader;
import de.lanteno.math.IntRational;

/**
 * Entry of an index segment.
 */
class IndexEntry {

    private byte temporalOffset;
    private byte keyframeOffset;
    private int flags;
    private long value;
    private int[] sliceOffsets;
    private IntRational[] posTable;

    private IndexEntry() {
    }

    public static IndexEntry read(BitReader bitReader, long entrySize, int sliceCounts, int posItems) {
        IndexEntry indexEntry = new IndexEntry();

        // Casting to byte makes these offsets signed, so a stored 0xFF becomes -1.
        indexEntry.temporalOffset = (byte) bitReader.readUnsignedByte();
        indexEntry.keyframeOffset = (byte) bitReader.readUnsignedByte();
        indexEntry.flags = bitReader.readUnsignedByte();

        indexEntry.value = bitReader.readLong();
        indexEntry.sliceOffsets = readSliceOffsets(bitReader, sliceCounts);
        indexEntry.posTable = readPosTable(bitReader, posItems);

        return indexEntry;
    }

    /**
     * Each item is read numerator first, then denominator; zero items give an empty array.
     */
    private static IntRational[] readPosTable(BitReader bitReader, int posItems) {
        IntRational[] rationals = new IntRational[posItems];
        for (int i = 0; i < posItems; i++) {
            rationals[i] = IntRational.of(bitReader.readInt(), bitReader.readInt());
        }
        return rationals;
    }

    private static int[] readSliceOffsets(BitReader bitReader, int sliceCounts) {
        int[] offsets = new int[sliceCounts];
        for (int i = 0; i < sliceCounts; i++) {
            offsets[i] = bitReader.readInt();
        }
        return offsets;
    }

    @Override public String toString() {
        return "IndexEntry{" +
                "temporalOffsetEntry=" + temporalOffset +
                ", keyframeOffset=" + keyframeOffset +
                ", flags=" + flags +
                ", val=" + Long.toHexString(value) +
                ", sliceOffsets=" + Arrays.toString(sliceOffsets) +
                ", posTable=" + Arrays.toString(posTable) +
                '}';
    }


    /**
     * Joins the fields with single spaces, printing the value in hex and the flags through
     * formatFlags.
     */
    public String describe() {
        return Joiner.on(' ').join(
                temporalOffset,
                keyframeOffset,
                formatFlags(flags),
                Long.toHexString(value),
                Arrays.toString(sliceOffsets),
                Arrays.toString(posTable));
    }

    /**
     * Adds S for bit 0x80 and H for bit 0x40, then one frame type letter from the low two bits.
     * For example, flags 0xC2 give "SHP" and 0x03 gives "B".
     */
    private String formatFlags(int flags) {
        String f = "";
        if ((flags & 0x80) != 0) f += "S";

        if ((flags & 0x40) != 0) f += "H";

        // the lowest two bits select the frame type letter
        if ((flags & 0b11) == 0) {
            f += "I";
        } else if ((flags & 0b11) == 0b10) {
            f += "P";
        } else if ((flags & 0b11) == 0b01) {
            f += "b";
        } else if ((flags & 0b11) == 0b11) {
            f += "B";
        }

        return f;
    }
}
