/*
 * Parses a timecode component's local tags from its KLV packet into typed fields, and keeps the
 * packet for toString. Every tag must be one of the seven listed; any other tag stops parsing with
 * an exception.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

public class Timecode extends UidSet {

    private UniversalLabel dataDefinitionUID;
    private UniversalLabel generationUID;
    private long startFrame;
    private int timecodeBase;
    private long duration;
    private boolean dropFrame;

    @Override
    public MxfElement parse(KlvPacket packet) {
        setKlvPacket(packet);
        // Reads tag after tag until the reader reaches the packet's end, offset plus total size.
        // Each case must consume exactly the tag's value so that the next Tag.read starts on a tag
        // header.
        while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
            Tag tag = Tag.read(packet.reader);
            switch (tag.tag) {
                case 0x0102:
                    // Sizes are checked before reading, so a wrong size fails with
                    // IllegalStateException instead of misaligning the later tags.
                    Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    this.generationUID = UniversalLabel.read(packet.reader);
                    break;
                case 0x1501:
                    Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
                    this.startFrame = packet.reader.readLong();
                    break;
                case 0x1502:
                    Preconditions.checkState(tag.size == 2, "expected size 2, was " + tag.size);
                    this.timecodeBase = packet.reader.readUnsignedShort();
                    break;
                case 0x1503:
                    Preconditions.checkState(tag.size == 1, "expected size 1, was " + tag.size);
                    // Any non-zero byte counts as drop frame: 0x00 gives false, while 0x01 or 0xff
                    // gives true.
                    this.dropFrame = packet.reader.readUnsignedByte() != 0x00;
                    break;
                case 0x0201:
                    Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    this.dataDefinitionUID = UniversalLabel.read(packet.reader);
                    break;
                case 0x0202:
                    Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
                    this.duration = packet.reader.readLong();
                    break;
                case 0x3c0a:
                    // The instance UID is read with no size check on its tag.
                    setUid(UniversalLabel.read(packet.reader));
                    break;
                default:
                    // Unknown tags are not skipped here, unlike in Track.parse, so one unexpected
                    // tag fails the whole packet.
                    throw new IllegalStateException("unknown tag " + tag);
            }
        }

        return this;
    }

    @Override
    public String toString() {
        return "Timecode{" +
                "uid=" + uid +
                ", generationUID=" + generationUID +
                ", startFrame=" + startFrame +
                ", timecodeBase=" + timecodeBase +
                ", duration=" + duration +
                ", dropFrame=" + dropFrame +
                ", dataDefinitionUID=" + dataDefinitionUID +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
