/*
 * Parses a content storage set by reading local tags until the reader reaches the packet's end. It
 * keeps the generation label, the references to package sets and to essence container data sets,
 * and its own uid. The two reference lists are batches whose count and item size come from the
 * stream. Both are checked against the bytes left in the packet before any array is allocated. Any
 * tag other than the four handled here throws, so a packet with extra tags fails to parse.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import java.util.Arrays;

/**
 * Storage of materials and packages in a file or file set.
 */
public class ContentStorage extends UidSet {

    private UniversalLabel generationUID;
    /**
     * Each entry is a 16-byte label; the array is null until tag 0x1901 is read.
     */
    private UniversalLabel[] packages;
    private UniversalLabel[] essenceContainerDatas;

    @Override public MxfElement parse(KlvPacket packet) {
        setKlvPacket(packet);

        // The loop ends once the reader position reaches packet.offset plus the total size. Every
        // case must consume its whole value, or the next Tag.read would start inside a value.
        while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
            Tag tag = Tag.read(packet.reader);
            switch (tag.tag) {
                case 0x0102:
                    // generation UID
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    generationUID = UniversalLabel.read(packet.reader);
                    break;
                case 0x1901:
                    // package
                    // collection of package references
                    int numPackages = packet.reader.readInt();
                    int packageSize = packet.reader.readInt();
                    checkState(packageSize == 16, "Expected size 16, was " + packageSize);
                    // Rejects a negative count, or one whose items would not fit in what is left
                    // of the packet, before allocating. For example, 3 items of size 16 need 48
                    // remaining.
                    checkItemCount(packet, numPackages, packageSize);
                    packages = new UniversalLabel[numPackages];
                    for (int i = 0; i < numPackages; i++) {
                        packages[i] = UniversalLabel.read(packet.reader);
                    }
                    break;
                case 0x1902:
                    // essence container data
                    int numEECs = packet.reader.readInt();
                    int eecSize = packet.reader.readInt();
                    checkState(eecSize == 16, "Expected size 16, was " + eecSize);
                    checkItemCount(packet, numEECs, eecSize);
                    essenceContainerDatas = new UniversalLabel[numEECs];
                    for (int i = 0; i < numEECs; i++) {
                        essenceContainerDatas[i] = UniversalLabel.read(packet.reader);
                    }
                    break;
                case 0x3c0a:
                    checkState(tag.size == 16, "Expected size 16, was " + tag.size);
                    setUid(UniversalLabel.read(packet.reader));
                    break;
                default:
                    throw new IllegalStateException("unknown tag " + tag);
            }
        }
        return this;
    }

    /**
     * itemSize is a long, so count * itemSize is computed in long arithmetic and cannot overflow
     * int for large counts.
     */
    private static void checkItemCount(KlvPacket packet, int count, long itemSize) {
        long remaining = packet.offset + packet.getTotalSize() - packet.reader.bitPosition();
        checkState(count >= 0 && count * itemSize <= remaining,
                "invalid item count " + count + " for " + remaining + " remaining bytes");
    }

    @Override public String toString() {
        return "ContentStorage{" +
                "uid=" + uid +
                ", generationUID=" + generationUID +
                ", packages=" + Arrays.toString(packages) +
                ", essenceContainerDatas=" + Arrays.toString(essenceContainerDatas) +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }

}
