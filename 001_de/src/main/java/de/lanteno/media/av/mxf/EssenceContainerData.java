/*
 * Parses an essence container data set by reading local tags until the packet's end. It keeps the
 * linked package uid, the body and index stream ids, and the set's own uid. Each value's size is
 * checked before reading, and any tag not listed throws IllegalStateException.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

public class EssenceContainerData extends UidSet {

    private PackageUID linkedPackageUID;
    /**
     * Stays 0 until tag 0x3f07 is read; indexSID likewise waits for tag 0x3f06.
     */
    private int bodySID;
    private int indexSID;

    @Override public MxfElement parse(KlvPacket packet) {
        setKlvPacket(packet);

        while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
            Tag tag = Tag.read(packet.reader);
            switch (tag.tag) {
                case 0x2701:
                    // linked package uid
                    checkState(tag.size == 32, "expected size 32, was " + tag.size);
                    linkedPackageUID = PackageUID.read(packet.reader);
                    break;
                case 0x3c0a:
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    setUid(UniversalLabel.read(packet.reader));
                    break;
                case 0x3f06:
                    // index sid
                    checkState(tag.size == 4, "expected size 4, was " + tag.size);
                    indexSID = packet.reader.readInt();
                    break;
                case 0x3f07:
                    // body sid
                    checkState(tag.size == 4, "expected size 4, was " + tag.size);
                    bodySID = packet.reader.readInt();
                    break;
                default:
                    throw new IllegalStateException("unknown tag " + tag);
            }
        }
        return this;
    }

    @Override public String toString() {
        return "EssenceContainerData{" +
                "uid=" + uid +
                ", linkedPackageUID=" + linkedPackageUID +
                ", bodySID=" + bodySID +
                ", indexSID=" + indexSID +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
