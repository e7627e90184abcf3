/*
 * Parses a material package set by reading local tags until the reader reaches the packet end. It
 * stores identifiers, the track reference list and two raw timestamps, which toString formats
 * through MxfTimestamp. Each case has to consume exactly the bytes of its value, because the next
 * loop pass reads the following tag straight from the reader. Any tag not listed throws
 * IllegalStateException and aborts the parse.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import java.util.Arrays;

public class MaterialPackage extends MxfMetadataSet {

    private UniversalLabel generationUid;

    long modificationDate;
    long creationDate;
    private int tracksCount;
    private UniversalLabel[] tracks;
    private Umid packageUid;

    public MaterialPackage() {
    }

    @Override
    public MxfElement parse(final KlvPacket klvPacket) {
        setKlvPacket(klvPacket);

        // The end bound is absolute: the packet's start position plus its total length.
        while (klvPacket.reader.position() < klvPacket.position + klvPacket.getTotalLength()) {
            final Tag tag = Tag.read(klvPacket.reader);
            switch (tag.tag) {
                case 0x0102:
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    generationUid = UniversalLabel.read(klvPacket.reader);
                    break;

                case 0x3c0a:
                    checkState(tag.size == 16, "Expected size 16, was " + tag.size);
                    setUid(UniversalLabel.read(klvPacket.reader));
                    break;

                case 0x4401:
                    //The UMID of the Material Package
                    checkState(tag.size == 32, "expected size 32, was " + tag.size);
                    packageUid = Umid.read(klvPacket.reader);
                    break;

                case 0x4403:
                    //References to the tracks of the Package
                    tracksCount = klvPacket.reader.readUInt32();
                    // The track list is a count followed by an element size that has to be 16;
                    // tag.size is not consulted here.
                    final int the16 = klvPacket.reader.readUInt32();
                    checkState(the16 == 16, "Expected size 16, was " + the16);
                    // The count is checked against the bytes left before the array is allocated,
                    // and the long product avoids int overflow, so 3 tracks need at least 48
                    // remaining bytes and a negative count fails.
                    checkState(tracksCount >= 0 && (long) tracksCount * 16 <= klvPacket.position + klvPacket.getTotalLength() - klvPacket.reader.position(), "illegal track count " + tracksCount);
                    tracks = new UniversalLabel[tracksCount];
                    for (int i = 0; i < tracksCount; i++) {
                        tracks[i] = UniversalLabel.read(klvPacket.reader);
                    }
                    break;

                case 0x4404:
                    //The date/time stamp of the modification time
                    checkState(tag.size == 8, "expected size 8, was " + tag.size);
                    // The value is kept as returned by readUInt64 and is only formatted in
                    // toString.
                    modificationDate = klvPacket.reader.readUInt64();
                    break;

                case 0x4405:
                    //The date/time stamp of the creation time of the Package
                    checkState(tag.size == 8, "expected size 8, was " + tag.size);
                    creationDate = klvPacket.reader.readUInt64();
                    break;
                default:
                    throw new IllegalStateException("unknown tag " + tag);
            }
        }

        return this;
    }


    @Override
    public String toString() {
        return "MaterialPackage{" +
                "uid=" + uid +
                ", generationUID=" + generationUid +
                ", packageUID=" + packageUid +
                ", creationDate=" + MxfTimestamp.format(creationDate) +
                ", modificationDate=" + MxfTimestamp.format(modificationDate) +
                ", tracksCount=" + tracksCount +
                ", tracks=" + Arrays.toString(tracks) +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
