package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import de.lanteno.math.IntRational;

/**
 * Essence descriptor set: reads the tags all descriptors share; subclasses read their own tags in readTag
 * and hand the others on to it.
 */
public class FileDescriptor extends UidSet {

    protected int linkedTrackID;
    protected IntRational sampleRate;
    protected long containerDuration;
    protected UniversalLabel essenceContainerUL;
    protected UniversalLabel codec;

    @Override
    public Metadata parse(KlvPacket packet) {
        return readPacket(packet);
    }

    public Metadata readPacket(KlvPacket packet) {
        setKlvPacket(packet);
        while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
            readTag(packet, Tag.read(packet.reader));
        }
        return this;
    }

    protected void readTag(KlvPacket packet, Tag tag) {
        switch (tag.tag) {
            case 0x3001:
                // sample rate
                checkState(tag.size == 8, "expected size 8, was " + tag.size);
                sampleRate = IntRational.of(packet.reader.readInt(), packet.reader.readInt());
                break;
            case 0x3002:
                // container duration
                checkState(tag.size == 8, "expected size 8, was " + tag.size);
                containerDuration = packet.reader.readLong();
                break;
            case 0x3004:
                // essence container
                checkState(tag.size == 16, "expected size 16, was " + tag.size);
                essenceContainerUL = UniversalLabel.read(packet.reader);
                break;
            case 0x3005:
                // codec
                checkState(tag.size == 16, "expected size 16, was " + tag.size);
                codec = UniversalLabel.read(packet.reader);
                break;
            case 0x3006:
                // linked track id
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                linkedTrackID = packet.reader.readInt();
                break;
            case 0x3c0a:
                checkState(tag.size == 16, "expected size 16, was " + tag.size);
                setUid(UniversalLabel.read(packet.reader));
                break;
            default:
                // not interpreted: skip the value
                packet.reader.readBytes(tag.size);
                break;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "uid=" + uid +
                ", linkedTrackID=" + linkedTrackID +
                ", sampleRate=" + sampleRate +
                ", containerDuration=" + containerDuration +
                ", essenceContainerUL=" + essenceContainerUL +
                ", codec=" + codec +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
