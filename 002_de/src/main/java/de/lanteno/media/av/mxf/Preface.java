/*
 * Parses the preface set by reading local tags until the reader reaches the packet end. It fills
 * in identifiers, the last-modified timestamp, version numbers, the operational pattern, and the
 * label arrays for identifications, essence containers and DM schemes. Fixed-size values are
 * checked against the tag size before they are read. Each array value is a count and an element
 * size followed by that many labels, with the count bounded by the bytes left in the packet. Any
 * tag not handled throws IllegalStateException, and toString formats the timestamp with
 * MxfTimestamp.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import java.util.Arrays;

public class Preface extends MxfMetadataSet {

    private UniversalLabel generationUid;

    //Timestamp
    private long lastModified;

    private int version;//uint16, 259 == 1.3, 258 == 1.2
    private int objectModelVersion;//probably uint32 == 0x00000001

    private UniversalLabel[] identifications;

    private UniversalLabel contentStorage;

    private OperationalPattern operationalPattern;

    //UID 3B0A
    private UniversalLabel[] essenceContainers;

    private UniversalLabel[] dmSchemes;

    public Preface() {
    }

    public Preface readPreface(final KlvPacket klvPacket) {
        setKlvPacket(klvPacket);

        // The position is refreshed after every tag, so each case must consume its whole value or
        // the next Tag.read starts in the middle of a value.
        long position = klvPacket.reader.position();
        while (position < klvPacket.position + klvPacket.getTotalLength()) {
            final Tag tag = Tag.read(klvPacket.reader);
            switch (tag.tag) {
                case 0x0102:
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    generationUid = UniversalLabel.read(klvPacket.reader);
                    break;

                case 0x3b02:
                    checkState(tag.size == 8, "expected size 8, was " + tag.size);
                    lastModified = klvPacket.reader.readUInt64();
                    break;

                case 0x3b03:
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    contentStorage = UniversalLabel.read(klvPacket.reader);
                    break;

                case 0x3b05:
                    checkState(tag.size == 2, "expected size 8, was " + tag.size);
                    //version
                    version = klvPacket.reader.readUInt16();
                    // The version must be 1.2 or 1.3; the message splits it into high and low
                    // byte, so 0x0104 reads as 1.4.
                    checkState(version == 0x0102 || version == 0x0103, "unexpected version found, expected 1.2 or 1.3, was " + (version >> 8) + "." + (version & 0xff));
                    break;

                case 0x3b06:
                    // Unlike the fixed-size tags, the batch cases do not look at tag.size and read
                    // the count and element size from the value itself.
                    final int vids = klvPacket.reader.readUInt32();
                    final int vale = klvPacket.reader.readUInt32();
                    checkState(vale == 16, "expected 16, was " + vale);
                    // This is checked before allocation with a long product, so a count of 5 needs
                    // 80 bytes still unread, and a negative or overflowing count is rejected.
                    checkState(vids >= 0 && (long) vids * 16 <= klvPacket.position + klvPacket.getTotalLength() - klvPacket.reader.position(), "illegal identification count " + vids);
                    identifications = new UniversalLabel[vids];
                    for (int i = 0; i < vids; i++) {
                        identifications[i] = UniversalLabel.read(klvPacket.reader);
                    }
                    break;

                case 0x3b07:
                    checkState(tag.size == 4, "expected size 4, was " + tag.size);
                    //object model version, always 1
                    objectModelVersion = klvPacket.reader.readUInt32();
                    checkState(objectModelVersion == 0x1, "illegal object version, according spec == 1, was " + objectModelVersion);
                    break;

                case 0x3b09:
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    // OperationalPattern.read fills a 16-byte array, which the size check above
                    // matches to the value length.
                    operationalPattern = OperationalPattern.read(klvPacket.reader);
                    break;

                case 0x3b0a:
                    //0x3B0A Essence Containers
                    final int count = klvPacket.reader.readUInt32();
                    final int sz = klvPacket.reader.readUInt32();
                    // Here the element size is checked before the count, unlike the DM scheme case
                    // below.
                    checkState(sz == 16, "expected 16, was " + sz);
                    checkState(count >= 0 && (long) count * 16 <= klvPacket.position + klvPacket.getTotalLength() - klvPacket.reader.position(), "illegal essence container count " + count);
                    essenceContainers = new UniversalLabel[count];
                    for (int i = 0; i < count; i++) {
                        essenceContainers[i] = UniversalLabel.read(klvPacket.reader);
                    }
                    break;

                case 0x3b0b:
                    //0x3B0B DM Schemes
                    final int cout = klvPacket.reader.readUInt32();
                    final int size = klvPacket.reader.readUInt32();
                    checkState(cout >= 0 && (long) cout * 16 <= klvPacket.position + klvPacket.getTotalLength() - klvPacket.reader.position(), "illegal DM scheme count " + cout);
                    dmSchemes = new UniversalLabel[cout];
                    // With an empty list the element size is not checked, so any size value
                    // passes.
                    if (cout > 0) {
                        checkState(size == 16, "expected 16, was " + size);
                        for (int i = 0; i < cout; i++) {
                            dmSchemes[i] = UniversalLabel.read(klvPacket.reader);
                        }
                    }
                    break;

                case 0x3c0a:
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    setUid(UniversalLabel.read(klvPacket.reader));
                    break;
                default:
                    throw new IllegalStateException("unknown tag " + tag + " in preface");
            }
            position = klvPacket.reader.position();
        }

        return this;
    }

    @Override
    public String toString() {
        return "Preface{" +
                "uid=" + uid +
                ", generationUID=" + generationUid +
                ", lastModified=" + MxfTimestamp.format(lastModified) +
                ", version=" + version +
                ", objectModelVersion=" + objectModelVersion +
                ", identifications=" + Arrays.toString(identifications) +
                ", contentStorage=" + contentStorage +
                ", op=" + operationalPattern +
                ", essenceContainers=" + Arrays.toString(essenceContainers) +
                ", dmSchemes=" + Arrays.toString(dmSchemes) +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }

    @Override
    MxfElement parse(final KlvPacket klvPacket) {
        return readPreface(klvPacket);
    }
}
