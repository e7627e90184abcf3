/*
 * Parses an index table segment. It reads the edit rate, start position, duration, bytes per edit
 * unit, stream ids, slice and position-table counts, and the delta and index entry arrays.
 * parseSegment reads local tags until the packet's end and tests each tag against every handled id
 * in turn. Any other tag is skipped by discarding tag.size bytes. Index entries are sized from
 * sliceCount and posTableCount, so those tags must come before the entry array in the packet for
 * the entries to parse correctly. toString lists the header fields, then one described line per
 * index and delta entry.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Arrays;

import de.lanteno.math.IntRational;

public class IndexSegment extends UidSet {

    private IntRational editRate;
    private long indexStartPosition;
    private long indexDuration;
    /**
     * Stays 0 unless tag 0x3F05 sets it.
     */
    private int editUnitByteCount = 0;
    private int indexSid;
    private int bodySid;
    /**
     * Read as one unsigned byte (0 to 255), it sets how many slice offsets each index entry holds.
     */
    private int sliceCount = 0;
    private int posTableCount = 0;
    private DeltaEntry[] deltaEntries;
    private IndexEntry[] indexEntries;

    public IndexSegment parseSegment(KlvPacket packet) {
        setKlvPacket(packet);

        while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
            Tag tag = Tag.read(packet.reader);

            // No size check here; the uid is read as a 16-byte label.
            if (tag.hasTag(0x3C0A)) {
                setUid(UniversalLabel.read(packet.reader));
            }
            if (tag.hasTag(0x3F0A)) {
                // index entries
                int indexEntryCount = packet.reader.readInt();
                int indexEntrySize = packet.reader.readInt();
                // The bound uses a size computed from the counts read so far, not the stored entry
                // size. For example, 2 slices and 1 position item give 11 + 8 + 8 = 27 bytes per
                // entry.
                checkItemCount(packet, indexEntryCount, 11L + 4L * sliceCount + 8L * posTableCount);
                indexEntries = new IndexEntry[indexEntryCount];
                for (int i = 0; i < indexEntryCount; i++) {
                    indexEntries[i] = IndexEntry.read(packet.reader, indexEntrySize, sliceCount, posTableCount);
                }
            }
            if (tag.hasTag(0x3F0B)) {
                if (tag.size != 8) throw new IllegalStateException("expected size of 8, was " + tag.size);
                editRate = IntRational.of(packet.reader.readInt(), packet.reader.readInt());
            }
            if (tag.hasTag(0x3F0C)) {
                if (tag.size != 8) throw new IllegalStateException("expected size of 8, was " + tag.size);
                indexStartPosition = packet.reader.readLong();
            }
            if (tag.hasTag(0x3F0D)) {
                if (tag.size != 8) throw new IllegalStateException("expected size of 8, was " + tag.size);
                indexDuration = packet.reader.readLong();
            }
            if (tag.hasTag(0x3F05)) {
                if (tag.size != 4) throw new IllegalStateException("expected size of 4, was " + tag.size);
                editUnitByteCount = packet.reader.readInt();
            }
            if (tag.hasTag(0x3F06)) {
                if (tag.size != 4) throw new IllegalStateException("expected size of 4, was " + tag.size);
                indexSid = packet.reader.readInt();
            }
            if (tag.hasTag(0x3F07)) {
                if (tag.size != 4) throw new IllegalStateException("expected size of 4, was " + tag.size);
                bodySid = packet.reader.readInt();
            }
            if (tag.hasTag(0x3F08)) {
                if (tag.size != 1) throw new IllegalStateException("expected size of 1, was " + tag.size);
                sliceCount = packet.reader.readUnsignedByte();
            }
            if (tag.hasTag(0x3F0E)) {
                if (tag.size != 1) throw new IllegalStateException("expected size of 1, was " + tag.size);
                posTableCount = packet.reader.readUnsignedByte();
            }
            if (tag.hasTag(0x3F09)) {
                // Delta entries use the item size read from the stream, both for the bounds check
                // and for DeltaEntry.read.
                int deltaItems = packet.reader.readInt();
                int deltaItemSize = packet.reader.readInt();
                checkItemCount(packet, deltaItems, deltaItemSize);
                deltaEntries = new DeltaEntry[deltaItems];
                for (int i = 0; i < deltaItems; i++) {
                    deltaEntries[i] = DeltaEntry.read(packet.reader, deltaItemSize);
                }
            }
            // Unknown tags are skipped one byte at a time so the loop stays aligned; a tag of size
            // 0 consumes nothing.
            if (!isHandledTag(tag)) {
                for (int i = 0; i < tag.size; i++) {
                    packet.reader.readUnsignedByte();
                }
            }
        }
        return this;
    }

    private static boolean isHandledTag(Tag tag) {
        // Must list the same ids that the if-chain above handles. A handled id missing here would
        // have tag.size further bytes discarded after its value was already read.
        int[] handled = {0x3C0A, 0x3F0A, 0x3F0B, 0x3F0C, 0x3F0D, 0x3F05, 0x3F06, 0x3F07, 0x3F08, 0x3F0E, 0x3F09};
        for (int t : handled) {
            if (tag.hasTag(t)) return true;
        }
        return false;
    }

    private static void checkItemCount(KlvPacket packet, int count, long itemSize) {
        long remaining = packet.offset + packet.getTotalSize() - packet.reader.bitPosition();
        // Math.max treats an item size of 0 or less as one byte per item. For example, 10 items of
        // size 0 still need 10 remaining.
        if (count < 0 || count * Math.max(itemSize, 1L) > remaining) {
            throw new IllegalStateException("invalid item count " + count + " for " + remaining + " remaining bytes");
        }
    }

    public IntRational getEditRate() {
        return editRate;
    }

    public long getIndexDuration() {
        return indexDuration;
    }

    @Override public String toString() {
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
                '}' +
                "\nIndexEntries:\n" + (indexEntries != null ? Joiner.on('\n').join(Iterables.transform(Arrays.asList(indexEntries), new IndexEntryDescriber(this))): "") +
                (deltaEntries != null ?  "\nDeltaEntries:\n" + Joiner.on('\n').join(Iterables.transform(Arrays.asList(deltaEntries), new DeltaEntryDescriber(this))) : "");
    }

    @Override public MxfElement parse(KlvPacket packet) {
        return parseSegment(packet);
    }
}
