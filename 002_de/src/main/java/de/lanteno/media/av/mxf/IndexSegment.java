/*
 * Parses an index table segment from a KLV packet and prints it. readSegment walks the local tags,
 * storing scalar properties and building arrays of IndexEntry and DeltaEntry. toString lists both
 * arrays one line per entry through the describer functions. The slice and position-table counts
 * are state shared between tags, because the index entry array is decoded with whatever counts
 * have been read so far.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.math.IntRational;

import java.util.Arrays;

public class IndexSegment extends MxfMetadataSet {
    private IntRational editRate;
    private long indexStartPosition;
    private long indexDuration;
    private int editUnitByteCount = 0;
    private int indexSid;
    private int bodySid;
    /**
     * Set from tags 16136 and 16142. These tags must come before tag 16138 in the packet, or index
     * entries are checked and read as if both counts were 0.
     */
    private int sliceCount = 0;
    private int posTableCount = 0;

    private DeltaEntry[] deltaEntries;
    private IndexEntry[] indexEntries;

    public IndexSegment() {
    }

    public IndexSegment readSegment(KlvPacket klvPacket) {
        setKlvPacket(klvPacket);
        while (klvPacket.reader.getPosition() < klvPacket.position + klvPacket.getTotalLength()) {
            Tag tag = Tag.read(klvPacket.reader);
            // Remembered so the loop at the end can skip any bytes of this value that no branch
            // consumed, including the whole value of an unrecognised tag.
            long valueStart = klvPacket.reader.getPosition();
            if (tag.hasTag(15370))
                setUid(UniversalLabel.read(klvPacket.reader));
            if (tag.hasTag(16138)) {
                // The value starts with an entry count and a per-entry size, 8 bytes together,
                // which checkEntryCount subtracts from tag.size.
                int entryCount = klvPacket.reader.readInt();
                int entrySize = klvPacket.reader.readInt();
                // Each entry takes 11 fixed bytes plus 4 per slice and 8 per position-table pair.
                // For example, sliceCount 1 and posTableCount 0 give 15 bytes, so a tag of size 38
                // leaves 30 bytes and admits at most 2 entries.
                checkEntryCount(entryCount, 11L + 4L * sliceCount + 8L * posTableCount, tag.size);
                indexEntries = new IndexEntry[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    indexEntries[i] = IndexEntry.read(klvPacket.reader, entrySize, sliceCount, posTableCount);
                }
            }
            if (tag.hasTag(16139)) {
                if (tag.size != 8)
                    throw new IllegalStateException("expected size of 8, was " + tag.size);
                editRate = IntRational.of(klvPacket.reader.readInt(), klvPacket.reader.readInt());
            }
            if (tag.hasTag(16140)) {
                if (tag.size != 8)
                    throw new IllegalStateException("expected size of 8, was " + tag.size);
                indexStartPosition = klvPacket.reader.readLong();
            }
            if (tag.hasTag(16141)) {
                if (tag.size != 8)
                    throw new IllegalStateException("expected size of 8, was " + tag.size);
                indexDuration = klvPacket.reader.readLong();
            }
            if (tag.hasTag(16133)) {
                if (tag.size != 4)
                    throw new IllegalStateException("expected size of 4, was " + tag.size);
                editUnitByteCount = klvPacket.reader.readInt();
            }
            if (tag.hasTag(16134)) {
                if (tag.size != 4)
                    throw new IllegalStateException("expected size of 4, was " + tag.size);
                indexSid = klvPacket.reader.readInt();
            }
            if (tag.hasTag(16135)) {
                if (tag.size != 4)
                    throw new IllegalStateException("expected size of 4, was " + tag.size);
                bodySid = klvPacket.reader.readInt();
            }
            if (tag.hasTag(16136)) {
                if (tag.size != 1)
                    throw new IllegalStateException("expected size of 1, was " + tag.size);
                sliceCount = klvPacket.reader.readUnsignedByte();
            }
            if (tag.hasTag(16142)) {
                if (tag.size != 1)
                    throw new IllegalStateException("expected size of 1, was " + tag.size);
                posTableCount = klvPacket.reader.readUnsignedByte();
            }

            if (tag.hasTag(16137)) {
                int entryCount = klvPacket.reader.readInt();
                int entrySize = klvPacket.reader.readInt();
                // Each delta entry takes 6 bytes: two single bytes and one int.
                checkEntryCount(entryCount, 6L, tag.size);
                this.deltaEntries = new DeltaEntry[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    this.deltaEntries[i] = DeltaEntry.read(klvPacket.reader, entrySize);
                }
            }
            // Consumes leftover bytes one by one up to the declared value end, so the next
            // Tag.read is aligned. If a branch already read up to or past that end, nothing is
            // skipped.
            while (klvPacket.reader.getPosition() < valueStart + tag.size) {
                klvPacket.reader.readUnsignedByte();
            }
        }
        return this;
    }


    private static void checkEntryCount(int entryCount, long bytesPerEntry, long tagSize) {
        // The product is computed in long because bytesPerEntry is long, so a large count cannot
        // overflow int. A negative count is rejected before any array is allocated.
        if (entryCount < 0 || entryCount * bytesPerEntry > tagSize - 8)
            throw new IllegalStateException("entry count " + entryCount + " does not fit tag size " + tagSize);
    }

    public IntRational getEditRate() {
        return editRate;
    }

    public long getIndexDuration() {
        return indexDuration;
    }

    @Override
    public String toString() {
        // Entries follow the header, one per line. The DeltaEntries block is added only when tag
        // 16137 was seen.
        return "IndexSegment{" +
                "uid=" + uid +
                ", editRate=" + editRate +
                ", indexStartPosition=" + indexStartPosition +
                ", indexDuration=" + indexDuration +
                ", editUnitByteCount=" + editUnitByteCount +
                ", indexSid=" + indexSid +
                ", bodySid=" + bodySid +
                ", sliceCount=" + sliceCount +
                ", posTableCount=" + posTableCount +
                ", klvPacket=" + getKlvPacket() +
                "}\n" +
                "IndexEntries:\n" +
                (indexEntries != null ? Joiner.on('\n').join(Iterables.transform(Arrays.asList(indexEntries), new IndexEntryDescriber(this))) : "") +
                (deltaEntries != null ? "\nDeltaEntries:\n" + Joiner.on('\n').join(Iterables.transform(Arrays.asList(deltaEntries), new DeltaEntryDescriber(this))) : "");
    }

    @Override
    public MxfElement parse(KlvPacket klvPacket) {
        // parse and readSegment behave identically, so both entry points share one code path.
        return readSegment(klvPacket);
    }
}
