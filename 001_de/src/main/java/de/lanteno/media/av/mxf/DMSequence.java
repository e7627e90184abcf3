/*
 * Parses a descriptive metadata sequence set by reading local tags until the reader reaches the
 * packet's end. It keeps the data definition label, the framework reference and the set's uid.
 * parse delegates to parseSequence, which returns the concrete type for callers that need it. Any
 * other tag throws IllegalStateException.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

public class DMSequence extends UidSet {

    private UniversalLabel dataDefinitionUL;
    private UniversalLabel dmFramework;

    public DMSequence parseSequence(KlvPacket packet) {
        setKlvPacket(packet);
        // Each case checks that the declared size is 16 before reading one label, keeping the
        // reader aligned for the next tag.
        while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
            Tag tag = Tag.read(packet.reader);
            switch (tag.tag) {
                case 0x0201:
                    // data definition - UL
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    dataDefinitionUL = UniversalLabel.read(packet.reader);
                    break;
                case 0x3c0a:
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    setUid(UniversalLabel.read(packet.reader));
                    break;
                case 0x6101:
                    // reference to DMFramework entry
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    dmFramework = UniversalLabel.read(packet.reader);
                    break;
                default:
                    throw new IllegalStateException("unknown tag " + tag);
            }
        }
        return this;
    }

    @Override public String toString() {
        return "DMSequence{" +
                "uid=" + uid +
                ", dataDefinitionUL=" + dataDefinitionUL +
                ", dmFramework=" + dmFramework +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }

    @Override public MxfElement parse(KlvPacket packet) {
        return parseSequence(packet);
    }
}
