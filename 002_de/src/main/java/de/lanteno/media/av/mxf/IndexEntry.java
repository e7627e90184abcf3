/*
 * Decodes one edit-unit entry of an index table and renders it as text. read takes an 11-byte
 * fixed part, then sliceCount 4-byte slice offsets, then posTableCount pairs of ints, so the
 * caller must pass the counts that belong to the segment. describe turns the flag byte into
 * letters and prints the stream offset in hex.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Joiner;

import de.lanteno.io.bits.BitReader;
import de.lanteno.math.IntRational;

import java.util.Arrays;

class IndexEntry {
    private byte temporalOffset;
    private byte keyframeOffset;
    private int flags;
    private long streamOffset;
    private int[] sliceOffsets;
    private IntRational[] posTable;

    private IndexEntry() {
    }

    public static IndexEntry read(BitReader br, long entrySize, int sliceCount, int posTableCount) {
        IndexEntry entry = new IndexEntry();
        // The cast to byte makes raw values over 127 negative, so 0xFE becomes -2.
        entry.temporalOffset = (byte) br.readUnsignedByte();
        entry.keyframeOffset = (byte) br.readUnsignedByte();
        // Left unsigned, 0 to 255, so flagsToString can test bit 7 directly.
        entry.flags = br.readUnsignedByte();
        entry.streamOffset = br.readLong();
        entry.sliceOffsets = readSliceOffsets(br, sliceCount);
        entry.posTable = readPosTable(br, posTableCount);
        return entry;
    }

    private static IntRational[] readPosTable(BitReader br, int posTableCount) {
        IntRational[] table = new IntRational[posTableCount];
        for (int i = 0; i < posTableCount; i++) {
            // Arguments evaluate left to right, so the first int read is the numerator.
            table[i] = IntRational.of(br.readInt(), br.readInt());
        }
        return table;
    }

    private static int[] readSliceOffsets(BitReader br, int sliceCount) {
        int[] sliceOffsets = new int[sliceCount];
        for (int i = 0; i < sliceCount; i++)
            sliceOffsets[i] = br.readInt();
        return sliceOffsets;
    }


    @Override
    public String toString() {
        return "IndexEntry{" +
                "temporalOffsetEntry=" + temporalOffset +
                ", keyframeOffset=" + keyframeOffset +
                ", flags=" + flags +
                ", val=" + Long.toHexString(streamOffset) +
                ", sliceOffsets=" + Arrays.toString(sliceOffsets) +
                ", posTable=" + Arrays.toString(posTable) +
                '}';
    }


    public String describe() {
        return Joiner.on(' ').join(temporalOffset, keyframeOffset, flagsToString(flags), Long.toHexString(streamOffset), Arrays.toString(sliceOffsets), Arrays.toString(posTable));
    }

    private String flagsToString(int flags) {
        String desc = "";

        // Bits 7 and 6 add S and H. The low two bits then always add exactly one of I, P, b or B.
        // For example, 0xC2 gives "SHP" and 0x03 gives "B".
        if ((flags & 0b1000_0000) != 0)
            desc += "S";
        if ((flags & 0b0100_0000) != 0)
            desc += "H";
        int t = flags & 0b11;
        if (t == 0)
            desc += "I";
        else if (t == 0b10)
            desc += "P";
        else if (t == 0b01)
            desc += "b";
        else if (t == 0b11)
            desc += "B";
        return desc;
    }
}
